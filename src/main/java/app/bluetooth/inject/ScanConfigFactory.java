/*
 * Wraps AppModule.provideAntennaBiasPipeline as a Dagger factory whose three inputs are resolved
 * from providers on each get(), so no pipeline is kept here. CacheFactory2 is a
 * Factory<AntennaBiasCorrection> that can back scanCacheProvider. The AntennaBiasPipeline this
 * produces is the first input ScannerFactory passes to createScanUseCase.
 */
package app.bluetooth.inject;

import app.antenna.calibration.AntennaBiasCorrection;
import app.scan.pipeline2.AntennaBiasPipeline;
import app.scan.pipeline2.BeaconScanner;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies an AntennaBiasPipeline from three inputs: a BeaconScanner, a TimedFilterCache and an
 * AntennaBiasCorrection. scanCacheProvider supplies the AntennaBiasCorrection.
 */
public final class ScanConfigFactory implements Factory<AntennaBiasPipeline> {
  private final AppModule module;

  /**
   * Supplies the BeaconScanner, the first argument to provideAntennaBiasPipeline, whatever the
   * field name suggests.
   */
  private final Provider<BeaconScanner> deviceInfoProvider;

  /**
   * Supplies the TimedFilterCache. ScanResultFactory is a factory of that type, built from a
   * Timer.
   */
  private final Provider<TimedFilterCache> packetParserProvider;

  private final Provider<AntennaBiasCorrection> scanCacheProvider;

  public ScanConfigFactory(
      AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider,
      Provider<AntennaBiasCorrection> scanCacheProvider) {
    this.module = module;
    this.deviceInfoProvider = deviceInfoProvider;
    this.packetParserProvider = packetParserProvider;
    this.scanCacheProvider = scanCacheProvider;
  }

  @Override
  public AntennaBiasPipeline get() {
    // Providers run left to right on every call: BeaconScanner, TimedFilterCache, then
    // AntennaBiasCorrection. A null result from provideAntennaBiasPipeline throws
    // NullPointerException.
    return Preconditions.checkNotNull(module.provideAntennaBiasPipeline(deviceInfoProvider.get(), packetParserProvider.get(), scanCacheProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point used in place of the constructor. It only forwards the module and the three
   * providers, resolving none of them.
   */
  public static Factory<AntennaBiasPipeline> create(AppModule module,
      Provider<BeaconScanner> deviceInfoProvider,
      Provider<TimedFilterCache> packetParserProvider,
      Provider<AntennaBiasCorrection> scanCacheProvider) {
    return new ScanConfigFactory(module, deviceInfoProvider, packetParserProvider, scanCacheProvider);
  }
}
