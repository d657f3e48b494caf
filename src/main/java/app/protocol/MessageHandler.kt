/*
 * Contract that every protocol handler implements to act on a received packet.
 */
package app.protocol

import app.protocol.packet.Packet
import app.sensor.channel.SensorChannel

interface MessageHandler {
    fun handle(channel: SensorChannel, packet: Packet)
}
