/*
 * Supplies the BluetoothManager straight from BluetoothModule.provideBluetoothManager, with no
 * upstream dependencies, and calls the module again on every get().
 */
package app.bluetooth.inject;

import android.bluetooth.BluetoothManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BluetoothManagerFactory implements Factory<BluetoothManager> {
    private final BluetoothModule module;

    public BluetoothManagerFactory(BluetoothModule module) {
        this.module = module;
    }

    @Override
    public BluetoothManager get() {
        // A null from the module fails here with NullPointerException instead of being returned.
        return Preconditions.checkNotNull(this.module.provideBluetoothManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<BluetoothManager> create(BluetoothModule module) {
        return new BluetoothManagerFactory(module);
    }
}
