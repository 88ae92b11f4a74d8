package app.bluetooth.inject;

import app.scan.pipeline2.IBeaconPipeline;
import app.scan.pipeline2.BeaconScanner;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies an IBeaconPipeline from a BeaconScanner and a TimedFilterCache through
 * AppModule.provideIBeaconPipeline. This class caches nothing.
 */
public final class SignalFactory implements Factory<IBeaconPipeline> {
  private final AppModule module;

  private final Provider<BeaconScanner> deviceInfoProvider;

  private final Provider<TimedFilterCache> packetParserProvider;

  public SignalFactory(
      AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    this.module = module;
    this.deviceInfoProvider = deviceInfoProvider;
    this.packetParserProvider = packetParserProvider;
  }

  @Override
  public IBeaconPipeline get() {
    // The BeaconScanner provider runs before the TimedFilterCache provider on each call. A null
    // result throws NullPointerException.
    return Preconditions.checkNotNull(module.provideIBeaconPipeline(deviceInfoProvider.get(),
        packetParserProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IBeaconPipeline> create(AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    return new SignalFactory(module, deviceInfoProvider, packetParserProvider);
  }
}
