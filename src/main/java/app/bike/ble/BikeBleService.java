package app.bike.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * GATT client (a Nordic BleManager) for the lock of a bicycle rack. The lock offers one service
 * with a status characteristic (read and notify; byte 0 is 1 while locked, byte 1 the battery
 * level in percent) and a command characteristic (writing OPEN releases the lock). The UUIDs
 * are this app's own for that profile.
 */
public class BikeBleService extends BleManager {

    public static final UUID LOCK_SERVICE = UUID.fromString("1eb70001-c850-4451-9b5b-c4e99fb7e129");
    public static final UUID STATUS_CHARACTERISTIC = UUID.fromString("1eb70003-c850-4451-9b5b-c4e99fb7e129");
    public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("1eb70002-c850-4451-9b5b-c4e99fb7e129");
    public static final byte OPEN = 0x01;

    private final MutableLiveData<BikeLockStatus> status = new MutableLiveData<>();
    private BluetoothGattCharacteristic statusCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;

    private final DataReceivedCallback statusCallback = new DataReceivedCallback() {
        @Override
        public void onDataReceived(BluetoothDevice device, Data data) {
            Integer locked = data.getIntValue(Data.FORMAT_UINT8, 0);
            Integer battery = data.getIntValue(Data.FORMAT_UINT8, 1);
            if (locked != null) {
                status.postValue(new BikeLockStatus(locked == 1, battery != null ? String.valueOf(battery) : ""));
            }
        }
    };

    public BikeBleService(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new LockGattCallback();
    }

    /**
     * Reads the lock's status again; every reading (and every notified change) is posted to the
     * returned LiveData, which stays the same across calls.
     */
    public LiveData<BikeLockStatus> queryStatus() {
        if (statusCharacteristic != null) {
            readCharacteristic(statusCharacteristic).with(statusCallback).enqueue();
        }
        return status;
    }

    /** Asks the lock to open. */
    public void openLock() {
        if (commandCharacteristic != null) {
            writeCharacteristic(commandCharacteristic, new byte[]{OPEN},
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).enqueue();
        }
    }

    private class LockGattCallback extends BleManagerGattCallback {

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            BluetoothGattService service = gatt.getService(LOCK_SERVICE);
            if (service != null) {
                statusCharacteristic = service.getCharacteristic(STATUS_CHARACTERISTIC);
                commandCharacteristic = service.getCharacteristic(COMMAND_CHARACTERISTIC);
            }
            return statusCharacteristic != null && commandCharacteristic != null;
        }

        @Override
        protected void initialize() {
            setNotificationCallback(statusCharacteristic).with(statusCallback);
            enableNotifications(statusCharacteristic).enqueue();
        }

        @Override
        protected void onServicesInvalidated() {
            statusCharacteristic = null;
            commandCharacteristic = null;
        }
    }
}
