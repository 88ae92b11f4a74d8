/*
 * Runs three spells in a fixed order: location permission, then Bluetooth enabled, then location
 * enabled. It collects each requirement reported as unfulfilled into a single list. Each step is
 * chained with flatMap, so a spell starts only after the previous Single succeeds. An error from
 * any spell skips the remaining steps and goes to onError. The final list goes to
 * RequirementsResultConsumer, which picks either the missing or the fulfilled callback.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import android.app.Activity
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells.Spell
import io.reactivex.Single
import io.reactivex.disposables.Disposable

internal class DefaultRequirementsChecker(private val fulfillLocationRequirementsSpell: Spell,
                                          private val fulfillBluetoothEnabledRequirementSpell: Spell,
                                          private val fulfillLocationEnabledRequirementSpell: Spell) : RequirementsChecker {

    override fun fulfillRequirements(activity: Activity,
                                   onRequirementsFulfilled: () -> Unit,
                                   onRequirementsMissing: (List<Requirement>) -> Unit,
                                   onError: (Throwable) -> Unit) {

        // The Disposable returned by subscribe is not handed back to the caller, so the chain
        // cannot be disposed from outside this method.
        checkAndFulfillLocationPermissions(activity)
                .let { checkAndFulfillBluetoothEnabled(it, activity) }
                .let { checkAndFulfillLocationEnabled(it, activity) }
                .let { subscribe(it, onRequirementsFulfilled, onRequirementsMissing, onError) }
    }

    /**
     * Starts the list: empty when permission is fulfilled, otherwise one entry.
     */
    private fun checkAndFulfillLocationPermissions(activity: Activity): Single<List<Requirement>> {
        return fulfillLocationRequirementsSpell.fulfill(activity)
                .map(RequirementToListMapper)
    }

    /**
     * The Bluetooth spell is not started until the permission step emits. Its filter appends to
     * the list received so far.
     */
    private fun checkAndFulfillBluetoothEnabled(requirements: Single<List<Requirement>>, activity: Activity): Single<List<Requirement>> {
        return requirements.flatMap { requirementsNotFulfilled ->
            fulfillBluetoothEnabledRequirementSpell.fulfill(activity)
                    .map(BluetoothRequirementFilter(requirementsNotFulfilled))
        }
    }

    /**
     * Last step; its filter gives the complete list that gets subscribed.
     */
    private fun checkAndFulfillLocationEnabled(requirements: Single<List<Requirement>>, activity: Activity): Single<List<Requirement>> {
        return requirements.flatMap { requirementsNotFulfilled ->
            fulfillLocationEnabledRequirementSpell.fulfill(activity)
                    .map(LocationRequirementFilter(requirementsNotFulfilled))
        }
    }

    /**
     * The Single emits exactly one list or one error, so exactly one of the three callbacks runs.
     */
    private fun subscribe(rxRequirements: Single<List<Requirement>>, onRequirementsFulfilled: () -> Unit, onRequirementsMissing: (List<Requirement>) -> Unit, onError: (Throwable) -> Unit): Disposable {
        return rxRequirements
                .subscribe(
                        RequirementsResultConsumer(onRequirementsMissing, onRequirementsFulfilled),
                        ErrorConsumer(onError))
    }

}
