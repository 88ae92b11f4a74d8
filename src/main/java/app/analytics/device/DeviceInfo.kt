package app.analytics.device

/**
 * Contains information of the current device.
 */
data class DeviceInfo(
        val appPackageName: String,
        val deviceUniqueId: String,
        val deviceModel: String,
        val platform: String
)
