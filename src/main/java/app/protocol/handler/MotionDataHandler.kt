/*
 * Decodes a motion payload into a sensor frame. A timestamp and a field mask are read first. Each
 * field the mask flags is then read or skipped in a fixed order, moving the shared payload
 * position forward. A frame is reported only when orientation, gravity, linear and gyro vectors
 * were all present.
 */
package app.protocol.handler

import app.protocol.MessageHandler
import app.protocol.packet.Packet
import app.sensor.channel.SensorChannel
import app.sensor.flags.FlagSet
import fusion.Quaternion
import fusion.SensorFrame
import fusion.Vector3
import java.nio.ByteOrder

internal class MotionDataHandler : MessageHandler {
    override fun handle(channel: SensorChannel, packet: Packet) {
        // These two ints are read before the byte order changes below, so they use the buffer's
        // current order, which is big endian for a buffer built by Packet.parse.
        val timestamp = packet.payload.int
        // The second int is the mask of the fields present in this payload.
        val fields = FlagSet<MotionField>(packet.payload.int)

        // Every field value after the two header ints is little endian.
        packet.payload.order(ByteOrder.LITTLE_ENDIAN)

        var orientation: Quaternion? = null
        if (fields.contains(MotionField.Orientation)) {
            orientation = Quaternion(
                packet.payload.float,
                packet.payload.float,
                packet.payload.float,
                packet.payload.float,
            )
        }

        var gravityAccel: Vector3? = null
        if (fields.contains(MotionField.GravityAccel)) {
            gravityAccel = Vector3(
                packet.payload.float,
                packet.payload.float,
                packet.payload.float,
            )
        }

        var linearAccel: Vector3? = null
        if (fields.contains(MotionField.LinearAccel)) {
            linearAccel = Vector3(
                packet.payload.float,
                packet.payload.float,
                packet.payload.float,
            )
        }

        // Raw accelerometer values are not used, so their three floats (12 bytes) are skipped to
        // keep later fields aligned.
        if (fields.contains(MotionField.IMUAccel)) {
            packet.payload.position(packet.payload.position() + 12)
        }

        var gyroAccel: Vector3? = null
        if (fields.contains(MotionField.IMUGyro)) {
            gyroAccel = Vector3(
                packet.payload.float,
                packet.payload.float,
                packet.payload.float,
            )
        }

        // Skipping unused fields keeps the position right for any data read after them.
        if (fields.contains(MotionField.IMUMag)) {
            packet.payload.position(packet.payload.position() + 12)
        }

        if (fields.contains(MotionField.Environment)) {
            packet.payload.position(packet.payload.position() + 12)
        }

        // The heading is a single float, so only 4 bytes are skipped.
        if (fields.contains(MotionField.MagHeading)) {
            packet.payload.position(packet.payload.position() + 4)
        }

        // A packet without any one of the four vectors is dropped without notifying the listener.
        if (orientation != null && gravityAccel != null && linearAccel != null && gyroAccel != null) {
            // The device timestamp is shifted by the channel's time offset.
            val frame = SensorFrame(
                channel.timeOffset + timestamp,
                0,
                orientation,
                gravityAccel,
                gyroAccel,
                linearAccel
            )

            channel.listener?.didReceiveMotionData(channel, frame)
        }

    }

}
