package app.bluetooth.inject;

import app.scan.pipeline2.BeaconScanner;
import app.scan.pipeline2.UidFramePipeline;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a UidFramePipeline from a BeaconScanner and a TimedFilterCache through
 * AppModule.provideUidFramePipeline. No result is kept between calls.
 */
public final class ScanModeFactory implements Factory<UidFramePipeline> {
  private final AppModule module;

  private final Provider<BeaconScanner> deviceInfoProvider;

  private final Provider<TimedFilterCache> packetParserProvider;

  public ScanModeFactory(
      AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    this.module = module;
    this.deviceInfoProvider = deviceInfoProvider;
    this.packetParserProvider = packetParserProvider;
  }

  @Override
  public UidFramePipeline get() {
    // Both providers are queried afresh each time, BeaconScanner first. A null result throws
    // NullPointerException rather than reaching the caller.
    return Preconditions.checkNotNull(module.provideUidFramePipeline(deviceInfoProvider.get(),
        packetParserProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UidFramePipeline> create(AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    return new ScanModeFactory(module, deviceInfoProvider, packetParserProvider);
  }
}
