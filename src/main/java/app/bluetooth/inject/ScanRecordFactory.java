package app.bluetooth.inject;

import app.scan.pipeline2.BeaconScanner;
import app.scan.pipeline2.TlmFramePipeline;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a TlmFramePipeline from a BeaconScanner and a TimedFilterCache through
 * AppModule.provideTlmFramePipeline. This class holds no built instance.
 */
public final class ScanRecordFactory implements Factory<TlmFramePipeline> {
  private final AppModule module;

  private final Provider<BeaconScanner> deviceInfoProvider;

  private final Provider<TimedFilterCache> packetParserProvider;

  public ScanRecordFactory(
      AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    this.module = module;
    this.deviceInfoProvider = deviceInfoProvider;
    this.packetParserProvider = packetParserProvider;
  }

  @Override
  public TlmFramePipeline get() {
    // Each call resolves the BeaconScanner, then the TimedFilterCache, then builds. A null from
    // the module throws NullPointerException.
    return Preconditions.checkNotNull(module.provideTlmFramePipeline(deviceInfoProvider.get(),
        packetParserProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TlmFramePipeline> create(AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider) {
    return new ScanRecordFactory(module, deviceInfoProvider, packetParserProvider);
  }
}
