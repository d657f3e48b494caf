/*
 * Writes packets to the sensor's configuration characteristic over GATT. write() looks up the
 * characteristic, stamps the checksum, joins header and payload into one array and hands that
 * array to a new thread. The thread locks the characteristic object, sets its value and calls
 * writeCharacteristic until the call is accepted, the retries run out or the channel is no longer
 * active. The callback gets the outcome on that thread. A missing service or characteristic is
 * reported as a failure at once on the caller's thread.
 */
package app.sensor.channel.gatt

import android.bluetooth.BluetoothGattCharacteristic
import app.protocol.packet.MessageWriter
import app.protocol.packet.Packet
import app.sensor.LowEnergyConnection
import java.nio.ByteBuffer

class GattTransport(private val channel: GattSensorChannel) : MessageWriter {

    private val gatt = (channel.sensor as LowEnergyConnection).gatt
    private val lock = Any()

    override fun write(packet: Packet, callback: ((MessageWriter?, Boolean) -> Unit)?) {
        // The lock covers only the lookup and the framing; the GATT write itself runs later on its
        // own thread.
        synchronized(lock) {
            // When the service is missing, the elvis branch after this block reports failure
            // instead.
            gatt.getService(GattSensorChannel.serviceUuid)?.let { service ->
                val configCharacteristic =
                    service.getCharacteristic(GattSensorChannel.characteristicUuid)
                if (configCharacteristic == null) {
                    callback?.invoke(this, false)
                    return
                }
                packet.header.checksum = packet.computeChecksum()

                val headerBytes = packet.header.toBytes()
                val payloadBytes = packet.payload.array()

                val fullPacket = ByteBuffer.allocate(headerBytes.size + payloadBytes.size).apply {
                    put(headerBytes)
                    put(payloadBytes)
                }

                writeAsync(configCharacteristic, fullPacket.array(), callback)
            } ?: callback?.invoke(this, false)
        }
    }

    private fun writeAsync(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        callback: ((MessageWriter?, Boolean) -> Unit)?
    ) {
        // The characteristic is shared, so each packet sets its value only when it is written.
        Thread {
            synchronized(characteristic) {
                characteristic.value = value
                writeWithRetry(this, characteristic, callback)
            }
        }.start()
    }

    companion object {

        private fun writeWithRetry(
            transport: GattTransport,
            characteristic: BluetoothGattCharacteristic,
            callback: ((MessageWriter?, Boolean) -> Unit)?
        ) {
            // When every attempt is refused, tries climbs 0 to 10 with a 10 ms sleep after each
            // refusal, so the 11th refusal fails after about 100 ms of waiting.
            var tries = 0
            while (transport.channel.active) {
                // A false return means the stack did not start the write, for example while
                // another GATT operation is pending, so the same value is tried again.
                if (!transport.gatt.writeCharacteristic(characteristic)) {
                    if (tries >= 10) {
                        callback?.invoke(transport, false)
                        return
                    }
                    Thread.sleep(10)
                    println(">> Device busy, waiting...")
                    tries++
                } else {
                    callback?.invoke(transport, true)
                    return
                }
            }
            // A channel that is not active sends nothing, and that is reported as a failure.
            callback?.invoke(transport, false)
        }
    }
}
