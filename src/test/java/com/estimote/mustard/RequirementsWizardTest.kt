/*
 * Runs the requirements wizard from RequirementsWizardFactory against a Robolectric activity.
 * setUp meets every requirement: fine location permission granted, Bluetooth on and location on.
 * fulfil counts successes in fulfilled, adds each missing report to missing, and fails the test on
 * an error. When a requirement is not met, the wizard opens a result activity that starts a
 * prompt. answerPrompt builds that activity from the launched intent and hands back the user's
 * answer for the prompt.
 */
package com.estimote.mustard

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.RequirementsWizardFactory
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequirementsWizardTest {

    private lateinit var activity: Activity
    /**
     * Each missing report adds one list, so the declined test expects exactly one list holding
     * both requirements.
     */
    private val missing = mutableListOf<List<Requirement>>()
    private var fulfilled = 0

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
    }

    /**
     * The callbacks are given in this order: fulfilled, missing, error.
     */
    private fun fulfil() = RequirementsWizardFactory.createEstimoteRequirementsWizard()
        .fulfillRequirements(activity, { fulfilled++ }, { missing.add(it) }, { throw AssertionError(it) })

    /** The user answers the prompt the wizard opened (through its result activity) with resultCode. */
    @Suppress("UNCHECKED_CAST")
    private fun answerPrompt(resultCode: Int) {
        val launch = shadowOf(activity).nextStartedActivity
        // The result activity's class is taken from the launched intent, so the cast is unchecked.
        val resultActivity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // The prompt is the activity the result activity started for a result, and its intent is
        // what receiveResult matches.
        val prompt = shadowOf(resultActivity).nextStartedActivityForResult
        shadowOf(resultActivity).receiveResult(prompt.intent, resultCode, null)
    }

    @Test
    fun metRequirementsStartTheScan() {
        fulfil()
        // With everything met the wizard calls back once, with no prompt and no missing report.
        assertEquals(1, fulfilled)
        assertEquals(emptyList<List<Requirement>>(), missing)
    }

    @Test
    fun declinedPromptsAreReportedAsMissing() {
        shadowOf(activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        fulfil()
        // 0 is the value of Activity.RESULT_CANCELED, so both prompts are declined.
        answerPrompt(0)
        answerPrompt(Activity.RESULT_CANCELED)

        assertEquals(0, fulfilled)
        // One report names both requirements, the location permission first and Bluetooth second.
        assertEquals(listOf(listOf(Requirement.LOCATION_PERMISSION_NOT_GRANTED, Requirement.BLUETOOTH_DISABLED)), missing)
    }
}
