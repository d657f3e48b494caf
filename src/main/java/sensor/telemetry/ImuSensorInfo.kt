/*
 * Decodes one IMU's record as an int, a short, a byte and a float, in declaration order, consuming
 * 11 bytes of the buffer.
 */
package sensor.telemetry

import java.nio.ByteBuffer

class ImuSensorInfo(payload: ByteBuffer) {

    private val sensorIds = payload.int
    private val frameCount = payload.short
    private val calibrationLevel = payload.get()
    private val accuracy = payload.float

    override fun toString(): String {
        return "Sensor IDs = $sensorIds, " +
               "Frame count = $frameCount, " +
               "Calibration level = $calibrationLevel, " +
               "Accuracy = $accuracy"
    }
}
