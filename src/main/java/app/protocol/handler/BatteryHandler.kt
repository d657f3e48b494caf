/*
 * Turns a telemetry battery reading into a percentage and reports it to the channel listener.
 */
package app.protocol.handler

import app.protocol.MessageHandler
import app.protocol.packet.Packet
import app.sensor.channel.SensorChannel
import sensor.telemetry.TelemetryPacket

internal class BatteryHandler : MessageHandler {
    override fun handle(channel: SensorChannel, packet: Packet) {
        val data = packet.payload

        TelemetryPacket(data).battery?.let {
            // Scales charge so that 95 reads as 100 percent, e.g. charge 76 gives 80.0; the result
            // is then clamped to 0..100 and truncated by toInt.
            var percent = (it.charge.toFloat() * 100 / 95)

            if (percent > 100) {
                percent = 100f
            }

            if (percent < 0) {
                percent = 0f
            }

            channel.listener?.didReceiveBatteryCharge(channel = channel, percent.toInt())
        }
    }
}
