/*
 * Produces an AntennaCorrectedRssiScanner from a BeaconScanner, a TimedFilterCache and an
 * AntennaBiasCorrection through AppModule.provideAntennaCorrectedRssiScanner. It takes the same
 * inputs as BeaconFactory but calls a different module method and yields a different type.
 * ProximityComponent gives both factories the same scoped inputs, so the two scanners share one
 * BeaconScanner, one filter cache and one correction.
 */
package app.bluetooth.inject;

import app.antenna.calibration.AntennaBiasCorrection;
import app.scan.pipeline2.AntennaCorrectedRssiScanner;
import app.scan.pipeline2.BeaconScanner;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RangeFactory implements Factory<AntennaCorrectedRssiScanner> {
    private final Provider<AntennaBiasCorrection> biasCorrectionProvider;
    private final Provider<TimedFilterCache> filterCacheProvider;
    private final Provider<BeaconScanner> estimoteScannerProvider;
    private final AppModule module;

    /**
     * Parameters map by type: state gives the BeaconScanner, settings the TimedFilterCache, and
     * cache the AntennaBiasCorrection.
     */
    public RangeFactory(AppModule module, Provider<BeaconScanner> state, Provider<TimedFilterCache> settings, Provider<AntennaBiasCorrection> cache) {
        this.module = module;
        this.estimoteScannerProvider = state;
        this.filterCacheProvider = settings;
        this.biasCorrectionProvider = cache;
    }

    @Override
    public AntennaCorrectedRssiScanner get() {
        // Each get() fetches all three inputs, scanner first, then runs the module method again. A
        // null result throws NullPointerException.
        return Preconditions.checkNotNull(this.module.provideAntennaCorrectedRssiScanner(this.estimoteScannerProvider.get(), this.filterCacheProvider.get(), this.biasCorrectionProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AntennaCorrectedRssiScanner> create(AppModule module, Provider<BeaconScanner> state, Provider<TimedFilterCache> settings, Provider<AntennaBiasCorrection> cache) {
        return new RangeFactory(module, state, settings, cache);
    }
}
