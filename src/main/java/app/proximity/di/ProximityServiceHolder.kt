/*
 * Builds and registers the proximity observer. init stores the context, app id, token and c_2
 * configuration in lateinit fields. register then builds a new observer from them and hands it to
 * ProximityObserverInjector with the given factory, so init must come first, or the first field
 * read throws UninitializedPropertyAccessException. In createObserver, three REST clients share
 * one base URL and one set of credentials. They feed the attachment repository, the secure-packet
 * resolver inside the location processor, and the analytics reporter. The scanner and the
 * repository meet in ProximityZoneMonitor, which the returned ProximityObserverImpl wraps.
 */
package app.proximity.di

import android.content.Context
import android.os.Build
import app.api.DeserializerConfig
import app.api.SdkInfo
import app.api.createApi
import app.di.injector.ScanningPlugin
import app.proximity.cloud.CloudAttachmentSource
import app.proximity.cloud.CloudSecurePacketResolver
import app.proximity.observer.ProximityObserverFactory
import app.proximity.observer.ProximityObserverImpl
import app.proximity.observer.ProximityObserverInjector
import app.proximity.observer.ProximityZoneMonitor
import app.proximity.scan.ProximityMonitor
import app.proximity.switchmap.MonitorFactoryImpl
import app.analytics.device.DeviceInfo as AnalyticsDeviceInfo
import app.analytics.pipeline.ProximityAnalyticsProvider
import app.proximity.cloud.AnalyticsCloudClient
import cloud.prinetec.PaginatedResponseDeserializer
import cloud.velraria.DeviceInfoProvider
import cloud.welrolor.EstimoteCloudPage
import com.estimote.proximity_sdk.api.c_2
import com.estimote.proximity_sdk.internals.proximity.cloud.model.ProximityAttachmentCloudModel
import com.estimote.proximity_sdk.internals.proximity.cloud.model.SecureFrameType
import com.estimote.proximity_sdk.internals.proximity.cloud.rest.AnalyticsCloudRestApi
import com.estimote.proximity_sdk.internals.proximity.cloud.rest.ProximityCloudRestApi
import com.estimote.proximity_sdk.internals.proximity.cloud.rest.SecureCloudRestApi
import com.estimote.proximity_sdk.internals.proximity.repository.database.ProximityRoomDatabase
import com.google.gson.reflect.TypeToken
import proximity.attachments.sync.AttachmentRepository
import proximity.secureframe.json.SecureFrameTypeDeserializer
import proximity.secureframe.location.LocationStreamProcessor
import java.util.concurrent.TimeUnit

/**
 * Builds the observer graph: cloud clients, attachment store, scanner and zone monitor. init
 * takes the credentials and configuration, register hands the built observer to the factory.
 */
object ProximityServiceHolder {

    /**
     * Base URL of the proximity cloud, overridden by the system property [CLOUD_URL_PROPERTY].
     */
    const val CLOUD_URL_PROPERTY = "proximity.cloud.url"
    private const val DEFAULT_CLOUD_URL = "https://proximity-cloud.example/v1/"

    /**
     * Set only by init and read only by createObserver. Calling init again affects observers built
     * later, not ones already registered, since those got their values at construction.
     */
    private lateinit var applicationContext: Context
    private lateinit var appId: String
    private lateinit var appToken: String
    private lateinit var configuration: c_2

    fun init(applicationContext: Context, appId: String, appToken: String, configuration: c_2) {
        this.applicationContext = applicationContext
        this.appId = appId
        this.appToken = appToken
        this.configuration = configuration
    }

    /**
     * Each call builds a whole new graph of clients, database, scanner and reporter rather than
     * reusing an earlier one.
     */
    fun register(factory: ProximityObserverFactory) {
        ProximityObserverInjector.injectProximityObserver(factory, createObserver())
    }

    private fun createObserver(): ProximityObserverImpl {
        // A value set with System.setProperty before register wins; without it the default URL is
        // used for all three clients.
        val baseUrl = System.getProperty(CLOUD_URL_PROPERTY, DEFAULT_CLOUD_URL)
        val deviceInfo = DeviceInfoProvider().createDeviceInfo(applicationContext)
        val sdkInfo = SdkInfo(SDK_VERSION, SDK_NAME, Build.VERSION.RELEASE ?: "")
        // The anonymous TypeToken subclasses keep the generic list type that erasure would
        // otherwise drop, so the paginated deserializer reads pages of attachment models.
        val pageDeserializer = DeserializerConfig(
            object : TypeToken<EstimoteCloudPage<List<ProximityAttachmentCloudModel>>>() {},
            PaginatedResponseDeserializer<List<ProximityAttachmentCloudModel>>(
                object : TypeToken<List<ProximityAttachmentCloudModel>>() {}.type
            )
        )
        val frameTypeDeserializer = DeserializerConfig(TypeToken.get(SecureFrameType::class.java), SecureFrameTypeDeserializer())

        // Only the attachment and secure clients get an extra deserializer; the analytics client
        // below is built without one.
        val proximityCloud = createApi(ProximityCloudRestApi::class.java, baseUrl, appId, appToken, sdkInfo, deviceInfo, pageDeserializer)
        val secureCloud = createApi(SecureCloudRestApi::class.java, baseUrl, appId, appToken, sdkInfo, deviceInfo, frameTypeDeserializer)
        val analyticsCloud = createApi(AnalyticsCloudRestApi::class.java, baseUrl, appId, appToken, sdkInfo, deviceInfo)

        val repository = AttachmentRepository(ProximityRoomDatabase(applicationContext), CloudAttachmentSource(proximityCloud))
        // Secure packet groups get a 60 second lifetime and a 10 second idle time, the units given
        // by the TimeUnit arguments.
        val locations = LocationStreamProcessor(
            CloudSecurePacketResolver(secureCloud),
            SECURE_GROUP_LIFETIME_SECONDS, TimeUnit.SECONDS,
            SECURE_GROUP_IDLE_SECONDS, TimeUnit.SECONDS
        )
        // Zone exits use a 10 second timeout through MonitorFactoryImpl; the scan power mode comes
        // from the configuration passed to init.
        val zoneMonitor = ProximityMonitor(
            ScanningPlugin(applicationContext).getDefaultTrigger(),
            locations,
            MonitorFactoryImpl(EXIT_TIMEOUT_SECONDS, TimeUnit.SECONDS),
            configuration.scanPowerMode
        )
        // Analytics go out in batches of 50, with an overflow size of 10 and a heartbeat every 30
        // seconds. The device info is copied field by field into the analytics type.
        val reporter = ProximityAnalyticsProvider().createReporter(
            applicationContext,
            deviceInfo.run { AnalyticsDeviceInfo(appPackageName, deviceUniqueId, deviceModel, platform) },
            AnalyticsCloudClient(analyticsCloud),
            ANALYTICS_BATCH_SIZE,
            ANALYTICS_OVERFLOW_SIZE,
            HEARTBEAT_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        )
        // The same onErrorAction goes to both the zone monitor use case and the observer that
        // wraps it.
        val useCase = ProximityZoneMonitor(zoneMonitor, repository, reporter, configuration.onErrorAction)
        return ProximityObserverImpl(useCase, configuration.onErrorAction)
    }

    private const val SDK_NAME = "ProximitySDK"
    private const val SDK_VERSION = "1.0.0"
    private const val SECURE_GROUP_LIFETIME_SECONDS = 60L
    private const val SECURE_GROUP_IDLE_SECONDS = 10L
    private const val EXIT_TIMEOUT_SECONDS = 10L
    private const val ANALYTICS_BATCH_SIZE = 50
    private const val ANALYTICS_OVERFLOW_SIZE = 10
    private const val HEARTBEAT_INTERVAL_SECONDS = 30L
}
