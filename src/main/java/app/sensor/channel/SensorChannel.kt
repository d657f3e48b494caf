/*
 * Base for a command channel bound to one sensor connection. start sets the active flag and
 * records timeOffset, the gap between the wall clock and sensorTimestamp() for the same moment;
 * stop clears the flag. startStreaming builds a RunMotionFlex packet requesting six motion streams
 * and sends it through the subclass-supplied commandSender, while stopping is left to subclasses.
 * isStreaming changes only in the write callback, so it reflects the outcome the sender reports.
 */
package app.sensor.channel

import app.protocol.MessageType
import app.protocol.handler.MotionField
import app.protocol.packet.MessageWriter
import app.protocol.packet.Packet
import app.sensor.SensorConnection
import java.nio.ByteOrder
import java.util.Calendar

abstract class SensorChannel
(
    val sensor:SensorConnection
)
{
    var timeOffset:Long = 0
        private set

    var active = false
        private set

    var isStreaming:Boolean = false
        protected set



    var listener:ChannelListener? = null

    protected abstract val commandSender:MessageWriter

    abstract fun stopStreaming()

    open fun start()
    {
        active = true

        timeOffset = System.currentTimeMillis() - Calendar.getInstance().sensorTimestamp()
    }

    open fun stop()
    {
        active = false
    }

    fun startStreaming()
    {
        if (isStreaming)
            throw IllegalStateException(">> [BMSSensorChannel] Data is already streaming")

        val packet = Packet(MessageType.RunMotionFlex, 30)
        packet.payload.order(ByteOrder.BIG_ENDIAN)

        val now = Calendar.getInstance()

        packet.payload.putInt(now.sensorTimestamp())  //timestamp
            .putInt(1)

        // Each stream entry is three bytes: field id, then two setting bytes (100 and 0, or 10 and
        // -128 for Environment); single bytes are unaffected by the byte-order switch.
        packet.payload.order(ByteOrder.LITTLE_ENDIAN)
            .put(MotionField.Orientation.value) //orientation stream
            .put(100.toByte()) //orientation stream
            .put(0.toByte())

            .put(MotionField.GravityAccel.value) //gravity accel stream
            .put(100.toByte()) //gravity accel stream
            .put(0.toByte())

            .put(MotionField.LinearAccel.value) //linear accel stream
            .put(100.toByte()) //linear accel stream
            .put(0.toByte())

            .put(MotionField.IMUGyro.value) //IMU gyro stream
            .put(100.toByte()) //IMU gyro stream
            .put(0.toByte())

            .put(MotionField.MagHeading.value) //Mag heading stream
            .put(100.toByte()) //Mag heading stream
            .put(0.toByte())

            .put(MotionField.Environment.value) //Environmental stream
            .put(10.toByte()) //Environmental stream
            .put((-128).toByte())

        this.commandSender.write(packet) { _, ok -> isStreaming = ok }
    }
}
