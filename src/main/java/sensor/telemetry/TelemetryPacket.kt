/*
 * Parses a telemetry packet: an 8-byte header of timestamp and flags, then each block the flags
 * mark present, in the fixed order below, with each block reading on where the previous one
 * stopped.
 */
package sensor.telemetry

import app.sensor.flags.FlagSet
import java.nio.ByteBuffer
import java.nio.ByteOrder

class TelemetryPacket (payload: ByteBuffer) {

    // Packet header
    private val timestamp = payload.int
    private val flags = FlagSet<BlockType>(payload.int)

    /**
     * Kotlin runs initializers in textual order, so the header above is read in the buffer's
     * incoming byte order and only the blocks that follow are read little-endian.
     */
    init {
        payload.order(ByteOrder.LITTLE_ENDIAN)
    }

    // Create data block objects if the flags are set
    private val cpu = if (flags.contains((BlockType.CPU))) CpuStatus(payload) else null
    val battery = if (flags.contains((BlockType.Battery))) BatteryStatus(payload) else null
    private val communication = if (flags.contains((BlockType.Communication))) CommunicationStatus(payload) else null
    private val imu = if (flags.contains((BlockType.IMU))) ImuStatus(payload) else null
    private val storage = if (flags.contains((BlockType.Storage))) StorageStatus(payload) else null
    private val location = if (flags.contains((BlockType.Location))) LocationFix(payload) else null

    override fun toString(): String {

        val str = StringBuilder()
        str.append(">> [Timestamp] $timestamp\n")
        if (cpu != null) {
            str.append(">> [CPU] $cpu\n")
        }
        if (battery != null) {
            str.append(">> [Battery] $battery\n")
        }
        if (communication != null) {
            str.append(">> [Communication] $communication\n")
        }
        if (imu != null) {
            str.append(">> [IMU] $imu\n")
        }
        if (storage != null) {
            str.append(">> [Storage] $storage\n")
        }
        if (location != null) {
            str.append(">> [Location] $location\n")
        }

        // Drops the final newline; the timestamp line means the builder is never empty here.
        str.deleteCharAt(str.length - 1)
        return str.toString()
    }
}
