/*
 * Describes a zone as several identifiers sharing one threshold formula and one set of callbacks,
 * with each identifier monitored separately.
 */
package app.proximity.zones

interface ZoneDefinition<IDENTIFIER_TYPE> {
    val identifiers: List<IDENTIFIER_TYPE>
    val onEnterAction: (IDENTIFIER_TYPE) -> Unit
    val onExitAction: (IDENTIFIER_TYPE) -> Unit
    val onErrorAction: (Throwable) -> Unit
    val thresholdFormula: ThresholdFormula
}
