/*
 * Robolectric tests of the Bluetooth link between the React Native sensor module and a simulated
 * sensor. They cover connect and disconnect broadcasts, the classic scanner, the GATT write path,
 * and the start and stop commands of a motion stream. Most tests build a Host, which supplies the
 * native modules and records the events that reach JavaScript. They then drive a Sensor built on
 * Robolectric's Bluetooth shadows, and check events by name and the bytes the sensor received.
 * Private state such as the sensor manager and its scanner is reached by reflection.
 */
package app.bluetooth.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.os.Looper
import app.protocol.MessageType
import app.protocol.packet.Packet
import app.sensor.LowEnergyConnection
import app.sensor.channel.gatt.GattSensorChannel
import app.sensor.channel.gatt.GattTransport
import com.facebook.react.bridge.WritableMap
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.util.ReflectionHelpers
import us.melsavo.rnbridge.RNSensorManager
import us.melsavo.testing.Host
import us.melsavo.testing.SENSOR_MAC
import us.melsavo.testing.Sensor

@RunWith(RobolectricTestRunner::class)
class SensorLinkTest {
    private val config = """[{"vectors":["acceleration","omega"],"axis":["x","y","z"]}]"""
    /**
     * These are the exact bytes the sensor must receive when a motion stream stops, whether
     * through stopMotionStream or through disconnectSensors.
     */
    private val stop = byteArrayOf(0xAA.toByte(), 0x55, 0, 4, 0xED.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x15, 0)

    private fun mac(event: WritableMap) = event.toHashMap()["sensorMac"]

    @Test
    fun aMelsaVoSensorThatConnectsIsReportedAndOtherDevicesAreIgnored() {
        val host = Host()
        // A device with another name and address connects first; the single sensordidconnect event
        // checked below shows that it is not reported.
        Sensor(name = "Headset", mac = "00:00:00:00:00:01").broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        val sensor = Sensor()
        sensor.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)

        // await waits for the named event to reach JavaScript, and named lists every such event so
        // far.
        assertEquals(SENSOR_MAC, mac(host.js.await("sensordidconnect")))
        assertEquals(1, host.js.named("sensordidconnect").size)
        assertTrue(sensor.socket.isConnected)

        sensor.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        assertEquals(SENSOR_MAC, mac(host.js.await("sensordiddisconnect")))
        assertFalse(sensor.socket.isConnected)
    }

    @Test
    fun aConnectBroadcastLeavesTheMainThreadFreeWhileTheScannerIsConnecting() {
        val host = Host()
        // Both fields are private, so reflection reaches them; the scanner object itself is the
        // monitor locked below.
        val sensorManager = ReflectionHelpers.getField<SensorManager>(host.module<RNSensorManager>(), "sensorManager")
        val scanner = ReflectionHelpers.getField<Any>(sensorManager, "scanner")
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        val connected = AtomicBoolean()
        // The scan thread holds the scanner for as long as it takes to connect a device.
        Thread { synchronized(scanner) { held.countDown(); release.await(5, TimeUnit.SECONDS); connected.set(true) } }.start()
        // Waits until the thread owns the scanner's lock, so the broadcast below runs while the
        // scanner is busy.
        held.await()

        Sensor().broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)

        // The broadcast has returned while the thread still holds the lock, so handling the
        // connection did not wait for the scanner on this thread.
        assertFalse(connected.get())
        release.countDown()
        // Once the lock is released, the sensor is still reported; the thread's own wait ends
        // after five seconds at most.
        assertEquals(SENSOR_MAC, mac(host.js.await("sensordidconnect")))
    }

    @Test
    fun aGattChannelWritesEachCommandOnceAndNothingWhileClosed() {
        // A shadowed GATT client for the sensor's device. The callback records each characteristic
        // write as a list, so values compare by content.
        val gatt = ShadowBluetoothGatt.newInstance(Sensor().device)
        val written = LinkedBlockingQueue<List<Byte>>()
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                written.put(characteristic.value.toList())
            }
        })
        // Registers and discovers a service and a writable characteristic under the UUIDs
        // GattSensorChannel declares, before the channel is built.
        val service = BluetoothGattService(GattSensorChannel.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(GattSensorChannel.characteristicUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(service)
        gatt.discoverServices()
        val channel = GattSensorChannel(LowEnergyConnection(gatt))
        val transport = GattTransport(channel)
        val results = LinkedBlockingQueue<Boolean>()
        val packet = { type: MessageType -> Packet(type, 4) }

        // Before start the channel is closed, so the write reports false. poll returns null on
        // timeout, so a missing callback also fails the assertion.
        transport.write(packet(MessageType.Stop)) { _, ok -> results.put(ok) }
        assertEquals(false, results.poll(5, TimeUnit.SECONDS))

        channel.start()
        transport.write(packet(MessageType.Stop)) { _, ok -> results.put(ok) }
        transport.write(packet(MessageType.Metrics)) { _, ok -> results.put(ok) }
        assertEquals(listOf(true, true), listOf(results.poll(5, TimeUnit.SECONDS), results.poll(5, TimeUnit.SECONDS)))
        // Byte 7 of each written value is compared with the message type's raw value. A set is
        // used because the order of the two writes is not asserted.
        val types = listOf(written.poll(5, TimeUnit.SECONDS)!![7], written.poll(5, TimeUnit.SECONDS)!![7])
        assertEquals(setOf(MessageType.Stop.rawValue, MessageType.Metrics.rawValue), types.toSet())
    }

    @Test
    fun theScannerConnectsBondedSensorsWhileResumed() {
        val host = Host()
        val manager = host.module<RNSensorManager>()
        var sensor = Sensor()
        shadowOf(sensor.adapter).setBondedDevices(setOf(sensor.device))

        // While continuous scanning is enabled, a start request leaves the scanner as it is.
        manager.startClassicScan()
        Thread.sleep(300)
        assertTrue(host.js.named("sensordidconnect").isEmpty())

        // ScanState.instance is shared by every test, so the finally block restores enabled to
        // true.
        ScanState.instance.enabled = false
        try {
            manager.startClassicScan()
            assertEquals(SENSOR_MAC, mac(host.js.await("sensordidconnect")))

            // After the scan stops, the sensor disconnects and a fresh Sensor is built on reset
            // device shadows. The count stays at one, so the stopped scanner does not connect it.
            manager.stopClassicScan()
            Thread.sleep(300)
            sensor.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            ShadowBluetoothDevice.reset()
            sensor = Sensor()
            Thread.sleep(300)
            assertEquals(1, host.js.named("sensordidconnect").size)

            // A Bluetooth state-on broadcast, delivered by idling the main looper, leads to a
            // second sensordidconnect; await with a count of 2 waits for it.
            sensor.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
            shadowOf(Looper.getMainLooper()).idle()
            host.js.await("sensordidconnect", 2)
        } finally {
            manager.stopClassicScan()
            ScanState.instance.enabled = true
        }
    }

    @Test
    fun motionStreamStartsAndStopsWithItsCommands() {
        val host = Host()
        val manager = host.module<RNSensorManager>()
        val sensor = Sensor()
        // A start for an address that is not the sensor's sends nothing, even after that sensor
        // connects.
        manager.startMotionStream("00:00:00:00:00:09", config)
        sensor.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        host.js.await("sensordidconnect")
        assertEquals(0, sensor.received().size)

        manager.startMotionStream(SENSOR_MAC, config)
        // received returns what the sensor got since the previous call; here that is the 35-byte
        // start command.
        val command = sensor.received()
        assertEquals(35, command.size)
        // Checks the first four bytes, then that every byte after the fourth sums to zero modulo
        // 256, the checksum rule PacketTest checks.
        assertArrayEquals(byteArrayOf(0xAA.toByte(), 0x55, 0, 0x1E), command.copyOf(4))
        assertEquals(0, command.drop(4).sum() and 0xFF)
        // Bytes 5 to 8 and the 18 bytes from 17 to 34 are compared literally; the big-endian int
        // at offset 13 must be 1.
        assertArrayEquals(byteArrayOf(-1, -1, 0x26, 0), command.copyOfRange(5, 9))
        assertEquals(1, ByteBuffer.wrap(command, 13, 4).int)
        assertArrayEquals(byteArrayOf(1, 100, 0, 2, 100, 0, 3, 100, 0, 5, 100, 0, 8, 100, 0, 7, 10, -128),
            command.copyOfRange(17, 35))

        manager.stopMotionStream(SENSOR_MAC)
        assertArrayEquals(stop, sensor.received())
        // The session no longer streams, so a new start sends the command again.
        manager.startMotionStream(SENSOR_MAC, config)
        assertEquals(35, sensor.received().size)
    }

    @Test
    fun disconnectSensorsStopsTheSessionAndClosesTheSocket() {
        val host = Host()
        val manager = host.module<RNSensorManager>()
        val sensor = Sensor()
        // The sensor connects and streams, then received drains the start command, so only the
        // bytes sent by disconnectSensors are checked.
        sensor.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        host.js.await("sensordidconnect")
        manager.startMotionStream(SENSOR_MAC, config)
        sensor.received()

        manager.disconnectSensors()

        assertArrayEquals(stop, sensor.received())
        assertFalse(sensor.socket.isConnected)
        // Exactly one disconnect event is sent. A later start finds no session and sends the
        // sensor nothing.
        assertEquals(SENSOR_MAC, mac(host.js.named("sensordiddisconnect").single()))
        manager.startMotionStream(SENSOR_MAC, config)
        assertEquals(0, sensor.received().size)
    }
}
