/*
 * Runs a sensor channel over a classic Bluetooth socket. Writes go through a ClassicTransport on
 * that socket, and a reader thread pulls packets from it and gives each one with a known message
 * type to a MessageDispatcher. start() and stop() must alternate, because each checks the opened
 * flag. stop() clears the flag, interrupts the reader and closes the socket, which ends a read
 * that is blocked.
 */
package app.sensor.channel.classic

import app.protocol.MessageDispatcher
import app.protocol.MessageType
import app.protocol.packet.Packet
import app.sensor.ClassicConnection
import app.sensor.channel.SensorChannel
import java.io.IOException

class ClassicSensorChannel(sensor: ClassicConnection) : SensorChannel(sensor) {

    private val socket = sensor.socket

    private val transport = ClassicTransport(socket)
    private val packetDispatcher = MessageDispatcher()

    /**
     * A Thread can be started only once, so start() succeeds once per channel object.
     */
    private val readerThread = Thread { readPackets() }

    /**
     * Volatile so the reader thread sees the flag cleared by stop() on another thread.
     */
    @Volatile
    private var opened = false

    override fun stop() {
        super.stop()

        check(opened) { ">> [BMSSensorChannel] Tried to close already closed channel" }
        println(">> [BMSSensorChannel] Channel closed")

        opened = false

        try {
            readerThread.interrupt()
        } catch (e: SecurityException) {
            throw RuntimeException(e)
        }
        try {
            socket.close()
        } catch (ignored: IOException) {}
    }

    override fun start() {
        super.start()

        check(!opened) { ">> [BMSSensorChannel] Tried to open already open channel" }
        println(">> [BMSSensorChannel] Channel opened")

        opened = true

        readerThread.start()
    }

    override fun stopStreaming() {
        check(isStreaming) { ">> [BMSSensorChannel] Data is not streaming" }

        val stop = Packet(MessageType.Stop, 4)
        commandSender.write(stop)

        // Cleared right after the write with no callback, so a failed Stop write still marks
        // streaming as off.
        isStreaming = false
    }

    private fun readPackets() {
        while (opened) {
            // The reader ends when the link is gone; a closed socket reads no more packets.
            val packet = try { commandSender.readPacket() } catch (e: IOException) { return } ?: continue
            // A null packet only means no header has been found yet, and unknown message types are
            // skipped.
            val messageType = MessageType.fromRawValue(packet.messageType) ?: continue
            packetDispatcher.dispatch(messageType, this, packet)
        }
    }

    override val commandSender: ClassicTransport
        get() = transport
}
