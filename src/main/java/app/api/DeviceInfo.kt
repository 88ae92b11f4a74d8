/*
 * App and device details, whose package name and model feed the User-Agent header.
 */
package app.api

data class DeviceInfo(
    val appPackageName: String,
    val deviceUniqueId: String,
    val deviceModel: String,
    val platform: String)
