package stubs.bikelock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.UUID;

import standin.beacons.LocationBeacons;

/**
 * Stand-in for the lock of a bicycle rack, a BLE device. It advertises on the host's BLE scanner
 * (the Robolectric shadow, as LocationBeacons does), and when the host's Bluetooth (the shadows of
 * BluetoothDevice and BluetoothGatt) connects to it, it serves the lock's GATT profile: one service
 * with a status characteristic (read and notify; byte 0 is 1 while locked, byte 1 the battery level
 * in percent) and a command characteristic (write). Writing OPEN (0x01) releases the latch and
 * notifies the new status; other commands change nothing. The latch closes again when the phone
 * disconnects. Its answers reach the phone on the main thread after the call that asked, as on a
 * phone.
 */
public final class RackLock {

    public static final UUID SERVICE = UUID.fromString("1eb70001-c850-4451-9b5b-c4e99fb7e129");
    public static final UUID COMMAND = UUID.fromString("1eb70002-c850-4451-9b5b-c4e99fb7e129");
    public static final UUID STATUS = UUID.fromString("1eb70003-c850-4451-9b5b-c4e99fb7e129");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte OPEN = 0x01;

    private final BluetoothDevice device;
    private final int battery;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean locked = true;
    private int opens;

    /** Places a locked rack lock with this MAC address (upper case, with colons) and battery level in reach. */
    public RackLock(String macAddress, int battery) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        this.battery = battery;
        try {
            Class<?> interceptor = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
            Object onConnect = Proxy.newProxyInstance(interceptor.getClassLoader(), new Class<?>[] {interceptor},
                    (proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(this, args) : serve((BluetoothGatt) args[0]));
            Object shadow = shadowOf(device);
            shadow.getClass().getMethod("setGattConnectionInterceptor", interceptor).invoke(shadow, onConnect);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The host's Bluetooth is not Robolectric's", e);
        }
    }

    /** Sends one advertisement; returns how many scans of the host's scanner received it. */
    public int advertise() {
        ScanRecord flags = ScanRecord.parseFromBytes(new byte[] {0x02, 0x01, 0x06});
        return LocationBeacons.deliver(new ScanResult(device, flags, -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** How many times the lock has been told to open. */
    public synchronized int opens() {
        return opens;
    }

    private synchronized byte[] status() {
        return new byte[] {(byte) (locked ? 1 : 0), (byte) battery};
    }

    /** A phone's GATT client has connected: offers the profile and answers through the callback in between. */
    private Object serve(BluetoothGatt gatt) throws ReflectiveOperationException {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(STATUS,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        status.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        status.setValue(status());
        service.addCharacteristic(status);
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        Object shadow = shadowOf(gatt);
        Class<?> type = shadow.getClass();
        type.getMethod("addDiscoverableService", BluetoothGattService.class).invoke(shadow, service);
        type.getMethod("allowCharacteristicNotification", BluetoothGattCharacteristic.class).invoke(shadow, status);
        BluetoothGattCallback phone = (BluetoothGattCallback) type.getMethod("getGattCallback").invoke(shadow);
        type.getMethod("setGattCallback", BluetoothGattCallback.class).invoke(shadow, new Link(phone, status));
        main.post(() -> {
            try {
                type.getMethod("notifyConnection", String.class).invoke(shadow, device.getAddress());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return null;
    }

    /** Sits between the host's GATT and the phone's callback: acts on what the phone writes, hands every answer on later. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;
        private final BluetoothGattCharacteristic status;

        Link(BluetoothGattCallback phone, BluetoothGattCharacteristic status) {
            this.phone = phone;
            this.status = status;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int result, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (RackLock.this) {
                    locked = true;
                }
            }
            main.post(() -> phone.onConnectionStateChange(gatt, result, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int result) {
            main.post(() -> phone.onServicesDiscovered(gatt, result));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int result) {
            main.post(() -> phone.onCharacteristicRead(gatt, characteristic, result));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int result) {
            byte[] command = characteristic.getValue();
            boolean opened = COMMAND.equals(characteristic.getUuid()) && command != null && command.length > 0 && command[0] == OPEN;
            if (opened) {
                synchronized (RackLock.this) {
                    locked = false;
                    opens++;
                }
                status.setValue(status());
            }
            main.post(() -> phone.onCharacteristicWrite(gatt, characteristic, result));
            BluetoothGattDescriptor config = status.getDescriptor(CLIENT_CONFIG);
            if (opened && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                main.post(() -> phone.onCharacteristicChanged(gatt, status));
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int result) {
            main.post(() -> phone.onDescriptorRead(gatt, descriptor, result));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int result) {
            main.post(() -> phone.onDescriptorWrite(gatt, descriptor, result));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int result) {
            main.post(() -> phone.onMtuChanged(gatt, mtu, result));
        }
    }

    private static Object shadowOf(Object o) throws ReflectiveOperationException {
        return Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, o);
    }
}
