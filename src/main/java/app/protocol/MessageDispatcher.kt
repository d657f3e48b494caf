/*
 * Routes a decoded packet to the handler registered for its message type. A type with no entry,
 * such as Stop, is dropped without any call.
 */
package app.protocol

import app.protocol.handler.BatteryHandler
import app.protocol.handler.MotionDataHandler
import app.protocol.handler.RunMotionFlexHandler
import app.protocol.packet.Packet
import app.sensor.channel.SensorChannel

internal class MessageDispatcher {
    private val handlers = mutableMapOf<MessageType, MessageHandler>(
        MessageType.Metrics to BatteryHandler(),
        MessageType.RunMotionFlex to RunMotionFlexHandler(),
        MessageType.MotionFlex to MotionDataHandler()
    )

    fun dispatch(messageType: MessageType, channel: SensorChannel, packet: Packet) {
        // An unmapped type gives null here, so handle is skipped.
        handlers[messageType]?.handle(channel, packet)
    }
}
