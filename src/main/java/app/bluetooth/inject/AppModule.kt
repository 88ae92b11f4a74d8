/*
 * Factory methods that build the app's scan pipelines. Each pipeline method receives the shared
 * BeaconScanner and the TimedFilterCache, creates a new filter and parser instance on every call,
 * and takes a fresh cache from createCache(). The three antenna methods
 * (provideAntennaBiasPipeline, provideAntennaCorrectedScanner, provideAntennaCorrectedRssiScanner)
 * also pass in the AntennaBiasCorrection. The remaining providers form two chains: the Timer feeds
 * the TimedFilterCache, and the TelemetryMerger feeds the ScanFrameMerger. No method keeps state,
 * so calling a provider twice yields two separate pipeline objects, each with its own filter and
 * parser.
 */
package app.bluetooth.inject

import app.antenna.calibration.AntennaBiasCorrection
import app.beacon.filter.EddystoneFilter
import app.beacon.filter.EstimoteDeviceFilter
import app.beacon.filter.EstimoteFilter16
import app.beacon.filter.EstimoteFilter17
import app.beacon.filter.EstimoteFilter20A
import app.beacon.filter.EstimoteFilter20B
import app.beacon.filter.EstimoteFilter20C
import app.beacon.filter.EstimoteFilter20D
import app.beacon.filter.EstimoteFilter20Type4
import app.beacon.filter.EstimoteFrameType144Filter
import app.beacon.filter.EstimoteFrameType14Filter
import app.beacon.filter.EstimoteFrameType1LengthFilter
import app.beacon.filter.EstimoteFrameType5LengthFilter
import app.beacon.filter.EstimoteFrameType6LengthFilter
import app.beacon.filter.EstimoteFrameType7Filter
import app.beacon.filter.EstimoteFrameTypeFilter
import app.beacon.filter.ManufacturerDataFilter
import app.beacon.filter.ManufacturerFrameFilter
import app.beacon.parser.AppleIbeaconParser
import app.beacon.parser.ConnectivityParser
import app.beacon.parser.EmptyBeaconParser
import app.beacon.parser.EnvironmentFrameParser
import app.beacon.parser.EstimoteSensorFrame
import app.beacon.parser.EstimoteTelemetryFrameA
import app.beacon.parser.EstimoteTelemetryFrameB
import app.beacon.parser.HeardPacketParser
import app.beacon.parser.LocationParser
import app.beacon.parser.ManufacturerFrameParser
import app.beacon.parser.MotionParser
import app.beacon.parser.ProximityBeaconParser
import app.beacon.parser.RawFrameParser
import app.beacon.parser.SensorFrameParserV1
import app.beacon.parser.SensorFrameParserV2
import app.beacon.parser.TagFrameParser
import app.beacon.parser.TelemetryParser
import app.scan.pipeline2.AntennaBiasPipeline
import app.scan.pipeline2.AntennaCorrectedRssiScanner
import app.scan.pipeline2.AntennaCorrectedScanner
import app.scan.pipeline2.BeaconPipeline
import app.scan.pipeline2.BeaconScanner
import app.scan.pipeline2.ConnectivityPacketScanner
import app.scan.pipeline2.ConnectivityScanner
import app.scan.pipeline2.EddystoneScanner
import app.scan.pipeline2.IBeaconPipeline
import app.scan.pipeline2.IBeaconScanner
import app.scan.pipeline2.ParsedRssiScanner
import app.scan.pipeline2.ProximityPipeline
import app.scan.pipeline2.RssiScanner
import app.scan.pipeline2.ScanFrameMerger
import app.scan.pipeline2.SensorFramePipeline
import app.scan.pipeline2.TelemetryPipeline
import app.scan.pipeline2.TelemetryScanner
import app.scan.pipeline2.TlmFramePipeline
import app.scan.pipeline2.UidFramePipeline
import app.scan.pipeline2.UrlFramePipeline
import g.b.h.d.telemetry.DefaultTelemetryMerger
import g.b.h.d.telemetry.TelemetryMerger
import g.b.h.d.tracking.SystemTimer
import g.b.h.d.tracking.TimedFilterCache
import g.b.h.d.tracking.Timer

/**
 * Pairs each packet pipeline with its recogniser and parser. Every pipeline gets its own RSSI
 * smoothing cache from the shared TimedFilterCache.
 */
class AppModule {

    /**
     * Declared with the Timer type rather than SystemTimer, so provideTimedFilterCache, which
     * takes a Timer, is tied only to that type.
     */
    fun provideTimer(): Timer = SystemTimer()

    /**
     * Builds a new cache around the Timer passed in on each call, so pipelines share a cache only
     * when they are handed the same instance from this provider.
     */
    fun provideTimedFilterCache(timer: Timer) = TimedFilterCache(timer)

    /**
     * DefaultTelemetryMerger is the only TelemetryMerger created in this module, and
     * provideScanFrameMerger receives it through the TelemetryMerger type.
     */
    fun provideTelemetryMerger(): TelemetryMerger = DefaultTelemetryMerger()

    /**
     * Wraps the given TelemetryMerger in a new ScanFrameMerger; unlike the pipeline methods, this
     * one takes no BeaconScanner and no cache.
     */
    fun provideScanFrameMerger(telemetryMerger: TelemetryMerger) = ScanFrameMerger(telemetryMerger)

    // iBeacon
    fun provideAntennaBiasPipeline(scanner: BeaconScanner, cache: TimedFilterCache, correction: AntennaBiasCorrection) =
        AntennaBiasPipeline(scanner, ManufacturerDataFilter(), AppleIbeaconParser(), cache.createCache(), correction)

    // Eddystone
    fun provideRssiScanner(scanner: BeaconScanner, cache: TimedFilterCache) =
        RssiScanner(scanner, EddystoneFilter(), EmptyBeaconParser(), cache.createCache())

    // Location
    fun provideAntennaCorrectedScanner(scanner: BeaconScanner, cache: TimedFilterCache, correction: AntennaBiasCorrection) =
        AntennaCorrectedScanner(scanner, EstimoteFrameType1LengthFilter(), LocationParser(), cache.createCache(), correction)

    // Mesh
    fun provideEddystoneScanner(scanner: BeaconScanner, cache: TimedFilterCache) =
        EddystoneScanner(scanner, EstimoteFrameType5LengthFilter(), TelemetryParser(), cache.createCache())

    // Connectivity
    fun provideEstimoteTelemetryScanner(scanner: BeaconScanner, cache: TimedFilterCache) =
        ConnectivityPacketScanner(scanner, EstimoteFrameTypeFilter(), ConnectivityParser(), cache.createCache())

    // Connectivity of proximity beacons
    fun provideIBeaconScanner(scanner: BeaconScanner, cache: TimedFilterCache) =
        IBeaconScanner(scanner, EstimoteDeviceFilter(), ProximityBeaconParser(), cache.createCache())

    // Nearable
    fun provideParsedRssiScanner(scanner: BeaconScanner, cache: TimedFilterCache) =
        ParsedRssiScanner(scanner, ManufacturerFrameFilter(), ManufacturerFrameParser(), cache.createCache())

    // UWB
    fun provideTelemetryPipeline(scanner: BeaconScanner, cache: TimedFilterCache) =
        TelemetryPipeline(scanner, EstimoteFilter20Type4(), EstimoteSensorFrame(), cache.createCache())

    // Mirror
    fun provideAntennaCorrectedRssiScanner(scanner: BeaconScanner, cache: TimedFilterCache, correction: AntennaBiasCorrection) =
        AntennaCorrectedRssiScanner(scanner, EstimoteFrameType6LengthFilter(), MotionParser(), cache.createCache(), correction)

    // Telemetry frame A, protocol versions 0, 1 and 2
    fun provideUrlFramePipeline(scanner: BeaconScanner, cache: TimedFilterCache) =
        UrlFramePipeline(scanner, EstimoteFilter16(), SensorFrameParserV1(), cache.createCache())

    /**
     * Pairs EstimoteFilter17 with SensorFrameParserV2, while provideUrlFramePipeline above pairs
     * EstimoteFilter16 with SensorFrameParserV1; the two methods differ only in their filter and
     * parser.
     */
    fun provideUidFramePipeline(scanner: BeaconScanner, cache: TimedFilterCache) =
        UidFramePipeline(scanner, EstimoteFilter17(), SensorFrameParserV2(), cache.createCache())

    /**
     * Pairs EstimoteFilter20A with EnvironmentFrameParser; the 20B, 20C and 20D filters go to
     * provideSensorFramePipeline, provideProximityPipeline and provideIBeaconPipeline below.
     */
    fun provideTlmFramePipeline(scanner: BeaconScanner, cache: TimedFilterCache) =
        TlmFramePipeline(scanner, EstimoteFilter20A(), EnvironmentFrameParser(), cache.createCache())

    // Telemetry frame B, protocol versions 0, 1 and 2
    fun provideSensorFramePipeline(scanner: BeaconScanner, cache: TimedFilterCache) =
        SensorFramePipeline(scanner, EstimoteFilter20B(), EstimoteTelemetryFrameA(), cache.createCache())

    /**
     * Uses EstimoteTelemetryFrameB behind EstimoteFilter20C; provideIBeaconPipeline uses the same
     * parser class behind EstimoteFilter20D, and each call creates its own parser instance.
     */
    fun provideProximityPipeline(scanner: BeaconScanner, cache: TimedFilterCache) =
        ProximityPipeline(scanner, EstimoteFilter20C(), EstimoteTelemetryFrameB(), cache.createCache())

    /**
     * Same parser class as provideProximityPipeline, but frames must pass EstimoteFilter20D before
     * parsing, and the result is an IBeaconPipeline.
     */
    fun provideIBeaconPipeline(scanner: BeaconScanner, cache: TimedFilterCache) =
        IBeaconPipeline(scanner, EstimoteFilter20D(), EstimoteTelemetryFrameB(), cache.createCache())

    // Secure
    fun provideBeaconPipeline(scanner: BeaconScanner, cache: TimedFilterCache) =
        BeaconPipeline(scanner, EstimoteFrameType14Filter(), RawFrameParser(), cache.createCache())

    // Rescue
    fun provideTelemetryScanner(scanner: BeaconScanner, cache: TimedFilterCache) =
        TelemetryScanner(scanner, EstimoteFrameType7Filter(), TagFrameParser(), cache.createCache())

    // Remote location
    fun provideConnectivityScanner(scanner: BeaconScanner, cache: TimedFilterCache) =
        ConnectivityScanner(scanner, EstimoteFrameType144Filter(), HeardPacketParser(), cache.createCache())
}
