/*
 * Smooths RSSI values with a two-part state (estimate and velocity) whose covariances persist
 * between calls. Each instance carries the history of every value passed to it.
 */
package g.b.h.d.tracking

class KalmanRssiFilter : RssiFilter {

    private val initialRssi = -90.0
    /**
     * The huge starting covariance makes the first call return almost exactly its input. With a
     * prior of -90 and an input of -70, the result is about -70.
     */
    private val initialCovariance = 1e12

    // Parameters
    private val processNoise = 0.1
    private val measurementNoise = 5.0 * 5
    private val velocityNoise = 0.01

    // State
    private var estimate = initialRssi
    private var velocity = 0.0
    private var errorCovariance = initialCovariance
    private var velocityCovariance = initialCovariance
    private var crossCovarianceTerm = 0.0
    private var crossCovariance = 0.0
    private var lastMeasurement = 0.0
    private var lastEstimate = initialRssi

    /**
     * pastEntriesCount is the value being smoothed. prediction is the old estimate minus it, and
     * the result is it plus a share of that gap.
     */
    override fun filter(pastEntriesCount: Int, entry: Double): Double {
        var dt = 0.0

        // dt is the difference between successive entry values. It stays 0 unless the previous
        // entry was positive, and while dt is 0 the velocity and cross terms stay 0.
        if (lastMeasurement > 0.0) {
            dt = entry - lastMeasurement
        }
        lastMeasurement = entry

        // Store values from previous state
        val prevEstimatedRSSI = estimate
        val prevVelocity = velocity
        val prevErrorCovariance = errorCovariance
        val prevCrossCovariance = crossCovariance
        val prevCrossCovarianceTerm = crossCovarianceTerm
        val prevVelocityCovariance = velocityCovariance

        // Update step

        // Time Update
        // ------------------------------------------------------------------
        val velocityCovTerm = dt * prevVelocityCovariance
        val crossCovarianceTerm = prevCrossCovarianceTerm + velocityCovTerm

        // difference between the predicted state and the integer input
        val prediction = prevEstimatedRSSI + prevVelocity * dt - pastEntriesCount
        val predictionError = prevErrorCovariance +
                (prevCrossCovariance + crossCovarianceTerm) * dt
        val innovationCovariance = predictionError +
                measurementNoise +
                dt * processNoise

        // Measurement Update
        // ------------------------------------------------------------------
        val velocityResidual = crossCovarianceTerm * prediction / innovationCovariance
        velocity = prevVelocity - velocityResidual

        // With dt 0, errorCovariance runs 25, 12.5, 8.33 and so on (25/n). The old estimate then
        // gets weight n/(n+1), so the output is the running mean of the inputs: -70 then -60 gives
        // -65.
        val estimateCorrection = prediction * measurementNoise / innovationCovariance
        estimate = pastEntriesCount + estimateCorrection

        velocityCovariance = prevVelocityCovariance +
                velocityNoise * dt -
                crossCovarianceTerm * (velocityCovTerm + prevCrossCovariance) /
                innovationCovariance

        // this. is needed because the local val crossCovarianceTerm shadows the field.
        this.crossCovarianceTerm = crossCovarianceTerm * measurementNoise / innovationCovariance
        crossCovariance = this.crossCovarianceTerm

        val errorCorrection = measurementNoise * measurementNoise / innovationCovariance
        errorCovariance = measurementNoise - errorCorrection

        // Store for next cycle
        lastEstimate = estimate

        return estimate
    }
}
