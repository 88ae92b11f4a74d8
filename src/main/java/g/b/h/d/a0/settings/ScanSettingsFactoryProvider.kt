/*
 * Picks the two functions a ScanSettingsMapper needs and returns that mapper as the visitor that
 * turns scan settings into Android ScanSettings. One function sets scan mode and report delay from
 * the power mode, and the other may set a callback type from the callback mode. The choice depends
 * on three constructor values. SamsungPowerModeTransformer is used only when samsungWorkaround is
 * true and manufacturerId matches the literal in isSamsung. CallbackModeTransformer23 is used only
 * when sdkVersion is at least 23. The transformers are stateless objects, so one provider can
 * build any number of mappers.
 */
package g.b.h.d.a0.settings

import android.annotation.TargetApi
import android.bluetooth.le.ScanSettings
import android.os.Build
import app.scan.settings.ScanSettings2
import app.scan.settings.ScanSettingsVisitor

class ScanSettingsFactoryProvider(
    private val sdkVersion: Int,
    private val manufacturerId: String,
    private val samsungWorkaround: Boolean
) {

    companion object {
        /**
         * The API level at which CallbackModeTransformer23 replaces the pass-through callback
         * function.
         */
        private const val SDK_M = 23
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun defaultPowerModeTransformer(): (ScanSettings.Builder,
                                                ScanSettings2.PowerMode) -> ScanSettings.Builder =
            DefaultPowerModeTransformer

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun samsungPowerModeTransformer(): (ScanSettings.Builder,
                                                ScanSettings2.PowerMode) -> ScanSettings.Builder =
            SamsungPowerModeTransformer

    /**
     * Reached only when samsungWorkaround is true. Any other manufacturer still falls back to the
     * default power function.
     */
    private fun powerModeTransformer(): (ScanSettings.Builder,
                                         ScanSettings2.PowerMode) -> ScanSettings.Builder =
            if (manufacturerId.isSamsung()) {
                samsungPowerModeTransformer()
            } else {
                defaultPowerModeTransformer()
            }

    @TargetApi(Build.VERSION_CODES.M)
    private fun callbackModeTransformer23(): (ScanSettings.Builder,
                                      ScanSettings2.CallbackMode) -> ScanSettings.Builder =
        CallbackModeTransformer23

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun defaultCallbackModeTransformer(): (ScanSettings.Builder,
                                                   ScanSettings2.CallbackMode) -> ScanSettings.Builder =
            DefaultCallbackModeTransformer

    /**
     * The comparison ignores case, so any capitalisation of the literal selects the
     * manufacturer-specific power function.
     */
    private fun String?.isSamsung() = equals("samsung", ignoreCase = true)

    /**
     * Example: sdkVersion 22 with the flag on and another manufacturer gives
     * DefaultPowerModeTransformer plus DefaultCallbackModeTransformer. sdkVersion 26 with the flag
     * off gives DefaultPowerModeTransformer plus CallbackModeTransformer23.
     */
    fun createScanSettingsFactory(): ScanSettingsVisitor<ScanSettings> {
        val powerModeFactory = if (samsungWorkaround) {
                powerModeTransformer()
            } else {
                defaultPowerModeTransformer()
            }
        val callbackModeFactory = if (sdkVersion >= SDK_M) {
                callbackModeTransformer23()
            } else {
            defaultCallbackModeTransformer()
            }
        return ScanSettingsMapper(powerModeFactory, callbackModeFactory)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private object DefaultPowerModeTransformer : (ScanSettings.Builder,
                                                  ScanSettings2.PowerMode
    ) -> ScanSettings.Builder {

        /**
         * Each mode sets a report delay of 0, so results arrive one at a time rather than batched.
         * Each mode maps directly to the Android scan mode of the same name.
         */
        override fun invoke(builder: ScanSettings.Builder,
                            powerMode: ScanSettings2.PowerMode): ScanSettings.Builder =
                when (powerMode) {
                    ScanSettings2.PowerMode.LOW_LATENCY ->
                        builder.setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    ScanSettings2.PowerMode.BALANCED ->
                        builder.setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    ScanSettings2.PowerMode.LOW_POWER ->
                        builder.setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private object SamsungPowerModeTransformer : (ScanSettings.Builder,
                                                  ScanSettings2.PowerMode
    ) -> ScanSettings.Builder {

        /**
         * Differs from the default only for BALANCED and LOW_POWER, which get a report delay of 1
         * millisecond. Any nonzero delay switches Android to batched delivery through
         * onBatchScanResults, while LOW_LATENCY stays at 0.
         */
        override fun invoke(builder: ScanSettings.Builder,
                            powerMode: ScanSettings2.PowerMode): ScanSettings.Builder =
                when (powerMode) {
                    ScanSettings2.PowerMode.LOW_LATENCY ->
                        builder.setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    ScanSettings2.PowerMode.BALANCED ->
                        builder.setReportDelay(1).setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    ScanSettings2.PowerMode.LOW_POWER ->
                        builder.setReportDelay(1).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private object DefaultCallbackModeTransformer : (ScanSettings.Builder,
                                                     ScanSettings2.CallbackMode
    ) -> ScanSettings.Builder {
        /**
         * Returns the builder unchanged for every callback mode, leaving Android's default
         * callback type in place.
         */
        override fun invoke(builder: ScanSettings.Builder,
                            callbackMode: ScanSettings2.CallbackMode): ScanSettings.Builder =
                builder
    }

    @TargetApi(Build.VERSION_CODES.M)
    private object CallbackModeTransformer23 : (ScanSettings.Builder,
                                                ScanSettings2.CallbackMode
    ) -> ScanSettings.Builder {
        /**
         * setCallbackType exists only from API 23, which is why createScanSettingsFactory selects
         * this object only when sdkVersion is at least 23. FIRST_MATCH reports a device when it is
         * first found, and ALL_MATCH keeps the default.
         */
        override fun invoke(builder: ScanSettings.Builder,
                            callbackMode: ScanSettings2.CallbackMode): ScanSettings.Builder =
                when (callbackMode) {
                    ScanSettings2.CallbackMode.FIRST_MATCH ->
                        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                    ScanSettings2.CallbackMode.ALL_MATCH ->
                        builder
                }
    }
}
