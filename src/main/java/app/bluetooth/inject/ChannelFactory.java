package app.bluetooth.inject;

import app.scan.pipeline2.BeaconScanner;
import app.scan.pipeline2.TelemetryPipeline;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a TelemetryPipeline from a BeaconScanner and a TimedFilterCache through
 * AppModule.provideTelemetryPipeline. No instance is kept between calls.
 */
public final class ChannelFactory implements Factory<TelemetryPipeline> {
  private final AppModule module;

  private final Provider<BeaconScanner> deviceInfoProvider;

  private final Provider<TimedFilterCache> packetParserProvider;

  public ChannelFactory(
      AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    this.module = module;
    this.deviceInfoProvider = deviceInfoProvider;
    this.packetParserProvider = packetParserProvider;
  }

  @Override
  public TelemetryPipeline get() {
    // The BeaconScanner is fetched before the TimedFilterCache on every call. A null result throws
    // NullPointerException.
    return Preconditions.checkNotNull(module.provideTelemetryPipeline(deviceInfoProvider.get(),
        packetParserProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TelemetryPipeline> create(AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    return new ChannelFactory(module, deviceInfoProvider, packetParserProvider);
  }
}
