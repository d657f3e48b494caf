/*
 * Unit tests of the packet protocol: header parsing, checksums, reading packets out of a noisy
 * classic socket stream, ending the reader thread, and routing packets by message type. The
 * helpers metrics and motionFlex build packet bytes, and decode turns them back into packets. A
 * Recorder set as a channel's listener collects the charges and frames that the handlers report.
 */
package app.protocol

import app.protocol.packet.Header
import app.protocol.packet.Packet
import app.sensor.ClassicConnection
import app.sensor.channel.classic.ClassicSensorChannel
import app.sensor.channel.classic.ClassicTransport
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import us.melsavo.testing.Recorder
import us.melsavo.testing.Sensor
import us.melsavo.testing.decode
import us.melsavo.testing.metrics
import us.melsavo.testing.motionFlex
import us.melsavo.testing.packet

@RunWith(RobolectricTestRunner::class)
class PacketTest {

    @Test
    fun headersNeedBothSyncBytesAndFiveBytes() {
        // A header needs both sync bytes and at least five bytes; the length bytes 0 and 30 give a
        // messageLength of 30.
        assertEquals(30, Header.parseList(listOf(0xAA.toByte(), 0x55, 0, 30, 7))!!.messageLength.toInt())
        assertNull(Header.parseList(listOf(0xAA.toByte(), 0x56, 0, 30, 7)))
        assertNull(Header.parseList(listOf(0xAB.toByte(), 0x55, 0, 30, 7)))
        assertNull(Header.parseList(listOf(0xAA.toByte(), 0x55, 0, 30)))
    }

    @Test
    fun checksumsMakeThePayloadSumToZero() {
        val outgoing = Packet(MessageType.Stop, 4)
        // computeChecksum returns the byte that brings the payload's sum to zero modulo 256.
        assertEquals(0, (outgoing.payload.array().sum() + outgoing.computeChecksum()) and 0xFF)

        val bytes = metrics(50f)
        val packet = decode(bytes)!!
        assertEquals(MessageType.Metrics.rawValue, packet.messageType)
        assertEquals(4, packet.payload.position())
        // Changing any byte, here the last one, makes the sum nonzero, and decode returns null.
        bytes[bytes.size - 1]++
        assertNull(decode(bytes))
    }

    @Test
    fun readPacketFindsPacketsBetweenNoiseAndDropsBadChecksums() {
        val sensor = Sensor()
        val transport = ClassicTransport(sensor.socket)
        // Incrementing byte 6 spoils this packet's checksum. The noise holds the two sync bytes in
        // reverse order and a stray byte.
        val corrupt = metrics(10f).also { it[6]++ }
        val noise = byteArrayOf(0x55, 0xAA.toByte(), 0x12)
        sensor.send(noise, corrupt, noise, motionFlex(5, 1f), metrics(20f))

        val types = mutableListOf<Byte>()
        // Reads until the stream is drained. readPacket returns null for noise and for the corrupt
        // packet, so only the two valid packets remain, in order.
        while (sensor.socket.inputStream.available() > 0) {
            transport.readPacket()?.let { types.add(it.messageType) }
        }

        assertEquals(listOf(MessageType.MotionFlex.rawValue, MessageType.Metrics.rawValue), types)
    }

    @Test
    fun theReaderEndsWhenTheSensorHangsUp() {
        val sensor = Sensor()
        val channel = ClassicSensorChannel(ClassicConnection(sensor.socket))
        channel.start()
        // Closing the feeder ends the sensor's input stream, and the private readerThread must
        // then finish within five seconds.
        shadowOf(sensor.socket).inputStreamFeeder.close()

        val reader = ReflectionHelpers.getField<Thread>(channel, "readerThread")
        reader.join(5000)
        assertFalse(reader.isAlive)
    }

    @Test
    fun theDispatcherRoutesEachTypeToItsHandler() {
        val channel = ClassicSensorChannel(ClassicConnection(Sensor().socket))
        val recorder = Recorder()
        channel.listener = recorder
        val dispatcher = MessageDispatcher()

        // Metrics reports a charge of 100 for 95 and MotionFlex yields one frame; Stop and
        // RunMotionFlex produce neither a charge nor a frame.
        dispatcher.dispatch(MessageType.Metrics, channel, decode(metrics(95f))!!)
        dispatcher.dispatch(MessageType.MotionFlex, channel, decode(motionFlex(5, 1f))!!)
        dispatcher.dispatch(MessageType.Stop, channel, decode(packet(MessageType.Stop, ByteArray(0)))!!)
        dispatcher.dispatch(MessageType.RunMotionFlex, channel, decode(packet(MessageType.RunMotionFlex, ByteArray(26)))!!)

        assertEquals(listOf(100), recorder.charges)
        assertEquals(1, recorder.frames.size)
    }
}
