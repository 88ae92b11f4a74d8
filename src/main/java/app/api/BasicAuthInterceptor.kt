package app.api

import o.e0
import o.x
import p.i_2

internal class BasicAuthInterceptor(appId: String, appToken: String) : x {
    /**
     * Built once at construction from "appId:appToken", the user-pass form that Basic auth uses.
     */
    private val credentials = i_2.i("$appId:$appToken").e()

    override fun a(chain: x.a): e0 = chain.buildBasicAuthHeader()
        .let(chain::a)

    private fun x.a.buildBasicAuthHeader() = i()
        .i()
        .a("Authorization", "Basic $credentials")
        .b()
}
