/*
 * Dagger factory that yields a BeaconScanner by calling StorageModule.provideBleScanner with three
 * dependencies fetched from their providers at the moment get() runs. Nothing is cached here, so
 * each get() calls the module method again.
 */
package app.bluetooth.inject;

import android.bluetooth.le.ScanFilter;
import app.ble.scan.impl.BluetoothLeScannerProvider;
import app.scan.pipeline2.BeaconScanner;
import app.scan.settings.ScanSettingsVisitor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import g.b.h.d.a0.settings.ScanSettingsFactoryProvider;
import java.util.List;
import javax.inject.Provider;

public final class BleScannerFactory implements Factory<BeaconScanner> {
  private final StorageModule module;

  private final Provider<BluetoothLeScannerProvider> bluetoothScannerProvider;

  private final Provider<ScanSettingsFactoryProvider> scanSettingsProvider;

  /**
   * The wildcard type lets any visitor that produces a subtype of List<ScanFilter> be injected.
   */
  private final Provider<ScanSettingsVisitor<? extends List<ScanFilter>>> scanFiltersProvider;

  public BleScannerFactory(StorageModule module,
      Provider<BluetoothLeScannerProvider> bluetoothScannerProvider,
      Provider<ScanSettingsFactoryProvider> scanSettingsProvider,
      Provider<ScanSettingsVisitor<? extends List<ScanFilter>>> scanFiltersProvider) {
    this.module = module;
    this.bluetoothScannerProvider = bluetoothScannerProvider;
    this.scanSettingsProvider = scanSettingsProvider;
    this.scanFiltersProvider = scanFiltersProvider;
  }

  @Override
  public BeaconScanner get() {
    // checkNotNull throws a NullPointerException with this message if the module returns null, so
    // null never reaches the graph.
    return Preconditions.checkNotNull(module.provideBleScanner(bluetoothScannerProvider.get(), scanSettingsProvider.get(), scanFiltersProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor, returning the instance through the Factory
   * interface.
   */
  public static Factory<BeaconScanner> create(StorageModule module,
      Provider<BluetoothLeScannerProvider> bluetoothScannerProvider,
      Provider<ScanSettingsFactoryProvider> scanSettingsProvider,
      Provider<ScanSettingsVisitor<? extends List<ScanFilter>>> scanFiltersProvider) {
    return new BleScannerFactory(module, bluetoothScannerProvider, scanSettingsProvider, scanFiltersProvider);
  }
}
