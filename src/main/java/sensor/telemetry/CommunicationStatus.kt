/*
 * Decodes a communication block as one byte, three ints and four shorts, read in declaration
 * order, consuming 21 bytes from the buffer's current position.
 */
package sensor.telemetry

import java.nio.ByteBuffer

class CommunicationStatus(payload: ByteBuffer) {

    /**
     * These properties must stay in this order, since each initializer advances the buffer
     * position and the next one reads from there.
     */
    private val rssi = payload.get()

    private val rxByteCount = payload.int
    private val txByteCount = payload.int
    private val txDroppedCount = payload.int

    private val rxPacketCount = payload.short
    private val txPacketCount = payload.short
    private val txPacketDroppedCount = payload.short

    private val txRetryCount = payload.short

    override fun toString(): String {
        return "Rssi = $rssi, " +
               "RX byte count = $rxByteCount, " +
               "TX byte count = $txByteCount, \" +\n" +
               "TX byte dropped count = $txDroppedCount, " +
               "RX packet count = $rxPacketCount, " +
               "TX packet count = $txPacketCount, \" +\n" +
               "TX Packet dropped count = $txPacketDroppedCount, " +
               "TX retry count = $txRetryCount"
    }
}
