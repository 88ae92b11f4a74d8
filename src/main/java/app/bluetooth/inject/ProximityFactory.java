package app.bluetooth.inject;

import app.scan.pipeline2.BeaconScanner;
import app.scan.pipeline2.ProximityPipeline;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a ProximityPipeline from a BeaconScanner and a TimedFilterCache through
 * AppModule.provideProximityPipeline. No instance is kept between calls.
 */
public final class ProximityFactory implements Factory<ProximityPipeline> {
  private final AppModule module;

  private final Provider<BeaconScanner> deviceInfoProvider;

  private final Provider<TimedFilterCache> packetParserProvider;

  public ProximityFactory(
      AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    this.module = module;
    this.deviceInfoProvider = deviceInfoProvider;
    this.packetParserProvider = packetParserProvider;
  }

  @Override
  public ProximityPipeline get() {
    // Every call queries both providers again, BeaconScanner first. A null result is turned into a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(module.provideProximityPipeline(deviceInfoProvider.get(),
        packetParserProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ProximityPipeline> create(AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    return new ProximityFactory(module, deviceInfoProvider, packetParserProvider);
  }
}
