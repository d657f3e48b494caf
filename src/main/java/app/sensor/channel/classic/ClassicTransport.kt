/*
 * Frames packets over the streams of a classic Bluetooth socket. write() stamps the header
 * checksum, sends the header and then the payload, and reports success or an IOException to the
 * optional callback. readPacket() reads one byte per call and returns a packet only when the last
 * five bytes parse as a header, after which it reads the whole payload.
 */
package app.sensor.channel.classic

import android.bluetooth.BluetoothSocket
import app.protocol.packet.Header
import app.protocol.packet.MessageWriter
import app.protocol.packet.Packet
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException

class ClassicTransport(socket: BluetoothSocket) : MessageWriter {

    private val input = DataInputStream(socket.inputStream)
    private val output = socket.outputStream
    private val pendingBytes: MutableList<Byte> = ArrayList()

    override fun write(packet: Packet, callback: ((MessageWriter?, Boolean) -> Unit)?) {
        packet.header.checksum = packet.computeChecksum()

        try {
            output.write(packet.header.toBytes())
            output.write(packet.payload.array())
            output.flush()
        } catch (e: IOException) {
            callback?.invoke(this, false)
            return
        }
        callback?.invoke(this, true)
    }

    // Throws IOException once the socket is closed or the sensor hangs up (end of stream).
    @Throws(IOException::class)
    fun readPacket(): Packet? {
        val byte = input.read()
        if (byte < 0) throw EOFException()
        pendingBytes.add(byte.toByte())

        // Keep only the last five bytes read as a candidate header
        if (pendingBytes.size > 5) {
            // Sliding window: after bytes b1 to b6, the list holds b2 to b6.
            pendingBytes.removeAt(0)
        }
        if (pendingBytes.size != 5) {
            return null
        }
        val header = Header.parseList(pendingBytes) ?: return null
        if (header.messageLength < 0) {
            return null
        }

        val payload = ByteArray(header.messageLength.toInt())
        // Blocks until the whole payload has arrived, and throws EOFException if the stream ends
        // first.
        input.readFully(payload)

        return Packet.parse(header, payload)
    }
}
