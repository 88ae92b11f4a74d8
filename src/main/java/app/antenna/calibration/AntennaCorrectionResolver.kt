/*
 * Turns a manufacturer and model pair into an AntennaBiasCorrection. The manufacturer picks a
 * per-brand lookup, that lookup picks an offset by model, and an unmatched name at either step
 * gives 0.
 */
package app.antenna.calibration

// Per-device RSSI offsets, keyed by manufacturer and then by model name.
class AntennaCorrectionResolver {

    /**
     * This never throws for unknown input, so ("Google", "Pixel") gives correction 5 and an
     * unlisted brand gives 0.
     */
    fun resolveCorrection(manufacturer: String, deviceModel: String): AntennaBiasCorrection =
        AntennaBiasCorrection(correctionForManufacturer(manufacturer, deviceModel))

    private fun correctionForManufacturer(manufacturer: String, deviceModel: String): Int {
        // Only the manufacturer is lowercased, so "SAMSUNG" and "Samsung" both match, while model
        // names in the lookups must match exactly, including case and spacing.
        val normalizedManufacturer = manufacturer.lowercase()
        return when (normalizedManufacturer) {
            "samsung" -> samsungModelCorrection(deviceModel)
            "google" -> googleModelCorrection(deviceModel)
            "huawei" -> huaweiModelCorrection(deviceModel)
            "motorola" -> motorolaModelCorrection(deviceModel)
            "sony" -> sonyModelCorrection(deviceModel)
            "oneplus" -> oneplusModelCorrection(deviceModel)
            else -> 0
        }
    }

    private fun samsungModelCorrection(model: String): Int =
        when (model) {
            "SM-G920F", "SM-G950F" -> -2
            else -> 0
        }

    /**
     * Model matching is exact, so "pixel" or "Pixel " falls through to 0.
     */
    private fun googleModelCorrection(model: String): Int =
        when (model) {
            "Pixel" -> 5
            "Pixel XL" -> 2
            else -> 0
        }

    private fun huaweiModelCorrection(model: String): Int =
        when (model) {
            "Nexus 6P" -> 0
            else -> 0
        }

    private fun motorolaModelCorrection(model: String): Int =
        when (model) {
            "Nexus 6" -> -6
            else -> 0
        }

    private fun sonyModelCorrection(model: String): Int =
        when (model) {
            "F8331" -> 6
            else -> 0
        }

    private fun oneplusModelCorrection(model: String): Int =
        when (model) {
            "A0001", "One" -> 2
            else -> 0
        }
}
