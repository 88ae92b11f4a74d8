/*
 * Adds an HTTP Basic Authorization header built from the app id and token to every request,
 * replacing any existing one.
 */
package app.api

import okhttp3.Interceptor
import okhttp3.Response
import okio.ByteString

internal class BasicAuthInterceptor(appId: String, appToken: String) : Interceptor {
    /**
     * Computed once per instance rather than once per request.
     */
    private val credentials = ByteString.encodeUtf8("$appId:$appToken").base64()

    override fun intercept(chain: Interceptor.Chain): Response = chain.buildBasicAuthHeader()
        .let(chain::proceed)

    private fun Interceptor.Chain.buildBasicAuthHeader() = request()
        .newBuilder()
        .header("Authorization", "Basic $credentials")
        .build()
}
