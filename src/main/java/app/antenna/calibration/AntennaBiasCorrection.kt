/*
 * Wraps a single integer correction in an immutable value type with structural equality.
 */
package app.antenna.calibration

data class AntennaBiasCorrection(val correction: Int)
