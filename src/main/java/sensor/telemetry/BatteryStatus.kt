/*
 * Decodes a battery block as three floats and then one byte, read in declaration order from the
 * buffer's current position, consuming 13 bytes.
 */
package sensor.telemetry

import java.nio.ByteBuffer

class BatteryStatus(payload: ByteBuffer) {

    private val voltage = payload.float
    val charge = payload.float
    private val chargeRate = payload.float

    private val powerStatus = payload.get()

    override fun toString(): String {
        return "Battery voltage = $voltage, " +
               "Battery charge = $charge, " +
               "Battery charge rate = $chargeRate, " +
               "Power status = $powerStatus"
    }
}
