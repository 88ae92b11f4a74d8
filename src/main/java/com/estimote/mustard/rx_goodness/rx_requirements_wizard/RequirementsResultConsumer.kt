/*
 * Routes the final requirement list. A non-empty list goes to onRequirementsMissing and an empty
 * one triggers onRequirementsFulfilled. Note that the constructor takes the missing callback
 * first.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import io.reactivex.functions.Consumer

internal class RequirementsResultConsumer internal constructor(private val onRequirementsMissing: (List<Requirement>) -> Unit, private val onRequirementsFulfilled: () -> Unit) : Consumer<List<Requirement>> {

    override fun accept(requirements: List<Requirement>) {
        if (requirements.isNotEmpty()) {
            onRequirementsMissing(requirements)
        } else {
            onRequirementsFulfilled()
        }

    }

}
