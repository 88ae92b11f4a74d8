package app.scan.settings

/**
 * What a scan asks of the platform scanner: how much power it may spend and which matches it
 * reports. Each kind of scan has its own subclass, so a visitor can map it to its own filters.
 */
abstract class ScanSettings2(
    val powerMode: PowerMode,
    val callbackMode: CallbackMode
) {

    enum class PowerMode { LOW_LATENCY, BALANCED, LOW_POWER }

    enum class CallbackMode { FIRST_MATCH, ALL_MATCH }

    abstract infix fun <T> accept(visitor: ScanSettingsVisitor<T>): T
}
