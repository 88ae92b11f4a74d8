/*
 * Produces an IBeaconScanner from a BeaconScanner and a TimedFilterCache through
 * AppModule.provideIBeaconScanner. ProximityComponent keeps the result in scanResultProvider
 * behind DoubleCheck, so there the module method runs only on the first request, and the scanner
 * joins the list passed to ScannerFactory.
 */
package app.bluetooth.inject;

import app.scan.pipeline2.BeaconScanner;
import app.scan.pipeline2.IBeaconScanner;
import g.b.h.d.tracking.TimedFilterCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ExitEventFactory implements Factory<IBeaconScanner> {
    private final Provider<TimedFilterCache> filterCacheProvider;
    private final Provider<BeaconScanner> estimoteScannerProvider;
    private final AppModule module;

    /**
     * Despite the names, state supplies the BeaconScanner and settings supplies the
     * TimedFilterCache.
     */
    public ExitEventFactory(AppModule module, Provider<BeaconScanner> state, Provider<TimedFilterCache> settings) {
        this.module = module;
        this.estimoteScannerProvider = state;
        this.filterCacheProvider = settings;
    }

    @Override
    public IBeaconScanner get() {
        // The scanner is fetched before the cache. A null return from the module becomes a
        // NullPointerException rather than an injected null.
        return Preconditions.checkNotNull(this.module.provideIBeaconScanner(this.estimoteScannerProvider.get(), this.filterCacheProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<IBeaconScanner> create(AppModule module, Provider<BeaconScanner> state, Provider<TimedFilterCache> settings) {
        return new ExitEventFactory(module, state, settings);
    }
}
