/*
 * Models the five-byte frame header: two sync bytes, a big-endian length short and a checksum.
 * parse checks the sync bytes and reads the rest, and toBytes writes them back in the same layout.
 */
package app.protocol.packet

import java.nio.ByteBuffer
import java.nio.ByteOrder

class Header(
    val messageLength: Short,
    var checksum: Byte = 0x00 // is being updated later
) {
    private val syncByte0: Byte = 0xAA.toByte()
    private val syncByte1: Byte = 0x55

    companion object {

        fun parseList(headerBytes: List<Byte>): Header? {
            // header must be 5 bytes
            if (headerBytes.size != 5) {
                return null
            }
            // Wrapping a new array starts the buffer at position zero, as parse expects.
            val data = ByteBuffer.wrap(headerBytes.toByteArray())

            return parse(data)
        }

        /**
         * Reads five bytes from the buffer's current position and leaves the buffer set to big
         * endian.
         */
        fun parse(buffer: ByteBuffer): Header? {
            // data comes in BigEndian format
            buffer.order(ByteOrder.BIG_ENDIAN)
            // first byte of header is always the same
            if (buffer.get() != 0xAA.toByte()) {
                return null
            }

            // second byte of header is always the same
            if (buffer.get() != 0x55.toByte()) {
                return null
            }

            // Reached only when both sync bytes match; otherwise null is returned after one or two
            // bytes have been consumed.
            val messageLength = buffer.short
            val checksum = buffer.get()

            return Header(messageLength, checksum)
        }

    }

    fun toBytes(): ByteArray {
        val buffer = ByteBuffer.allocate(5)

        buffer.put(syncByte0)
        buffer.put(syncByte1)
        // A buffer from ByteBuffer.allocate is big endian by default, matching parse.
        buffer.putShort(messageLength)
        buffer.put(checksum)

        return buffer.array()
    }

    override fun toString(): String {
        return "Sync 0 = ${syncByte0.toInt()}, Sync 1 = ${syncByte1.toInt()}, " +
            "Message Length = ${messageLength.toInt()}, Checksum = ${checksum.toInt()}"
    }
}
