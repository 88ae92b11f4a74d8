/*
 * Acts as a trampoline that unpacks the target intent, request code and options put in by
 * createIntent, starts the target for a result, and pushes that result into the subject created by
 * RxActivityLauncher.launch. The subject arrives through RxResultComponent.inject, so
 * RxResultComponent.create must run before onCreate. The Single returned by launch then emits the
 * first result this activity sends.
 */
package com.estimote.mustard.rx_goodness.rx_activity_result

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.estimote.mustard.rx_goodness.rx_activity_result.RxActivityLauncher.ActivityResult
import com.estimote.mustard.rx_goodness.rx_activity_result.injection.RxResultComponent
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject

/**
 * [Activity] used to obtain activity results.
 */
internal class RxResultActivity : Activity() {

    @Inject
    lateinit var subject: BehaviorSubject<ActivityResult>

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        RxResultComponent.inject(this)

        val srcIntent = getWrappedIntent(intent)
        val requestCode = getWrappedRequestCode(intent)
        val options = getWrappedOptions(intent)

        // When the activity is recreated from saved state, the target has already been started, so
        // starting it again would launch it a second time.
        if (savedInstanceState == null) {
            startActivityForResult(srcIntent, requestCode, options)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // launch keeps only the first item (take(1)), so any later emission into this subject goes
        // nowhere.
        subject.onNext(ActivityResult(requestCode, resultCode, data))

        // Finishes right after forwarding, so this activity lasts only as long as one request.
        finish()
    }

    companion object {

        private val REQUEST_CODE_KEY = "SRC_REQUEST_CODE"
        private val INTENT_KEY = "SRC_INTENT"
        private val OPTIONS_KEY = "SRC_OPTIONS"

        internal fun createIntent(context: Context, srcIntent: Intent, requestCode: Int, options: Bundle): Intent {
            return Intent(context, RxResultActivity::class.java)
                    .putExtra(REQUEST_CODE_KEY, requestCode)
                    .putExtra(INTENT_KEY, srcIntent)
                    .putExtra(OPTIONS_KEY, options)
        }

        internal fun getWrappedOptions(wrappedIntent: Intent): Bundle? {
            return wrappedIntent.getBundleExtra(OPTIONS_KEY)
        }

        internal fun getWrappedRequestCode(wrappedIntent: Intent): Int {
            // Returns -1 when the extra is absent. A negative request code passed to
            // startActivityForResult means no result is delivered.
            return wrappedIntent.getIntExtra(REQUEST_CODE_KEY, -1)
        }

        internal fun getWrappedIntent(wrappedIntent: Intent): Intent? {
            return wrappedIntent.getParcelableExtra<Intent>(INTENT_KEY)
        }
    }
}
