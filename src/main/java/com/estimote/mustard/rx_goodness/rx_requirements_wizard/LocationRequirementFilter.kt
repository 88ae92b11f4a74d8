/*
 * Adds the location-enabled step's outcome to the accumulated list. When the spell reports
 * fulfilled, the list passes through unchanged.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells.SpellResult
import io.reactivex.functions.Function

internal class LocationRequirementFilter(private val requirementsNotFulfilled: List<Requirement>) : Function<SpellResult, List<Requirement>> {

    override fun apply(spellResult: SpellResult): List<Requirement> {
        return if (spellResult.fulfilled) {
            requirementsNotFulfilled
        } else {
            // Builds a new list. For example, an empty list plus an unfulfilled result gives a
            // list of one entry.
            requirementsNotFulfilled + spellResult.requirement
        }
    }

}
