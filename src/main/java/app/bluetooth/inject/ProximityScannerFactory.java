/*
 * Builds the PacketScanner by handing the BluetoothAdapter, the ScanSettingsFactoryProvider and
 * the ServiceUuids to ScanComponentModule.createBluetoothScanner. ProximityComponent feeds it the
 * same scoped adapter, settings and ServiceUuids used by the BeaconScanner chain. The resulting
 * PacketScanner is injected into ScanningPlugin as bluetoothBackgroundTrigger.
 */
package app.bluetooth.inject;

import android.bluetooth.BluetoothAdapter;
import app.bluetooth.scan.PacketScanner;
import app.ble.scan.filter.ServiceUuids;
import g.b.h.d.a0.settings.ScanSettingsFactoryProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProximityScannerFactory implements Factory<PacketScanner> {
    private final Provider<BluetoothAdapter> bluetoothAdapterProvider;
    /**
     * Holds the ScanSettingsFactoryProvider, and scanModeProvider holds the ServiceUuids, whatever
     * the field names suggest.
     */
    private final Provider<ScanSettingsFactoryProvider> filterProvider;
    private final ScanComponentModule module;
    private final Provider<ServiceUuids> scanModeProvider;

    public ProximityScannerFactory(ScanComponentModule module, Provider<BluetoothAdapter> bluetoothAdapterProvider, Provider<ScanSettingsFactoryProvider> filterProvider, Provider<ServiceUuids> scanModeProvider) {
        this.module = module;
        this.bluetoothAdapterProvider = bluetoothAdapterProvider;
        this.filterProvider = filterProvider;
        this.scanModeProvider = scanModeProvider;
    }

    @Override
    public PacketScanner get() {
        // The providers are queried adapter, settings, UUIDs, in that order. The module result
        // must be non-null, otherwise NullPointerException is thrown with the message below.
        return Preconditions.checkNotNull(this.module.createBluetoothScanner(this.bluetoothAdapterProvider.get(), this.filterProvider.get(), this.scanModeProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<PacketScanner> create(ScanComponentModule module, Provider<BluetoothAdapter> bluetoothAdapterProvider, Provider<ScanSettingsFactoryProvider> filterProvider, Provider<ServiceUuids> scanModeProvider) {
        return new ProximityScannerFactory(module, bluetoothAdapterProvider, filterProvider, scanModeProvider);
    }
}
