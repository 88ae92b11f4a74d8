package app.bluetooth.inject;

import app.scan.pipeline2.BeaconScanner;
import app.scan.pipeline2.UrlFramePipeline;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a UrlFramePipeline from a BeaconScanner and a TimedFilterCache through
 * AppModule.provideUrlFramePipeline. No instance is kept between calls.
 */
public final class ScanFilterFactory implements Factory<UrlFramePipeline> {
  private final AppModule module;

  private final Provider<BeaconScanner> deviceInfoProvider;

  private final Provider<TimedFilterCache> packetParserProvider;

  public ScanFilterFactory(
      AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    this.module = module;
    this.deviceInfoProvider = deviceInfoProvider;
    this.packetParserProvider = packetParserProvider;
  }

  @Override
  public UrlFramePipeline get() {
    // The BeaconScanner provider runs before the TimedFilterCache provider on every call. A null
    // result becomes a NullPointerException carrying the message below.
    return Preconditions.checkNotNull(module.provideUrlFramePipeline(deviceInfoProvider.get(),
        packetParserProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UrlFramePipeline> create(AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    return new ScanFilterFactory(module, deviceInfoProvider, packetParserProvider);
  }
}
