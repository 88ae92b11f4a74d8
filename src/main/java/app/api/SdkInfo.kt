/*
 * SDK name, SDK version and Android OS version used to build the User-Agent header.
 */
package app.api

data class SdkInfo(
    val sdkVersionName: String,
    val sdkName: String,
    val androidOsVersion: String)
