/*
 * Wires the Bluetooth scanning object graph and injects it into a ScanningPlugin and into
 * PacketProviderWrapperService instances. The constructor runs initialize once, turning the
 * builder's modules into a chain of providers: Bluetooth manager, adapter and scanner wrapper,
 * then scan settings and filters, then one shared BeaconScanner and TimedFilterCache used by the
 * pipeline factories, and finally a ScanResultSources that combines those pipelines. Almost every
 * provider is wrapped in DoubleCheck, so each object is built on the first get() and reused for
 * the life of the component. registerScanner and createServiceHandle only read these providers.
 */
package app.bluetooth.inject;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import app.bluetooth.scan.PacketScanner;
import estimote.packet.ScanResultSources;
import app.scan.pipeline2.BeaconScanner;
import app.ble.scan.impl.BluetoothLeScannerProvider;
import app.ble.scan.filter.ServiceUuids;
import g.b.h.d.a0.settings.ScanSettingsFactoryProvider;
import app.antenna.calibration.AntennaBiasCorrection;
import app.scan.pipeline2.AntennaBiasPipeline;
import app.scan.pipeline2.AntennaCorrectedRssiScanner;
import app.scan.pipeline2.AntennaCorrectedScanner;
import app.scan.pipeline2.BeaconPipeline;
import app.scan.pipeline2.ConnectivityScanner;
import app.scan.pipeline2.EddystoneScanner;
import app.scan.pipeline2.ConnectivityPacketScanner;
import app.scan.pipeline2.IBeaconPipeline;
import app.scan.pipeline2.IBeaconScanner;
import app.scan.pipeline2.ParsedRssiScanner;
import app.scan.pipeline2.ProximityPipeline;
import app.scan.pipeline2.RssiScanner;
import app.scan.pipeline2.ScanFrameMerger;
import app.scan.pipeline2.TelemetryScanner;
import app.scan.pipeline2.SensorFramePipeline;
import app.scan.pipeline2.TelemetryPipeline;
import app.scan.pipeline2.TlmFramePipeline;
import app.scan.pipeline2.UidFramePipeline;
import app.scan.pipeline2.UrlFramePipeline;
import g.b.h.d.telemetry.TelemetryMerger;
import g.b.h.d.tracking.TimedFilterCache;
import g.b.h.d.tracking.Timer;
import app.di.injector.ScannerMembersInjector;
import app.di.injector.ScanningPlugin;
import app.scan.settings.ScanSettingsVisitor;
import com.estimote.scanning_plugin.packet_provider.service.ForegroundServiceStarter;
import com.estimote.scanning_plugin.packet_provider.service.PacketProviderWrapperService;
import com.estimote.scanning_plugin.packet_provider.service.PacketProviderWrapperService_MembersInjector;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import java.util.List;
import javax.inject.Provider;

public final class ProximityComponent implements ScanComponent {
    private Provider<AntennaBiasCorrection> cacheProvider;
    private Provider<ParsedRssiScanner> cacheProvider2;
    /**
     * Not wrapped in DoubleCheck, so each get() calls the ContextFactory module again. Only
     * PacketServiceComponent reads it.
     */
    private Provider<Context> contextProvider;
    private Provider<ConnectivityPacketScanner> changeEventProvider;
    private Provider<AntennaCorrectedScanner> rangeProvider;
    private Provider<TlmFramePipeline> callbackProvider;
    private Provider<TelemetryPipeline> beaconProvider;
    private Provider<UrlFramePipeline> sessionProvider;
    /**
     * The single TimedFilterCache, built from the scoped Timer, and shared by every pipeline
     * factory that also takes stateProvider.
     */
    private Provider<TimedFilterCache> settingsProvider;
    private Provider<BluetoothAdapter> bluetoothAdapterProvider;
    private Provider<BluetoothLeScannerProvider> bluetoothScannerProvider;
    private Provider<BluetoothManager> bluetoothManagerProvider;
    private Provider<UidFramePipeline> resultProvider;
    private Provider<TelemetryMerger> clockProvider;
    private Provider<ProximityPipeline> handlerProvider;
    private Provider<IBeaconScanner> scanResultProvider;
    private Provider<Timer> packetProvider;
    private Provider<ServiceUuids> scanModeProvider;
    private Provider<SensorFramePipeline> listenerProvider;
    /**
     * Sets the two fields of a ScanningPlugin in registerScanner. It is a plain injector, not a
     * scoped provider.
     */
    private MembersInjector<ScanningPlugin> membersInjector;
    private Provider<AntennaBiasPipeline> scanCallbackProvider;
    private Provider<TelemetryScanner> sensorConfigProvider;
    private Provider<ScanSettingsVisitor<? extends List<ScanFilter>>> scanFiltersProvider;
    private Provider<ScanSettingsFactoryProvider> scanFilterProvider;
    private Provider<EddystoneScanner> timerProvider;
    /**
     * The ScanResultSources that combines the nineteen pipeline scanners. registerScanner and
     * every service handle share it.
     */
    private Provider<ScanResultSources> serviceProvider;
    private Provider<BeaconScanner> stateProvider;
    private Provider<BeaconPipeline> scanSettingsProvider;
    /**
     * The raw BeaconScanner built from the Bluetooth chain. Only DeviceCacheFactory reads it, and
     * its result goes into stateProvider, which is what the pipelines receive.
     */
    private Provider<BeaconScanner> proximityObserverProvider;
    private Provider<PacketScanner> proximityProvider;
    private Provider<ScanFrameMerger> scanTypeProvider;
    private Provider<IBeaconPipeline> workerProvider;
    private Provider<RssiScanner> scanEventProvider;
    private Provider<ConnectivityScanner> settingsProvider2;
    private Provider<AntennaCorrectedRssiScanner> regionProvider;

    /** Subcomponent that injects the packet provider service. */
    private final class PacketServiceComponent implements ServiceHandle {
        private Provider<ForegroundServiceStarter> scannerFactoryProvider;
        private Provider<Notification> notificationProvider;
        private final NotificationHolder notificationHolder;
        private MembersInjector<PacketProviderWrapperService> membersInjector;

        /**
         * Order matters here. The notification provider must exist before ScanServiceFactory takes
         * it, and the starter provider before the members injector takes it, because create()
         * receives field values as they are at that moment. contextProvider and serviceProvider
         * come from the outer component and are already set, because the outer constructor
         * finishes initialize before any handle can be created.
         */
        private void initialize() {
            // Scoped per handle: each handle has its own Notification, built at most once from its
            // NotificationHolder.
            this.notificationProvider = DoubleCheck.provider(NotificationFactory.create(this.notificationHolder));
            this.scannerFactoryProvider = DoubleCheck.provider(ScanServiceFactory.create(this.notificationHolder, ProximityComponent.this.contextProvider, this.notificationProvider));
            this.membersInjector = PacketProviderWrapperService_MembersInjector.create(this.scannerFactoryProvider, ProximityComponent.this.serviceProvider);
        }

        @Override
        public ForegroundServiceStarter getScannerFactory() {
            // Returns the same ForegroundServiceStarter on every call for this handle; it is built
            // on the first call.
            return this.scannerFactoryProvider.get();
        }

        @Override
        public void attachService(PacketProviderWrapperService service) {
            // Fills the service's members with this handle's scoped starter and the component-wide
            // ScanResultSources, so services attached to different handles share the same packet
            // sources.
            this.membersInjector.injectMembers(service);
        }

        private PacketServiceComponent(NotificationHolder notificationHolderParam) {
            // Rejects a null holder with NullPointerException before any field is set or any
            // provider is created.
            Preconditions.checkNotNull(notificationHolderParam);
            this.notificationHolder = notificationHolderParam;
            initialize();
        }
    }

    /**
     * Collects the modules for one component. BluetoothModule, ManufacturerScanFactory,
     * StorageModule and ContextProvider are required, while AppModule, UseCaseFactory and
     * ScanComponentModule get a default instance if unset. Every setter rejects null with
     * NullPointerException, and a repeated call replaces the earlier module.
     */
    public static final class ProximityComponentBuilder {
        private BluetoothModule scanModule;
        private ContextProvider serviceModule;
        private ManufacturerScanFactory stateModule;
        private AppModule eventModule;
        private UseCaseFactory cacheModule;
        private ScanComponentModule proximityModule;
        private StorageModule pagesModule;

        public ProximityComponentBuilder scanModule(BluetoothModule scanModule) {
            this.scanModule = Preconditions.checkNotNull(scanModule);
            return this;
        }

        public ProximityComponentBuilder proximityModule(ScanComponentModule proximityModule) {
            this.proximityModule = Preconditions.checkNotNull(proximityModule);
            return this;
        }

        /**
         * Required modules are checked in a fixed order, so when several are missing the error
         * names the first of BluetoothModule, ManufacturerScanFactory and StorageModule.
         * ContextProvider is checked last, after the defaults are filled in, so a failed build
         * still leaves those defaults stored in the builder. Each successful call returns a new
         * component with its own singletons.
         */
        public ScanComponent build() {
            if (this.scanModule == null) {
                throw new IllegalStateException(BluetoothModule.class.getCanonicalName() + " must be set");
            } else if (this.stateModule == null) {
                throw new IllegalStateException(ManufacturerScanFactory.class.getCanonicalName() + " must be set");
            } else if (this.pagesModule == null) {
                throw new IllegalStateException(StorageModule.class.getCanonicalName() + " must be set");
            } else {
                if (this.eventModule == null) {
                    this.eventModule = new AppModule();
                }
                if (this.cacheModule == null) {
                    this.cacheModule = new UseCaseFactory();
                }
                if (this.proximityModule == null) {
                    this.proximityModule = new ScanComponentModule();
                }
                if (this.serviceModule != null) {
                    return new ProximityComponent(this);
                }
                throw new IllegalStateException(ContextProvider.class.getCanonicalName() + " must be set");
            }
        }

        public ProximityComponentBuilder serviceModule(ContextProvider serviceModule) {
            this.serviceModule = Preconditions.checkNotNull(serviceModule);
            return this;
        }

        public ProximityComponentBuilder cacheModule(UseCaseFactory cacheModule) {
            this.cacheModule = Preconditions.checkNotNull(cacheModule);
            return this;
        }

        public ProximityComponentBuilder stateModule(ManufacturerScanFactory stateModule) {
            this.stateModule = Preconditions.checkNotNull(stateModule);
            return this;
        }

        public ProximityComponentBuilder pagesModule(StorageModule pagesModule) {
            this.pagesModule = Preconditions.checkNotNull(pagesModule);
            return this;
        }

        public ProximityComponentBuilder eventModule(AppModule eventModule) {
            this.eventModule = Preconditions.checkNotNull(eventModule);
            return this;
        }

        /**
         * Private, so a builder can be obtained only through builder().
         */
        private ProximityComponentBuilder() {
        }
    }

    public static ProximityComponentBuilder builder() {
        return new ProximityComponentBuilder();
    }

    /**
     * Each create() receives the provider fields as they stand at that moment, so a provider must
     * be assigned before any line that passes it on; moving a line above its dependencies would
     * give the factory a null provider that fails on the first get(). Nothing is constructed here,
     * because the DoubleCheck wrappers defer every module call until something asks for a value.
     */
    private void initialize(ProximityComponentBuilder builder) {
        // The Bluetooth chain, each step scoped: manager, then adapter from the manager, then
        // scanner wrapper from the adapter.
        this.bluetoothManagerProvider = DoubleCheck.provider(BluetoothManagerFactory.create(builder.scanModule));
        this.bluetoothAdapterProvider = DoubleCheck.provider(BluetoothAdapterFactory.create(builder.scanModule, this.bluetoothManagerProvider));
        this.bluetoothScannerProvider = DoubleCheck.provider(BluetoothScannerFactory.create(builder.scanModule, this.bluetoothAdapterProvider));
        // The ManufacturerScanFactory module supplies the scan settings, the ServiceUuids and the
        // filter visitor. The visitor takes the adapter and the ServiceUuids, so it must come
        // after both.
        this.scanFilterProvider = DoubleCheck.provider(BluetoothScannerFactory2.create(builder.stateModule, this.bluetoothAdapterProvider));
        this.scanModeProvider = DoubleCheck.provider(ScanCallbackFactory.create(builder.stateModule));
        this.scanFiltersProvider = DoubleCheck.provider(BluetoothScanFilterFactory.create(builder.stateModule, this.bluetoothAdapterProvider, this.scanModeProvider));
        // Combines the scanner wrapper, the settings and the filters into the raw BeaconScanner
        // held in proximityObserverProvider.
        this.proximityObserverProvider = DoubleCheck.provider(BleScannerFactory.create(builder.pagesModule, this.bluetoothScannerProvider, this.scanFilterProvider, this.scanFiltersProvider));
        // This single scoped BeaconScanner is shared by every pipeline factory below.
        this.stateProvider = DoubleCheck.provider(DeviceCacheFactory.create(builder.pagesModule, this.proximityObserverProvider));
        // The Timer is built first because the TimedFilterCache on the next line takes it as its
        // only dependency.
        this.packetProvider = DoubleCheck.provider(PacketFactory.create(builder.eventModule));
        this.settingsProvider = DoubleCheck.provider(ScanResultFactory.create(builder.eventModule, this.packetProvider));
        // AntennaBiasCorrection comes from StorageModule and is used only by ScanConfigFactory,
        // BeaconFactory and RangeFactory.
        this.cacheProvider = DoubleCheck.provider(CacheFactory2.create(builder.pagesModule));
        this.scanCallbackProvider = DoubleCheck.provider(ScanConfigFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider, this.cacheProvider));
        this.scanEventProvider = DoubleCheck.provider(ScanEventFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.rangeProvider = DoubleCheck.provider(BeaconFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider, this.cacheProvider));
        this.timerProvider = DoubleCheck.provider(TimerFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.changeEventProvider = DoubleCheck.provider(ChangeEventFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.cacheProvider2 = DoubleCheck.provider(CacheFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.beaconProvider = DoubleCheck.provider(ChannelFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.regionProvider = DoubleCheck.provider(RangeFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider, this.cacheProvider));
        this.sessionProvider = DoubleCheck.provider(ScanFilterFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.resultProvider = DoubleCheck.provider(ScanModeFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.callbackProvider = DoubleCheck.provider(ScanRecordFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.listenerProvider = DoubleCheck.provider(RegionFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.handlerProvider = DoubleCheck.provider(ProximityFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.workerProvider = DoubleCheck.provider(SignalFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        // TelemetryMerger and ScanFrameMerger are the only pipeline inputs here that use neither
        // the shared BeaconScanner nor the TimedFilterCache.
        this.clockProvider = DoubleCheck.provider(BleAdapterFactory.create(builder.eventModule));
        this.scanTypeProvider = DoubleCheck.provider(DeviceFilterFactory.create(builder.eventModule, this.clockProvider));
        this.scanSettingsProvider = DoubleCheck.provider(SensorDataFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.sensorConfigProvider = DoubleCheck.provider(SensorConfigFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.scanResultProvider = DoubleCheck.provider(ExitEventFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        this.settingsProvider2 = DoubleCheck.provider(SettingsFactory.create(builder.eventModule, this.stateProvider, this.settingsProvider));
        // The nineteen pipelines are passed by position, so their order must follow
        // ScannerFactory.create's parameters.
        this.serviceProvider = DoubleCheck.provider(ScannerFactory.create(builder.cacheModule, this.scanCallbackProvider, this.scanEventProvider, this.rangeProvider, this.timerProvider, this.changeEventProvider, this.cacheProvider2, this.beaconProvider, this.regionProvider, this.sessionProvider, this.resultProvider, this.callbackProvider, this.listenerProvider, this.handlerProvider, this.workerProvider, this.scanTypeProvider, this.scanSettingsProvider, this.sensorConfigProvider, this.scanResultProvider, this.settingsProvider2));
        // PacketScanner reuses the same scoped adapter, scan settings and ServiceUuids instances
        // as the BeaconScanner chain instead of building its own.
        this.proximityProvider = DoubleCheck.provider(ProximityScannerFactory.create(builder.proximityModule, this.bluetoothAdapterProvider, this.scanFilterProvider, this.scanModeProvider));
        this.membersInjector = ScannerMembersInjector.create(this.serviceProvider, this.proximityProvider);
        // Assigned last and not scoped. This order works because only PacketServiceComponent reads
        // it, and no handle can exist until the constructor returns.
        this.contextProvider = ContextFactory.create(builder.serviceModule);
    }

    @Override
    public ServiceHandle createServiceHandle(NotificationHolder notificationHolder) {
        // Each call makes a fresh handle with its own Notification and starter, while the
        // ScanResultSources and the Context provider come from this component.
        return new PacketServiceComponent(notificationHolder);
    }

    @Override
    public void registerScanner(ScanningPlugin scanningPlugin) {
        // Both injected providers are scoped, so every plugin registered with the same component
        // receives the same ScanResultSources and PacketScanner instances. A null plugin throws
        // NullPointerException.
        this.membersInjector.injectMembers(scanningPlugin);
    }

    private ProximityComponent(ProximityComponentBuilder builder) {
        initialize(builder);
    }
}
