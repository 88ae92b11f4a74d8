/*
 * Wraps a Kotlin error callback as an RxJava Consumer, for use as the error handler in subscribe.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import io.reactivex.functions.Consumer

internal class ErrorConsumer(private val onError: (Throwable) -> Unit) : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        onError(error)
    }

}
