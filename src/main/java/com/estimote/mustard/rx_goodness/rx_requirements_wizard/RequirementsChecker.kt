/*
 * Contract for checking, and trying to fulfil, requirements for an activity, then reporting
 * success, the unmet requirements, or an error through callbacks.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import android.app.Activity

interface RequirementsChecker {

    fun fulfillRequirements(activity: Activity,
                          onRequirementsFulfilled: () -> Unit,
                          onRequirementsMissing: (List<Requirement>) -> Unit,
                          onError: (Throwable) -> Unit)

}
