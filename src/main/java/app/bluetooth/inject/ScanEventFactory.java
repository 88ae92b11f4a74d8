/*
 * Produces an RssiScanner by passing a BeaconScanner and a TimedFilterCache to
 * AppModule.provideRssiScanner. Unlike RangeFactory it takes no AntennaBiasCorrection.
 * ProximityComponent keeps the result in scanEventProvider and passes it to ScannerFactory.
 */
package app.bluetooth.inject;

import app.scan.pipeline2.BeaconScanner;
import app.scan.pipeline2.RssiScanner;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ScanEventFactory implements Factory<RssiScanner> {
    private final Provider<TimedFilterCache> filterCacheProvider;
    private final Provider<BeaconScanner> estimoteScannerProvider;
    private final AppModule module;

    /**
     * Despite the names, state supplies the BeaconScanner and settings supplies the
     * TimedFilterCache.
     */
    public ScanEventFactory(AppModule module, Provider<BeaconScanner> state, Provider<TimedFilterCache> settings) {
        this.module = module;
        this.estimoteScannerProvider = state;
        this.filterCacheProvider = settings;
    }

    @Override
    public RssiScanner get() {
        // The scanner provider is read before the cache provider. A null from the module fails
        // with NullPointerException rather than reaching ScannerFactory.
        return Preconditions.checkNotNull(this.module.provideRssiScanner(this.estimoteScannerProvider.get(), this.filterCacheProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<RssiScanner> create(AppModule module, Provider<BeaconScanner> state, Provider<TimedFilterCache> settings) {
        return new ScanEventFactory(module, state, settings);
    }
}
