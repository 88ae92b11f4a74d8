package app.api

import o.e0
import o.x

/**
 * Asks the server for JSON, which the Gson converter then parses.
 */
internal class AcceptJsonInterceptor : x {
  override fun a(chain: x.a): e0
      = chain.buildAcceptHeader()
      .let(chain::a)

  private fun x.a.buildAcceptHeader()
      = i()
      .i()
      .a("Accept", "application/json")
      .b()
}
