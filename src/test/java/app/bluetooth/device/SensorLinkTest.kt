package app.bluetooth.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.WritableMap
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import us.melsavo.rnbridge.RNSensorManager
import us.melsavo.testing.Host
import us.melsavo.testing.SENSOR_MAC
import us.melsavo.testing.Sensor

@RunWith(RobolectricTestRunner::class)
class SensorLinkTest {
    private val config = """[{"vectors":["acceleration","omega"],"axis":["x","y","z"]}]"""
    private val stop = byteArrayOf(0xAA.toByte(), 0x55, 0, 4, 0xED.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x15, 0)

    private fun mac(event: WritableMap) = event.toHashMap()["sensorMac"]

    @Test
    fun aMelsaVoSensorThatConnectsIsReportedAndOtherDevicesAreIgnored() {
        val host = Host()
        Sensor(name = "Headset", mac = "00:00:00:00:00:01").broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        val sensor = Sensor()
        sensor.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)

        assertEquals(listOf(SENSOR_MAC), host.js.named("sensordidconnect").map(::mac))
        assertTrue(sensor.socket.isConnected)

        sensor.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        assertEquals(SENSOR_MAC, mac(host.js.await("sensordiddisconnect")))
        assertFalse(sensor.socket.isConnected)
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

        ScanState.instance.enabled = false
        try {
            manager.startClassicScan()
            assertEquals(SENSOR_MAC, mac(host.js.await("sensordidconnect")))

            manager.stopClassicScan()
            Thread.sleep(300)
            sensor.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            ShadowBluetoothDevice.reset()
            sensor = Sensor()
            Thread.sleep(300)
            assertEquals(1, host.js.named("sensordidconnect").size)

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
        manager.startMotionStream("00:00:00:00:00:09", config)
        sensor.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        assertEquals(0, sensor.received().size)

        manager.startMotionStream(SENSOR_MAC, config)
        val command = sensor.received()
        assertEquals(35, command.size)
        assertArrayEquals(byteArrayOf(0xAA.toByte(), 0x55, 0, 0x1E), command.copyOf(4))
        assertEquals(0, command.drop(4).sum() and 0xFF)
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
        sensor.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        manager.startMotionStream(SENSOR_MAC, config)
        sensor.received()

        manager.disconnectSensors()

        assertArrayEquals(stop, sensor.received())
        assertFalse(sensor.socket.isConnected)
        assertEquals(SENSOR_MAC, mac(host.js.named("sensordiddisconnect").single()))
        manager.startMotionStream(SENSOR_MAC, config)
        assertEquals(0, sensor.received().size)
    }
}
