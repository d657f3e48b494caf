/*
 * Decodes a location block as four consecutive floats, read in declaration order, consuming 16
 * bytes from the buffer's current position.
 */
package sensor.telemetry

import java.nio.ByteBuffer

class LocationFix(payload: ByteBuffer) {

    private val latitude = payload.float
    private val longitude = payload.float
    private val distance = payload.float
    private val accuracy = payload.float

    override fun toString(): String {
        return "Latitude = $latitude, " +
               "Longitude = $longitude, " +
               "Distance = $distance, " +
               "Accuracy = $accuracy"
    }
}
