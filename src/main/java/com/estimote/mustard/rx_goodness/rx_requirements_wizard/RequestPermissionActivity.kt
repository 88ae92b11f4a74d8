/*
 * Requests one runtime permission named in the intent and finishes with this class's RESULT_OK if
 * it is granted, or RESULT_CANCELED if it is denied. A caller that started this activity for a
 * result learns the outcome that way. When the platform says a rationale should be shown, a dialog
 * with the title, message and button text from the extras appears first. Pressing its button and
 * cancelling it both lead to the permission request. createIntent must have supplied the
 * permission, because its getter asserts non-null.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Bundle
import androidx.appcompat.R
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

@TargetApi(Build.VERSION_CODES.M)
internal class RequestPermissionActivity : Activity(), ActivityCompat.OnRequestPermissionsResultCallback {

    companion object {

        /**
         * RESULT_OK here is 1, unlike Activity.RESULT_OK (-1), so callers must compare against
         * these constants. RESULT_CANCELED equals the platform's 0, so finishing without setResult
         * also reads as denied.
         */
        internal val RESULT_OK = 1
        internal val RESULT_CANCELED = 0

        internal val DEFAULT_REQUEST_CODE = 666
        /**
         * Passed to requestPermissions, but onRequestPermissionsResult never checks it; it matches
         * on the permission name instead.
         */
        private val PERMISSION_REQUEST_CODE = 1001
        private val PERMISSION_KEY = "PERMISSION_TO_REQUEST"
        private val RATIONALE_TITLE_KEY = "rationale_title"
        private val RATIONALE_MESSAGE_KEY = "rationale_message"
        private val RATIONALE_POSITIVE_BUTTON_KEY = "rationale_positive_button"

        private val requestCode: Int
            get() = PERMISSION_REQUEST_CODE

        /**
         * The !! throws NullPointerException if the intent lacks the permission extra.
         */
        private val Intent.permissionExtra
            get() = getStringExtra(PERMISSION_KEY)!!

        /**
         * May be null if the extra is missing; the dialog builder then receives null text.
         */
        private val Intent.rationaleMessageExtra
            get() = getStringExtra(RATIONALE_MESSAGE_KEY)

        private val Intent.rationalePositiveButtonExtra
            get() = getStringExtra(RATIONALE_POSITIVE_BUTTON_KEY)

        private val Intent.rationaleTitleExtra
            get() = getStringExtra(RATIONALE_TITLE_KEY)

        internal fun createIntent(context: Context,
                                  permissionToRequest: String,
                                  rationaleTitleText: String,
                                  rationaleMessageText: String,
                                  rationalePositiveButtonText: String): Intent {

            return Intent(context, RequestPermissionActivity::class.java)
                    .putExtra(PERMISSION_KEY, permissionToRequest)
                    .putExtra(RATIONALE_TITLE_KEY, rationaleTitleText)
                    .putExtra(RATIONALE_MESSAGE_KEY, rationaleMessageText)
                    .putExtra(RATIONALE_POSITIVE_BUTTON_KEY, rationalePositiveButtonText)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // True when the user has denied this permission before without choosing not to be asked
        // again, so an explanation is shown first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, intent.permissionExtra)) {
            showRationaleDialog(this,
                    DialogInterface.OnClickListener { di, i ->
                        ActivityCompat.requestPermissions(this, arrayOf(intent.permissionExtra), requestCode)
                    },
                    DialogInterface.OnCancelListener { di ->
                        ActivityCompat.requestPermissions(this, arrayOf(intent.permissionExtra), requestCode)
                    })
                    .show()
        } else {
            // No rationale is needed, so the request goes out at once, without a dialog.
            ActivityCompat.requestPermissions(this, arrayOf(intent.permissionExtra), requestCode)
        }
    }

    /**
     * Matches by permission name. A callback that does not include it leaves the activity open.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (permissions.contains(intent.permissionExtra)) {
            // Reads only the first grant result, since just one permission is requested. An empty
            // array would make first() throw NoSuchElementException.
            val granted = grantResults.first() == PERMISSION_GRANTED

            if (granted) {
                finishGranted()
            } else {
                finishDenied()
            }
        }
    }

    private fun finishGranted() {
        setResult(Companion.RESULT_OK)
        finish()
    }

    private fun finishDenied() {
        setResult(Companion.RESULT_CANCELED)
        finish()
    }

    private fun showRationaleDialog(activity: Activity, listener: DialogInterface.OnClickListener, onCancelListener: DialogInterface.OnCancelListener): AlertDialog.Builder {
        // Uses the AppCompat light alert dialog theme from androidx.appcompat.R.
        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)

        builder.setTitle(intent.rationaleTitleExtra)
        builder.setMessage(intent.rationaleMessageExtra)
        builder.setPositiveButton(intent.rationalePositiveButtonExtra, listener)
        builder.setOnCancelListener(onCancelListener)
        // Cancelable, so back or an outside tap triggers the cancel listener, which still requests
        // the permission.
        builder.setCancelable(true)

        return builder
    }

}
