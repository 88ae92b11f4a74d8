package app.bluetooth.inject;

import app.scan.pipeline2.BeaconScanner;
import app.scan.pipeline2.SensorFramePipeline;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a SensorFramePipeline from a BeaconScanner and a TimedFilterCache through
 * AppModule.provideSensorFramePipeline. Nothing is reused between calls here.
 */
public final class RegionFactory implements Factory<SensorFramePipeline> {
  private final AppModule module;

  private final Provider<BeaconScanner> deviceInfoProvider;

  private final Provider<TimedFilterCache> packetParserProvider;

  public RegionFactory(
      AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    this.module = module;
    this.deviceInfoProvider = deviceInfoProvider;
    this.packetParserProvider = packetParserProvider;
  }

  @Override
  public SensorFramePipeline get() {
    // The BeaconScanner provider is called before the TimedFilterCache provider on every call. A
    // null result throws NullPointerException.
    return Preconditions.checkNotNull(module.provideSensorFramePipeline(deviceInfoProvider.get(),
        packetParserProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SensorFramePipeline> create(AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    return new RegionFactory(module, deviceInfoProvider, packetParserProvider);
  }
}
