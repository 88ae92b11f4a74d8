/*
 * Keeps the most recently created injector in a static slot, so that RxResultActivity, which the
 * system creates, can reach the subject built in RxActivityLauncher.launch. Every create call
 * replaces the previous one, so an activity injected later receives the newest subject.
 */
package com.estimote.mustard.rx_goodness.rx_activity_result.injection

import com.estimote.mustard.rx_goodness.rx_activity_result.RxActivityLauncher
import com.estimote.mustard.rx_goodness.rx_activity_result.RxResultActivity
import io.reactivex.subjects.BehaviorSubject

internal class RxResultComponent private constructor(rxActivityResult: RxActivityLauncher,
                                                   subject: BehaviorSubject<RxActivityLauncher.ActivityResult>) {

    private val injector: ResultActivityInjector

    init {
        injector = DaggerResultActivityInjector.builder()
                .subjectHolder(SubjectHolder(rxActivityResult, subject))
                .build()
    }

    companion object ComponentFactory {

        private var instance: RxResultComponent? = null

        /**
         * Throws IllegalStateException if inject runs before any create call in this process.
         */
        private val component: RxResultComponent
            get() = instance ?: throw IllegalStateException("Dagger needs to be initialized first!")

        fun create(rxActivityResult: RxActivityLauncher,
                   subject: BehaviorSubject<RxActivityLauncher.ActivityResult>): RxResultComponent {

            val component = RxResultComponent(rxActivityResult, subject)

            // Overwrites any earlier instance. If two launches overlap, both activities get the
            // second launch's subject.
            instance = component

            return component
        }

        fun inject(activity: RxResultActivity) {
            component
                    .injector
                    .inject(activity)
        }

    }

}
