/*
 * Accepts RunMotionFlex messages and ignores them, touching neither the channel nor the packet.
 */
package app.protocol.handler

import app.protocol.MessageHandler
import app.protocol.packet.Packet
import app.sensor.channel.SensorChannel

internal class RunMotionFlexHandler : MessageHandler {
    override fun handle(channel: SensorChannel, packet: Packet) = Unit
}
