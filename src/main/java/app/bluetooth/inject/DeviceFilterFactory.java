/*
 * Dagger factory that builds a ScanFrameMerger by passing a TelemetryMerger to
 * AppModule.provideScanFrameMerger on each get().
 */
package app.bluetooth.inject;

import g.b.h.d.telemetry.TelemetryMerger;
import app.scan.pipeline2.ScanFrameMerger;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DeviceFilterFactory implements Factory<ScanFrameMerger> {
  private final AppModule module;

  /**
   * Supplies the TelemetryMerger. BleAdapterFactory is a factory of this type that can fill the
   * slot.
   */
  private final Provider<TelemetryMerger> storageCacheProvider;

  public DeviceFilterFactory(AppModule module, Provider<TelemetryMerger> storageCacheProvider) {
    this.module = module;
    this.storageCacheProvider = storageCacheProvider;
  }

  @Override
  public ScanFrameMerger get() {
    // A null ScanFrameMerger throws NullPointerException rather than reaching the caller.
    return Preconditions.checkNotNull(module.provideScanFrameMerger(storageCacheProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ScanFrameMerger> create(AppModule module,
      Provider<TelemetryMerger> storageCacheProvider) {
    return new DeviceFilterFactory(module, storageCacheProvider);
  }
}
