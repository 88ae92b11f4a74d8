/*
 * Supplies the pair of distances that bound a zone, one for exiting and one for entering.
 */
package app.proximity.zones

interface ThresholdFormula {

    val exitThreshold: Double
    val enterThreshold: Double
}
