/*
 * Dagger factory for a ScanSettingsVisitor that yields a list of ScanFilter objects. Each get()
 * resolves a BluetoothAdapter and a ServiceUuids from its providers and passes both to
 * ManufacturerScanFactory.createScanFilters. Nothing is cached here, so each call builds a new
 * visitor.
 */
package app.bluetooth.inject;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;

import app.ble.scan.filter.ServiceUuids;
import app.scan.settings.ScanSettingsVisitor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import java.util.List;
import javax.inject.Provider;

public final class BluetoothScanFilterFactory implements Factory<ScanSettingsVisitor<? extends List<ScanFilter>>> {
  private final ManufacturerScanFactory module;

  private final Provider<BluetoothAdapter> bluetoothAdapterProvider;

  /**
   * Despite its name, this provider supplies the ServiceUuids, the second argument handed to
   * createScanFilters.
   */
  private final Provider<ServiceUuids> bluetoothScannerProvider;

  public BluetoothScanFilterFactory(ManufacturerScanFactory module,
      Provider<BluetoothAdapter> bluetoothAdapterProvider,
      Provider<ServiceUuids> bluetoothScannerProvider) {
    this.module = module;
    this.bluetoothAdapterProvider = bluetoothAdapterProvider;
    this.bluetoothScannerProvider = bluetoothScannerProvider;
  }

  @Override
  public ScanSettingsVisitor<? extends List<ScanFilter>> get() {
    // The adapter provider runs before the ServiceUuids provider because Java evaluates arguments
    // left to right. A null visitor throws NullPointerException.
    return Preconditions.checkNotNull(module.createScanFilters(bluetoothAdapterProvider.get(), bluetoothScannerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ScanSettingsVisitor<? extends List<ScanFilter>>> create(ManufacturerScanFactory module,
      Provider<BluetoothAdapter> bluetoothAdapterProvider,
      Provider<ServiceUuids> bluetoothScannerProvider) {
    return new BluetoothScanFilterFactory(module, bluetoothAdapterProvider, bluetoothScannerProvider);
  }
}
