/*
 * Resolves the Bluetooth requirement to a SpellResult in one of three ways. It is unfulfilled at
 * once when no adapter is found and fulfilled at once when the adapter is on. Otherwise the result
 * comes from the system enable request that RxActivityLauncher launches.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import com.estimote.mustard.rx_goodness.rx_activity_result.RxActivityLauncher
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement
import io.reactivex.Single

/**
 * Bluetooth switched on; when off, the user is asked to switch it on.
 */
internal class BluetoothEnabledSpell : Spell {

    override fun fulfill(activity: Activity): Single<SpellResult> {
        // A missing Bluetooth service or adapter yields an unfulfilled result without asking the
        // user anything.
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
                ?: return Single.just(SpellResult(false, REQUIREMENT))
        if (adapter.isEnabled) return Single.just(SpellResult(true, REQUIREMENT))
        // The outcome rests on the request's result code alone, so only RESULT_OK counts as
        // fulfilled; the adapter is not read again.
        return RxActivityLauncher(activity)
                .launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE)
                .map { SpellResult(it.resultCode == Activity.RESULT_OK, REQUIREMENT) }
    }

    companion object {
        private val REQUIREMENT = Requirement.BLUETOOTH_DISABLED
        /**
         * Differs from the 668 that LocationEnabledSpell uses.
         */
        private const val REQUEST_CODE = 667
    }
}
