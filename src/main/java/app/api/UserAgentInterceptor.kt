/*
 * Sets one User-Agent header, built once from app, device and SDK details, on every request,
 * replacing any existing value.
 */
package app.api

import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor(
        sdkInfo: SdkInfo,
        deviceInfo: DeviceInfo) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response = chain.buildUserAgentHeader()
            .let(chain::proceed)

    /**
     * Example: package a.b, model M, Android 9, SDK s version 1 gives "a.b (M; Android 9) s/1"
     * followed by the fixed suffix.
     */
    private val userAgent = deviceInfo.run {
        "$appPackageName ($deviceModel; Android ${sdkInfo.androidOsVersion}) ${sdkInfo.sdkName}/${sdkInfo.sdkVersionName} like SampleSDK/4.12.0"
    }

    private fun Interceptor.Chain.buildUserAgentHeader() = request()
            .newBuilder()
            .header("User-Agent", userAgent)
            .build()
}
