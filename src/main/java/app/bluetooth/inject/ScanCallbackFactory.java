/*
 * Dagger factory supplying the ServiceUuids from ManufacturerScanFactory.createServicesUuidConfig.
 * BluetoothScanFilterFactory takes a provider of this type as its second createScanFilters input.
 * A null result throws NullPointerException.
 */
package app.bluetooth.inject;

import app.ble.scan.filter.ServiceUuids;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ScanCallbackFactory implements Factory<ServiceUuids> {
  private final ManufacturerScanFactory module;

  public ScanCallbackFactory(ManufacturerScanFactory module) {
    this.module = module;
  }

  @Override
  public ServiceUuids get() {
    return Preconditions.checkNotNull(module.createServicesUuidConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ServiceUuids> create(ManufacturerScanFactory module) {
    return new ScanCallbackFactory(module);
  }
}
