/*
 * Fills a ScanningPlugin's two fields: packetProvider from the ScanResultSources provider and
 * bluetoothBackgroundTrigger from the PacketScanner provider. ProximityComponent.registerScanner
 * uses it with scoped providers.
 */
package app.di.injector;

import app.bluetooth.scan.PacketScanner;
import estimote.packet.ScanResultSources;
import dagger.MembersInjector;
import javax.inject.Provider;

public final class ScannerMembersInjector implements MembersInjector<ScanningPlugin> {
    private final Provider<PacketScanner> beaconRegionProvider;
    private final Provider<ScanResultSources> scanResultsProvider;

    /**
     * Parameter order is ScanResultSources first and PacketScanner second, matching create() and
     * the call in ProximityComponent.
     */
    public ScannerMembersInjector(Provider<ScanResultSources> scanResultsProvider, Provider<PacketScanner> beaconRegionProvider) {
        this.scanResultsProvider = scanResultsProvider;
        this.beaconRegionProvider = beaconRegionProvider;
    }

    public static MembersInjector<ScanningPlugin> create(Provider<ScanResultSources> scanResultsProvider, Provider<PacketScanner> beaconRegionProvider) {
        return new ScannerMembersInjector(scanResultsProvider, beaconRegionProvider);
    }

    @Override
    public void injectMembers(ScanningPlugin instance) {
        // The null check runs before either provider is touched, so a null instance causes no
        // provider call. Each later call overwrites both fields.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.packetProvider = this.scanResultsProvider.get();
        instance.bluetoothBackgroundTrigger = this.beaconRegionProvider.get();
    }
}
