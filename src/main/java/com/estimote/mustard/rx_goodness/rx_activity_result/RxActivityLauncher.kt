package com.estimote.mustard.rx_goodness.rx_activity_result

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.estimote.mustard.rx_goodness.rx_activity_result.injection.RxResultComponent
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/**
 * Provides a convenient way to start activities with [startActivity]
 * and obtain results with [onActivityResult] callback in a reactive-ish way.
 */
class RxActivityLauncher(private val applicationContext: Context) {

    /**
     * Launches an [Activity] described by [intent] and [options]
     * expecting the result.
     *
     * @param intent describes which [Activity] should be launched
     * @param requestCode requestCode used when launching the [Activity]
     * @param options options used when launching the [Activity]
     *
     * @return a [Single] emitting the first [ActivityResult]
     */
    fun launch(intent: Intent, requestCode: Int, options: Bundle = Bundle()): Single<ActivityResult> {
        // BehaviorSubject keeps the latest value, so a result pushed before the Single is
        // subscribed still reaches the subscriber.
        val subject = BehaviorSubject.create<ActivityResult>()

        // Replaces the shared component, so the RxResultActivity started next is injected with
        // this call's subject.
        RxResultComponent.create(this, subject)

        applicationContext.startActivity(RxResultActivity.createIntent(applicationContext, intent, requestCode, options))

        // Succeeds with the first result; singleOrError errors if the subject completes without a
        // value.
        return subject.take(1).singleOrError()
    }

    class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?) {

        /**
         * Compares the same three fields hashCode mixes, so equal results always hash equally.
         */
        override fun equals(other: Any?): Boolean {
            return when (other) {
                is ActivityResult -> requestCode == other.requestCode
                        && resultCode == other.resultCode
                        && data == other.data
                else -> false
            }
        }

        /**
         * Example: requestCode 2, resultCode -1, data null gives (62 - 1) * 31 + 0 = 1891.
         */
        override fun hashCode(): Int {
            return ((31 * requestCode) + resultCode) * 31 + (data?.hashCode() ?: 0)
        }

        override fun toString(): String {
            return "Result(requestCode=$requestCode, resultCode=$resultCode, data=$data)"
        }

    }
}
