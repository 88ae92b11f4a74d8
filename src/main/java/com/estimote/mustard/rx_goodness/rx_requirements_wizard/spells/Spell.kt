package com.estimote.mustard.rx_goodness.rx_requirements_wizard.spells

import android.app.Activity
import io.reactivex.Single

/**
 * Checks one requirement and, when it is unmet, asks the user to meet it.
 */
interface Spell {
    fun fulfill(activity: Activity): Single<SpellResult>
}
