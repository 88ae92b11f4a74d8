/*
 * Resolves the fine-location permission requirement. It is fulfilled at once when the permission
 * is already granted. Otherwise RequestPermissionActivity is launched through RxActivityLauncher
 * with the permission and the rationale texts, and its result code decides the outcome.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.estimote.mustard.rx_goodness.rx_activity_result.RxActivityLauncher
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequestPermissionActivity
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement
import io.reactivex.Single

/**
 * Fine location permission; when missing it is requested, after a rationale if one is due.
 */
internal class LocationPermissionSpell : Spell {

    override fun fulfill(activity: Activity): Single<SpellResult> {
        if (isGranted(activity)) return Single.just(SpellResult(true, REQUIREMENT))
        // The intent carries the permission name plus the rationale title, message and button
        // label; RequestPermissionActivity performs the request itself.
        val intent = RequestPermissionActivity.createIntent(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                RATIONALE_TITLE, RATIONALE_MESSAGE, RATIONALE_BUTTON)
        return RxActivityLauncher(activity)
                .launch(intent, RequestPermissionActivity.DEFAULT_REQUEST_CODE)
                .map { SpellResult(it.resultCode == RequestPermissionActivity.RESULT_OK, REQUIREMENT) }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, so a coarse-only grant counts as not granted and
     * starts the request.
     */
    private fun isGranted(activity: Activity) =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    companion object {
        private val REQUIREMENT = Requirement.LOCATION_PERMISSION_NOT_GRANTED
        /**
         * Passed as the rationale title; the next two constants are its message and button label.
         */
        private const val RATIONALE_TITLE = "Location permission"
        private const val RATIONALE_MESSAGE = "Location permission is needed to find the doors near you."
        private const val RATIONALE_BUTTON = "OK"
    }
}
