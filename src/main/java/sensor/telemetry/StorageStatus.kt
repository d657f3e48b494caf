/*
 * Decodes a storage block as two ints, total then free, consuming 8 bytes.
 */
package sensor.telemetry

import java.nio.ByteBuffer

class StorageStatus(payload: ByteBuffer) {

    private val total = payload.int
    private val free = payload.int

    override fun toString(): String {
        return "Total = $total, " +
               "Free = $free"
    }
}
