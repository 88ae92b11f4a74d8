/*
 * Builds the scanning requirements checker by handing DefaultRequirementsChecker three spells in
 * this order: location permission, Bluetooth enabled, location enabled. Each call returns a new
 * checker.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells.BluetoothEnabledSpell
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells.LocationEnabledSpell
import com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells.LocationPermissionSpell

/**
 * The wizard for scanning: location permission, Bluetooth on, location on.
 */
object RequirementsWizardFactory {
    @JvmStatic
    fun createEstimoteRequirementsWizard(): RequirementsChecker =
            DefaultRequirementsChecker(LocationPermissionSpell(), BluetoothEnabledSpell(), LocationEnabledSpell())
}
