package com.estimote.proximity_sdk.api

/**
 * A zone around every device carrying [tag]; built by [d_2].
 */
class ProximityZone(
    val tag: String,
    val desiredMeanTriggerDistance: Double,
    val onEnterAction: (List<e_2>) -> Unit,
    val onExitAction: (List<e_2>) -> Unit,
    val onContextChangeAction: (Set<e_2>) -> Unit
)
