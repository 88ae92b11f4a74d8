package com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells

import com.estimote.mustard.rx_goodness.rx_requirements_wizard.Requirement

/**
 * Whether [requirement] is met after the spell.
 */
class SpellResult(val fulfilled: Boolean, val requirement: Requirement)
