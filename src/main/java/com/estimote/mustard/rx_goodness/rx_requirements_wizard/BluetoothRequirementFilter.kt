/*
 * Adds the Bluetooth step's outcome to the list built by earlier steps. When the spell reports
 * fulfilled, the list passes through unchanged.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells.SpellResult
import io.reactivex.functions.Function

internal class BluetoothRequirementFilter(private val requirementsNotFulfilled: List<Requirement>) : Function<SpellResult, List<Requirement>> {

    override fun apply(spellResult: SpellResult): List<Requirement> {
        return if (spellResult.fulfilled) {
            requirementsNotFulfilled
        } else {
            // Builds a new list. For example, [LOCATION_PERMISSION_NOT_GRANTED] plus an
            // unfulfilled result gives a list of two entries.
            requirementsNotFulfilled + spellResult.requirement
        }
    }

}
