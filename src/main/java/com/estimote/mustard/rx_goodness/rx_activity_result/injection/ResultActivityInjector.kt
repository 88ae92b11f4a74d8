/*
 * Dagger component that sets RxResultActivity's injected subject from the SubjectHolder module.
 */
package com.estimote.mustard.rx_goodness.rx_activity_result.injection

import com.estimote.mustard.rx_goodness.rx_activity_result.RxResultActivity
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = arrayOf(SubjectHolder::class))
internal interface ResultActivityInjector {

    fun inject(rxResultActivity: RxResultActivity)
}
