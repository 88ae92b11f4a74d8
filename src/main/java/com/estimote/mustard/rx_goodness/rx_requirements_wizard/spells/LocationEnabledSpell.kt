/*
 * Resolves the location-services requirement. It is fulfilled at once when location is already on.
 * Otherwise the system location settings screen is launched through RxActivityLauncher, and the
 * state is read again when that screen closes.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.estimote.mustard.rx_goodness.rx_activity_result.RxActivityLauncher
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement
import io.reactivex.Single

/**
 * Location services switched on; when off, the location settings are opened and checked again on
 * return.
 */
internal class LocationEnabledSpell : Spell {

    override fun fulfill(activity: Activity): Single<SpellResult> {
        if (isEnabled(activity)) return Single.just(SpellResult(true, REQUIREMENT))
        // The settings screen's result code is ignored; only the state re-read after it closes
        // decides the result, so whatever the user changed there counts.
        return RxActivityLauncher(activity)
                .launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE)
                .map { SpellResult(isEnabled(activity), REQUIREMENT) }
    }

    private fun isEnabled(activity: Activity): Boolean {
        // A missing LocationManager counts as disabled; LocationManagerCompat chooses the right
        // check for the device's API level.
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager)
    }

    companion object {
        private val REQUIREMENT = Requirement.LOCATION_DISABLED
        /**
         * Differs from the 667 that BluetoothEnabledSpell uses.
         */
        private const val REQUEST_CODE = 668
    }
}
