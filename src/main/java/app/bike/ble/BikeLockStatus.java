package app.bike.ble;

/**
 * One status reading of a bicycle rack lock: whether it is locked and its battery level (percent,
 * as text, the form the booking API takes).
 */
public class BikeLockStatus {

    private final boolean locked;
    private final String battery;

    public BikeLockStatus(boolean locked, String battery) {
        this.locked = locked;
        this.battery = battery;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getBattery() {
        return battery;
    }
}
