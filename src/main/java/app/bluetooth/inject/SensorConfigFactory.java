package app.bluetooth.inject;

import app.scan.pipeline2.BeaconScanner;
import app.scan.pipeline2.TelemetryScanner;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a TelemetryScanner by handing a BeaconScanner and a TimedFilterCache to
 * AppModule.provideTelemetryScanner. This class keeps no instance between calls.
 */
public final class SensorConfigFactory implements Factory<TelemetryScanner> {
  private final AppModule module;

  private final Provider<BeaconScanner> deviceInfoProvider;

  private final Provider<TimedFilterCache> packetParserProvider;

  public SensorConfigFactory(
      AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    this.module = module;
    this.deviceInfoProvider = deviceInfoProvider;
    this.packetParserProvider = packetParserProvider;
  }

  @Override
  public TelemetryScanner get() {
    // Both providers are asked again on every call, BeaconScanner first because Java evaluates
    // arguments left to right. A null result throws NullPointerException.
    return Preconditions.checkNotNull(module.provideTelemetryScanner(deviceInfoProvider.get(),
        packetParserProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TelemetryScanner> create(AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    return new SensorConfigFactory(module, deviceInfoProvider, packetParserProvider);
  }
}
