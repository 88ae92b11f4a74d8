/*
 * Assembles a ScanResultSources by passing nineteen scanner and pipeline inputs to
 * UseCaseFactory.createScanUseCase. Each input arrives as a Provider, and get() resolves every one
 * of them afresh before the single module call, so this class never holds a built instance.
 * Pipeline factories in this package, such as ScanConfigFactory, ScanFilterFactory and
 * SignalFactory, produce types these providers deliver. This is where those separate pipelines are
 * joined into one result.
 */
package app.bluetooth.inject;

import estimote.packet.ScanResultSources;
import app.scan.pipeline2.AntennaBiasPipeline;
import app.scan.pipeline2.AntennaCorrectedRssiScanner;
import app.scan.pipeline2.AntennaCorrectedScanner;
import app.scan.pipeline2.BeaconPipeline;
import app.scan.pipeline2.ConnectivityPacketScanner;
import app.scan.pipeline2.ConnectivityScanner;
import app.scan.pipeline2.EddystoneScanner;
import app.scan.pipeline2.IBeaconPipeline;
import app.scan.pipeline2.IBeaconScanner;
import app.scan.pipeline2.ParsedRssiScanner;
import app.scan.pipeline2.ProximityPipeline;
import app.scan.pipeline2.RssiScanner;
import app.scan.pipeline2.ScanFrameMerger;
import app.scan.pipeline2.SensorFramePipeline;
import app.scan.pipeline2.TelemetryPipeline;
import app.scan.pipeline2.TelemetryScanner;
import app.scan.pipeline2.TlmFramePipeline;
import app.scan.pipeline2.UidFramePipeline;
import app.scan.pipeline2.UrlFramePipeline;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ScannerFactory implements Factory<ScanResultSources> {
  /**
   * Module whose createScanUseCase does the construction. This class only gathers its arguments.
   */
  private final UseCaseFactory module;

  /**
   * First createScanUseCase argument, an AntennaBiasPipeline of the kind ScanConfigFactory
   * produces.
   */
  private final Provider<AntennaBiasPipeline> scanConfigProvider;

  private final Provider<RssiScanner> scanSettingsProvider;

  private final Provider<AntennaCorrectedScanner> scanListenerProvider;

  private final Provider<EddystoneScanner> scanControllerProvider;

  private final Provider<ConnectivityPacketScanner> scanHandlerProvider;

  private final Provider<ParsedRssiScanner> scanStoreProvider;

  /**
   * Carries the TelemetryPipeline, the seventh argument, which ChannelFactory builds from a
   * BeaconScanner and a TimedFilterCache.
   */
  private final Provider<TelemetryPipeline> channelDataProvider;

  /**
   * Carries an AntennaCorrectedRssiScanner, the eighth argument.
   */
  private final Provider<AntennaCorrectedRssiScanner> scanReaderProvider;

  /**
   * Carries the UrlFramePipeline, the ninth argument, built by ScanFilterFactory from a
   * BeaconScanner and a TimedFilterCache. UidFramePipeline, TlmFramePipeline, SensorFramePipeline,
   * ProximityPipeline, IBeaconPipeline, BeaconPipeline and TelemetryScanner come from factories
   * with those same two inputs.
   */
  private final Provider<UrlFramePipeline> scanFilterProvider;

  private final Provider<UidFramePipeline> scanModeProvider;

  private final Provider<TlmFramePipeline> scanRecordProvider;

  private final Provider<SensorFramePipeline> regionSpecProvider;

  private final Provider<ProximityPipeline> proximityDataProvider;

  private final Provider<IBeaconPipeline> signalDataProvider;

  /**
   * Carries the ScanFrameMerger, the fifteenth argument, which DeviceFilterFactory builds from a
   * TelemetryMerger.
   */
  private final Provider<ScanFrameMerger> deviceFilterProvider;

  private final Provider<BeaconPipeline> sensorDataProvider;

  private final Provider<TelemetryScanner> sensorConfigProvider;

  private final Provider<IBeaconScanner> scanCallbackProvider;

  private final Provider<ConnectivityScanner> scanWriterProvider;

  /**
   * Stores each provider without calling it, so no dependency is resolved until get() runs.
   */
  public ScannerFactory(
      UseCaseFactory module, Provider<AntennaBiasPipeline> scanConfigProvider,
      Provider<RssiScanner> scanSettingsProvider,
      Provider<AntennaCorrectedScanner> scanListenerProvider,
      Provider<EddystoneScanner> scanControllerProvider,
      Provider<ConnectivityPacketScanner> scanHandlerProvider,
      Provider<ParsedRssiScanner> scanStoreProvider, Provider<TelemetryPipeline> channelDataProvider,
      Provider<AntennaCorrectedRssiScanner> scanReaderProvider,
      Provider<UrlFramePipeline> scanFilterProvider,
      Provider<UidFramePipeline> scanModeProvider,
      Provider<TlmFramePipeline> scanRecordProvider,
      Provider<SensorFramePipeline> regionSpecProvider,
      Provider<ProximityPipeline> proximityDataProvider,
      Provider<IBeaconPipeline> signalDataProvider,
      Provider<ScanFrameMerger> deviceFilterProvider,
      Provider<BeaconPipeline> sensorDataProvider,
      Provider<TelemetryScanner> sensorConfigProvider,
      Provider<IBeaconScanner> scanCallbackProvider,
      Provider<ConnectivityScanner> scanWriterProvider) {
    this.module = module;
    this.scanConfigProvider = scanConfigProvider;
    this.scanSettingsProvider = scanSettingsProvider;
    this.scanListenerProvider = scanListenerProvider;
    this.scanControllerProvider = scanControllerProvider;
    this.scanHandlerProvider = scanHandlerProvider;
    this.scanStoreProvider = scanStoreProvider;
    this.channelDataProvider = channelDataProvider;
    this.scanReaderProvider = scanReaderProvider;
    this.scanFilterProvider = scanFilterProvider;
    this.scanModeProvider = scanModeProvider;
    this.scanRecordProvider = scanRecordProvider;
    this.regionSpecProvider = regionSpecProvider;
    this.proximityDataProvider = proximityDataProvider;
    this.signalDataProvider = signalDataProvider;
    this.deviceFilterProvider = deviceFilterProvider;
    this.sensorDataProvider = sensorDataProvider;
    this.sensorConfigProvider = sensorConfigProvider;
    this.scanCallbackProvider = scanCallbackProvider;
    this.scanWriterProvider = scanWriterProvider;
  }

  @Override
  public ScanResultSources get() {
    // The nineteen provider calls run left to right in parameter order. If one throws, the later
    // ones never run and nothing is built. Every get() repeats all nineteen lookups, so whether
    // the same instances come back depends on each provider's own scoping. Arguments go in
    // positionally, in the same order as the fields and constructor parameters. A null
    // ScanResultSources throws NullPointerException.
    return Preconditions.checkNotNull(module
        .createScanUseCase(scanConfigProvider.get(), scanSettingsProvider.get(), scanListenerProvider.get(), scanControllerProvider.get(), scanHandlerProvider.get(), scanStoreProvider.get(), channelDataProvider.get(), scanReaderProvider.get(), scanFilterProvider.get(), scanModeProvider.get(), scanRecordProvider.get(), regionSpecProvider.get(), proximityDataProvider.get(), signalDataProvider.get(), deviceFilterProvider.get(), sensorDataProvider.get(), sensorConfigProvider.get(), scanCallbackProvider.get(), scanWriterProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point taking the same nineteen providers in the same order as the constructor. It
   * forwards them unchanged and resolves nothing itself.
   */
  public static Factory<ScanResultSources> create(
      UseCaseFactory module, Provider<AntennaBiasPipeline> scanConfigProvider,
      Provider<RssiScanner> scanSettingsProvider,
      Provider<AntennaCorrectedScanner> scanListenerProvider,
      Provider<EddystoneScanner> scanControllerProvider,
      Provider<ConnectivityPacketScanner> scanHandlerProvider,
      Provider<ParsedRssiScanner> scanStoreProvider, Provider<TelemetryPipeline> channelDataProvider,
      Provider<AntennaCorrectedRssiScanner> scanReaderProvider,
      Provider<UrlFramePipeline> scanFilterProvider,
      Provider<UidFramePipeline> scanModeProvider,
      Provider<TlmFramePipeline> scanRecordProvider,
      Provider<SensorFramePipeline> regionSpecProvider,
      Provider<ProximityPipeline> proximityDataProvider,
      Provider<IBeaconPipeline> signalDataProvider,
      Provider<ScanFrameMerger> deviceFilterProvider,
      Provider<BeaconPipeline> sensorDataProvider,
      Provider<TelemetryScanner> sensorConfigProvider,
      Provider<IBeaconScanner> scanCallbackProvider,
      Provider<ConnectivityScanner> scanWriterProvider) {
    return new ScannerFactory(
        module,
        scanConfigProvider,
        scanSettingsProvider,
        scanListenerProvider,
        scanControllerProvider,
        scanHandlerProvider,
        scanStoreProvider,
        channelDataProvider,
        scanReaderProvider,
        scanFilterProvider,
        scanModeProvider,
        scanRecordProvider,
        regionSpecProvider,
        proximityDataProvider,
        signalDataProvider,
        deviceFilterProvider,
        sensorDataProvider,
        sensorConfigProvider,
        scanCallbackProvider,
        scanWriterProvider);
  }
}
