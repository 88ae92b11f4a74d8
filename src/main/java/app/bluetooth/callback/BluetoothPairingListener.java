/*
 * Declares callbacks for per-device Bluetooth pairing events: discovery, unpairing, authorization,
 * rejection, pairing errors with an int code, and state changes with an int event code.
 */
package app.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

public interface BluetoothPairingListener {

  void onDeviceFound(BluetoothDevice device);

  void onDeviceUnpaired(BluetoothDevice device);

  void onDeviceAuthorized(BluetoothDevice device);

  void onPairingError(BluetoothDevice device, int errorCode);

  void onPairingStateChanged(BluetoothDevice device, int eventCode);

  void onDeviceRejected(BluetoothDevice device);

}
