/*
 * Tests how Metrics and MotionFlex packets become battery percentages and sensor frames. Packets
 * come either from a streaming sensor or through direct calls to BatteryHandler, MotionDataHandler
 * and SmoothingEngine. Results are read from a Recorder installed as the channel's listener, or
 * from events that reach JavaScript. When motion packets are streamed, a trailing Metrics packet's
 * battery event is awaited before frames are checked.
 */
package app.protocol.handler

import android.bluetooth.BluetoothDevice
import app.bluetooth.device.SensorManager
import app.protocol.MessageType
import app.sensor.ClassicConnection
import app.sensor.channel.classic.ClassicSensorChannel
import fusion.Quaternion
import fusion.SensorFrame
import fusion.StreamType
import fusion.Vector3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import motion.sdk.smoothing.SmoothingConfig
import motion.sdk.smoothing.SmoothingEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import us.melsavo.rnbridge.RNChannelEventEmitter
import us.melsavo.rnbridge.RNSensorManager
import us.melsavo.testing.Host
import us.melsavo.testing.Recorder
import us.melsavo.testing.SENSOR_MAC
import us.melsavo.testing.Sensor
import us.melsavo.testing.decode
import us.melsavo.testing.metrics
import us.melsavo.testing.motionFlex
import us.melsavo.testing.packet

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val config = """[{"vectors":["acceleration"],"axis":["x"]}]"""

    /**
     * Connects a sensor, waits for it to be reported, and starts its motion stream so that the
     * packets it sends are handled.
     */
    private fun streaming(host: Host): Sensor {
        val sensor = Sensor()
        sensor.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        host.js.await("sensordidconnect")
        host.module<RNSensorManager>().startMotionStream(SENSOR_MAC, config)
        return sensor
    }

    @Test
    fun batteryChargeReachesJavaScriptAsAPercent() {
        val host = Host()
        streaming(host).send(metrics(57f))

        val event = host.js.await("didreceivebatterycharge").toHashMap()

        // 57 of a full 95 is exactly 60 percent.
        assertEquals(mapOf("sensorMacAddress" to SENSOR_MAC, "batteryPct" to 60), event)
    }

    @Test
    fun motionPacketsBecomeFramesThatTheDataManagerSmooths() {
        val host = Host()
        val sensor = streaming(host)
        val sensors: SensorManager = ReflectionHelpers.getField(host.module<RNSensorManager>(), "sensorManager")
        // The session's channel already reports to the shared emitter. The Recorder wraps that
        // listener, and the battery event below still reaches JavaScript.
        val channel = sensors.getSession(sensors.getSensorByAddress(SENSOR_MAC)!!)!!
        assertSame(RNChannelEventEmitter.sharedInstance, channel.listener)
        val recorder = Recorder(channel.listener)
        channel.listener = recorder

        sensor.send(*Array(10) { motionFlex(1000 + 10 * it, it + 1f) }, metrics(50f))
        host.js.await("didreceivebatterycharge")

        val frame = recorder.frames.last()
        assertEquals(10, recorder.frames.size)
        // The ten packets carry timestamps 1000 to 1090 and values 1 to 10. The last frame's
        // timestamp is 1090 shifted by the channel's timeOffset, and its raw acceleration is 10.
        assertEquals(channel.timeOffset + 1090, frame.timestamp)
        assertEquals(10f, frame.accel.x)
        assertEquals(9.81f, frame.gravity.z)
        assertEquals(1f, frame.fusionQPose.w)
        // 6 is the mean of the last nine values (2 to 10); 5.5 is the mean of all ten.
        assertEquals(6f, frame.streams[StreamType.S1]!!.accel.x)
        assertEquals(5.5f, frame.streams[StreamType.S2]!!.accel.x)
        assertEquals(5.5f, frame.streams[StreamType.S3]!!.accel.x)
    }

    @Test
    fun batteryPercentTakes95AsFullCapsAndTruncates() {
        val channel = ClassicSensorChannel(ClassicConnection(Sensor().socket))
        val recorder = Recorder()
        channel.listener = recorder

        // Each value is scaled against 95 as full, capped at 100, floored at 0 and truncated; for
        // example, 56.9 gives 59.89, reported as 59.
        listOf(95f, 120f, -3f, 57f, 56.9f).forEach { BatteryHandler().handle(channel, decode(metrics(it))!!) }
        // A Metrics packet whose body is eight zero bytes adds no charge: five inputs give five
        // results.
        BatteryHandler().handle(channel, decode(packet(MessageType.Metrics, ByteArray(8)))!!)

        assertEquals(listOf(100, 100, 0, 60, 59), recorder.charges)
    }

    @Test
    fun unusedMotionBlocksAreSkippedByTheirSizeAndIncompleteFramesDropped() {
        val channel = ClassicSensorChannel(ClassicConnection(Sensor().socket))
        val recorder = Recorder()
        channel.listener = recorder
        fun motion(fields: Int, vararg floats: Float): ByteArray {
            // The two ints are written big-endian, ByteBuffer's default; the floats, written after
            // the order switch, are little-endian.
            val body = ByteBuffer.allocate(8 + 4 * floats.size).putInt(7).putInt(fields).order(ByteOrder.LITTLE_ENDIAN)
            floats.forEach { body.putFloat(it) }
            return packet(MessageType.MotionFlex, body.array())
        }

        // Orientation, gravity, linear, IMU accel (skipped), gyro, IMU mag, environment and heading.
        val all = motion(0b1_1111_1110, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, -1f, -1f, -1f, 11f, 12f, 13f,
            -1f, -1f, -1f, -1f, -1f, -1f, -1f)
        MotionDataHandler().handle(channel, decode(all)!!)
        // This packet names fewer blocks and carries only ten floats; single below shows that it
        // yields no frame.
        MotionDataHandler().handle(channel, decode(motion(0b0_1110, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f))!!)

        val frame = recorder.frames.single()
        // The frame takes orientation, gravity and linear values in order, then the gyro values
        // that follow the skipped block.
        assertEquals(listOf(1f, 2f, 3f, 4f), frame.fusionQPose.let { listOf(it.w, it.x, it.y, it.z) })
        assertEquals(listOf(5f, 6f, 7f), frame.gravity.let { listOf(it.x, it.y, it.z) })
        assertEquals(listOf(8f, 9f, 10f), frame.accel.let { listOf(it.x, it.y, it.z) })
        assertEquals(listOf(11f, 12f, 13f), frame.omega.let { listOf(it.x, it.y, it.z) })
    }

    @Test
    fun smoothingAveragesTheLastWindowOfFramesAndKeepsTheRawValues() {
        val engine = SmoothingEngine(listOf(SmoothingConfig(StreamType.S1, 2)))
        fun frame(v: Float) = SensorFrame(v.toLong(), 0, Quaternion(v, 0f, 0f, 0f), Vector3(), Vector3(), Vector3(v, 0f, 0f))

        // With a window of two, the means are 1, then (1 + 3) / 2 = 2, then (3 + 7) / 2 = 5, while
        // the frame's own accel stays 7.
        val smoothed = listOf(1f, 3f, 7f).map { engine.smooth(frame(it)) }

        assertEquals(listOf(1f, 2f, 5f), smoothed.map { it.streams[StreamType.S1]!!.accel.x })
        assertEquals(listOf(1f, 2f, 5f), smoothed.map { it.streams[StreamType.S1]!!.fusionQPose.w })
        assertEquals(7f, smoothed.last().accel.x)
    }
}
