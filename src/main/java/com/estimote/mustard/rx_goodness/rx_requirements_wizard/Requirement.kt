/*
 * Conditions that the checks report as unmet, gathered into the list given to
 * onRequirementsMissing.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

@Suppress("unused")
enum class Requirement {
    LOCATION_PERMISSION_NOT_GRANTED,
    LOCATION_DISABLED,
    BLUETOOTH_DISABLED,
    BLUETOOTH_PERMISSIONS_NOT_GRANTED
}
