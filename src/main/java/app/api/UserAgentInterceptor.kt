package app.api

import o.e0
import o.x

internal class UserAgentInterceptor(
        sdkInfo: SdkInfo,
        deviceInfo: DeviceInfo) : x {

    override fun a(chain: x.a): e0 = chain.buildUserAgentHeader()
            .let(chain::a)

    /**
     * Built once per interceptor, for example "app.pkg (Model; Android 10) Name/1.0 like
     * SampleSDK/4.12.0".
     */
    private val userAgent = deviceInfo.run {
        "$appPackageName ($deviceModel; Android ${sdkInfo.androidOsVersion}) ${sdkInfo.sdkName}/${sdkInfo.sdkVersionName} like SampleSDK/4.12.0"
    }

    private fun x.a.buildUserAgentHeader() = i()
            .i()
            .a("User-Agent", userAgent)
            .b()
}
