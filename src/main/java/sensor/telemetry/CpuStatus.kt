/*
 * Decodes a CPU block as two ints and a short, read in declaration order, consuming 10 bytes.
 */
package sensor.telemetry

import java.nio.ByteBuffer

class CpuStatus(payload: ByteBuffer) {

    private val runtimeSeconds = payload.int
    private val runLoopCount = payload.int
    private val freeRam = payload.short

    override fun toString(): String {
        return "Runtime seconds = $runtimeSeconds, " +
               "Run loop count = $runLoopCount, " +
               "Free ram = $freeRam"
    }
}
