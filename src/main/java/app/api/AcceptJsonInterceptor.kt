/*
 * Sets the Accept header of every outgoing request to application/json, replacing any existing
 * value, before passing it on.
 */
package app.api

import okhttp3.Interceptor
import okhttp3.Response

internal class AcceptJsonInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response
      = chain.buildAcceptHeader()
      .let(chain::proceed)

  private fun Interceptor.Chain.buildAcceptHeader()
      = request()
      .newBuilder()
      .header("Accept", "application/json")
      .build()
}
