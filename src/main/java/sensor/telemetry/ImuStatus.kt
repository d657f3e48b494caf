/*
 * Decodes an IMU block as a flag byte followed by two back-to-back per-IMU records, 1 + 2 × 11 =
 * 23 bytes in all.
 */
package sensor.telemetry

import java.nio.ByteBuffer

class ImuStatus(payload: ByteBuffer) {

    private val calibrationComplete = payload.get()

    private val firstImu = ImuSensorInfo(payload)
    private val secondImu = ImuSensorInfo(payload)

    override fun toString(): String {
        return "Calibration complete = $calibrationComplete, " +
               "First IMU = [$firstImu], " +
               "Second IMU = [$secondImu]"
    }
}
