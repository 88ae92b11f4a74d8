/*
 * Wraps ManufacturerScanFactory.createScanSettingsTransformer as a Dagger factory. The
 * BluetoothAdapter provider is resolved on every get(), so this class never holds an adapter
 * itself.
 */
package app.bluetooth.inject;

import android.bluetooth.BluetoothAdapter;

import g.b.h.d.a0.settings.ScanSettingsFactoryProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a ScanSettingsFactoryProvider built by
 * ManufacturerScanFactory.createScanSettingsTransformer from the BluetoothAdapter.
 */
public final class BluetoothScannerFactory2 implements Factory<ScanSettingsFactoryProvider> {
  private final ManufacturerScanFactory module;

  /**
   * Queried once per get(). Whether the same adapter comes back each time depends on the provider
   * passed in.
   */
  private final Provider<BluetoothAdapter> bluetoothAdapterProvider;

  public BluetoothScannerFactory2(ManufacturerScanFactory module,
      Provider<BluetoothAdapter> bluetoothAdapterProvider) {
    this.module = module;
    this.bluetoothAdapterProvider = bluetoothAdapterProvider;
  }

  @Override
  public ScanSettingsFactoryProvider get() {
    // A null from the module throws NullPointerException with the message below instead of being
    // returned.
    return Preconditions.checkNotNull(module.createScanSettingsTransformer(bluetoothAdapterProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ScanSettingsFactoryProvider> create(ManufacturerScanFactory module,
      Provider<BluetoothAdapter> bluetoothAdapterProvider) {
    return new BluetoothScannerFactory2(module, bluetoothAdapterProvider);
  }
}
