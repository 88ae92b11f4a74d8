/*
 * Wraps the BluetoothAdapter in a BluetoothLeScannerProvider through
 * BluetoothModule.provideAdapterWrapper. In ProximityComponent it comes after
 * BluetoothAdapterFactory and feeds BleScannerFactory.
 */
package app.bluetooth.inject;

import android.bluetooth.BluetoothAdapter;
import app.ble.scan.impl.BluetoothLeScannerProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class BluetoothScannerFactory implements Factory<BluetoothLeScannerProvider> {
    private final Provider<BluetoothAdapter> bluetoothAdapterProvider;
    private final BluetoothModule module;

    public BluetoothScannerFactory(BluetoothModule module, Provider<BluetoothAdapter> bluetoothAdapterProvider) {
        this.module = module;
        this.bluetoothAdapterProvider = bluetoothAdapterProvider;
    }

    @Override
    public BluetoothLeScannerProvider get() {
        // The adapter is passed on as received and is not null-checked, and
        // BluetoothAdapterFactory does not check it either. Only the wrapper the module returns
        // must be non-null; otherwise NullPointerException is thrown.
        return Preconditions.checkNotNull(this.module.provideAdapterWrapper(this.bluetoothAdapterProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<BluetoothLeScannerProvider> create(BluetoothModule module, Provider<BluetoothAdapter> bluetoothAdapterProvider) {
        return new BluetoothScannerFactory(module, bluetoothAdapterProvider);
    }
}
