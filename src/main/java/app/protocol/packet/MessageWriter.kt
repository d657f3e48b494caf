/*
 * Sends packets; the optional callback gets the writer and a Boolean result.
 */
package app.protocol.packet

interface MessageWriter {
    fun write(packet: Packet, callback: ((MessageWriter?, Boolean) -> Unit)? = null)
}
