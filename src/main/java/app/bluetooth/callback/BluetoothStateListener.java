package app.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

/**
 * This callback will notify all the listening classes on the state change
 * of bluetooth device
 */
public interface BluetoothStateListener {

  /**
   * Implementations receive each Bluetooth state change together with the device it concerns.
   */
  void onDeviceConnected(BluetoothDevice device);

  void onDeviceDisconnected(BluetoothDevice device);

  void onDeviceBonded(BluetoothDevice device);

}
