/*
 * Seeds the requirement list from the first spell: empty when it reports fulfilled, otherwise a
 * one-element list holding its requirement.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells.SpellResult
import io.reactivex.functions.Function

internal object RequirementToListMapper : Function<SpellResult, List<Requirement>> {
    override fun apply(spellResult: SpellResult): List<Requirement> {
        return if (spellResult.fulfilled) {
            listOf()
        } else {
            listOf(spellResult.requirement)
        }
    }
}
