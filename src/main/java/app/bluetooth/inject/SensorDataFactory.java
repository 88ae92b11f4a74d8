package app.bluetooth.inject;

import app.scan.pipeline2.BeaconPipeline;
import app.scan.pipeline2.BeaconScanner;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a BeaconPipeline from a BeaconScanner and a TimedFilterCache through
 * AppModule.provideBeaconPipeline. Nothing is cached here, so scoping must come from elsewhere.
 */
public final class SensorDataFactory implements Factory<BeaconPipeline> {
  private final AppModule module;

  private final Provider<BeaconScanner> deviceInfoProvider;

  private final Provider<TimedFilterCache> packetParserProvider;

  public SensorDataFactory(
      AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    this.module = module;
    this.deviceInfoProvider = deviceInfoProvider;
    this.packetParserProvider = packetParserProvider;
  }

  @Override
  public BeaconPipeline get() {
    // Each call fetches the BeaconScanner, then the TimedFilterCache, then builds. If the module
    // returns null, NullPointerException is thrown instead.
    return Preconditions.checkNotNull(module.provideBeaconPipeline(deviceInfoProvider.get(),
        packetParserProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BeaconPipeline> create(AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    return new SensorDataFactory(module, deviceInfoProvider, packetParserProvider);
  }
}
