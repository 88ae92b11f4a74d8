/*
 * Supplies the BluetoothAdapter by passing the BluetoothManager from its provider to
 * BluetoothModule.provideAdapter, and calls the module again on each get().
 */
package app.bluetooth.inject;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class BluetoothAdapterFactory implements Factory<BluetoothAdapter> {
    private final Provider<BluetoothManager> bluetoothManagerProvider;
    private final BluetoothModule module;

    public BluetoothAdapterFactory(BluetoothModule module, Provider<BluetoothManager> bluetoothManagerProvider) {
        this.module = module;
        this.bluetoothManagerProvider = bluetoothManagerProvider;
    }

    @Override
    public BluetoothAdapter get() {
        // Unlike the other factories here, the result does not go through
        // Preconditions.checkNotNull, so a null adapter from the module reaches callers unchanged.
        return this.module.provideAdapter(this.bluetoothManagerProvider.get());
    }

    public static Factory<BluetoothAdapter> create(BluetoothModule module, Provider<BluetoothManager> bluetoothManagerProvider) {
        return new BluetoothAdapterFactory(module, bluetoothManagerProvider);
    }
}
