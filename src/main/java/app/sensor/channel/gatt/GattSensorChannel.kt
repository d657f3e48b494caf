/*
 * Runs a sensor channel over a BLE GATT connection. start() turns on notifications for one
 * characteristic of one service. stop() turns them off and closes the GATT client. Commands go
 * through a GattTransport bound to this channel. stopStreaming() sends Stop without waiting and
 * clears isStreaming only once the write succeeds.
 */
package app.sensor.channel.gatt

import android.bluetooth.BluetoothGattDescriptor
import app.protocol.MessageDispatcher
import app.protocol.MessageType
import app.protocol.packet.Packet
import app.sensor.LowEnergyConnection
import app.sensor.channel.SensorChannel
import java.util.UUID

class GattSensorChannel(sensor: LowEnergyConnection) :
    SensorChannel(sensor) {

    private val gatt = sensor.gatt

    private val transport = GattTransport(this)
    private val packetDispatcher = MessageDispatcher()

    override fun stop() {
        super.stop()

        println(">> [BMSSensorChannel] Channel closed")

        setNotifications(false)
        gatt.close()
    }

    override fun start() {
        super.start()

        println(">> [BMSSensorChannel] Channel opened")

        setNotifications(true)
    }

    override fun stopStreaming() {
        check(isStreaming) { ">> [BMSSensorChannel] Data is not streaming" }

        val stop = Packet(MessageType.Stop, 4)
        // The callback runs later on the transport's worker thread: success sets isStreaming to
        // false, and a failure leaves it true.
        commandSender.write(stop) { _, success -> isStreaming = !success }
    }

    private fun setNotifications(enabled: Boolean) {
        // If the service or the characteristic is missing, the change silently does nothing.
        val service = gatt.getService(serviceUuid) ?: return

        service.getCharacteristic(characteristicUuid)?.let { configCharacteristic ->
            if (!gatt.setCharacteristicNotification(configCharacteristic, enabled)) {
                println(">> [BMSSensorChannel] Characteristic notifications change failed")
                // Leaves the let block, so no descriptor is written when the local notification
                // change was refused.
                return
            }
            // Every descriptor of the characteristic gets the notification value, and a failed
            // write is logged while the loop goes on.
            for (descriptor in configCharacteristic.descriptors) {
                descriptor.value = if (enabled) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                }
                if (!gatt.writeDescriptor(descriptor)) {
                    println(">> [BMSSensorChannel] Descriptor (${descriptor.uuid}) write failed")
                }
            }
        }
    }

    override val commandSender: GattTransport
        get() = transport

    companion object {

        val serviceUuid: UUID = UUID.fromString("5867B000-BA42-D159-9BFA-798A0CF62276")
        val characteristicUuid: UUID = UUID.fromString("5867B001-BA42-D159-9BFA-798A0CF62276")
    }
}
