package app.protocol.packet

import app.protocol.MessageType
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Packet(
    val header: Header,
    private val messageAddress: ByteArray,
    val messageType: Byte,
    private val messageParam: Byte,
    val payload: ByteBuffer
) {
    /**
     * Builds an outgoing packet whose payload starts with address 0xFFFF, the type and a zero
     * param; the buffer's position is left after these 4 bytes, so the body is put after them.
     */
    constructor(messageType: MessageType, messageLength: Short) : this(
        Header(messageLength),
        ByteBuffer.allocate(2).putShort(0xFFFF.toShort()).array(),
        messageType.rawValue,
        0x00,
        ByteBuffer.allocate(messageLength.toInt())
            .put(ByteBuffer.allocate(2).putShort(0xFFFF.toShort()).array())
            .put(messageType.rawValue)
            .put(0x00)
    )

    /**
     * Sums the whole backing array, whatever the buffer's position, so the result is the two's
     * complement and the bytes plus checksum add to zero mod 256.
     */
    fun computeChecksum(): Byte {
        // sum all bytes in array, wrapping around on overflow
        val sum: Byte = payload.array().fold(0x00) { acc, byte -> (acc + byte).toByte() }
        // comp = ~sum
        // cksum = comp + 1
        // checksum = cksum {0-7}
        return (255 - sum + 1).toByte()
    }

    companion object {
        private fun isChecksumValid(checksum: Byte, payload: ByteArray): Boolean {
            // sum all bytes in array, wrapping around on overflow
            val sum: Byte = payload.fold(0x00) { acc, byte -> (acc + byte).toByte() }
            // comp = ~sum
            // cksum = comp + 1
            // checksum = cksum {0-7}
            return checksum == (255 - sum + 1).toByte()
        }

        /**
         * Returns null when the checksum does not match; the checksum covers the full payload,
         * including address, type and param.
         */
        fun parse(header: Header, payloadBytes: ByteArray): Packet? {
            // create checksum from payload bytes
            if (!isChecksumValid(header.checksum, payloadBytes)) {
                return null
            }

            // An empty payload still passes the check only when the checksum is zero, since the
            // sum is zero.
            if (payloadBytes.isEmpty()) {
                return Packet(
                    header,
                    byteArrayOf(0x00.toByte(), 0x00.toByte()),
                    0,
                    0,
                    ByteBuffer.allocate(0)
                )
            }
            // wrap data into ByteBuffer to put each byte into a value
            val data = ByteBuffer.wrap(payloadBytes)
            // data comes in BigEndian format
            data.order(ByteOrder.BIG_ENDIAN)

            // Reading these four bytes throws if a non-empty payload is shorter than 4 bytes.
            val messageAddress = ByteArray(2)
            data.get(messageAddress)
            val messageType: Byte = data.get()
            val messageParam: Byte = data.get()

            // The returned buffer is positioned after the 4-byte prefix, so handlers read only the
            // body.
            return Packet(
                header,
                messageAddress,
                messageType,
                messageParam,
                data
            )
        }
    }

    override fun toString(): String {
        return "$header, Message Address = ${messageAddress.contentToString()}, " +
            "Message Type = ${messageType.toInt()}, Message Param = ${messageParam.toInt()}"
    }
}
