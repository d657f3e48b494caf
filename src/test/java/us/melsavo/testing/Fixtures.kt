package us.melsavo.testing

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.bluetooth.device.SensorManager
import app.protocol.MessageType
import app.protocol.packet.Header
import app.protocol.packet.Packet
import app.sensor.channel.ChannelListener
import app.sensor.channel.SensorChannel
import fusion.SensorFrame
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import us.melsavo.rnbridge.MotionReactPackage

/** The JavaScript side that the host gives the context: it records every event emitted to it. */
class JavaScript : RCTDeviceEventEmitter {
    /**
     * Thread-safe, since emit can run on the sensor's threads while a test reads the list.
     */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    override fun emit(eventName: String, data: Any?) {
        events.add(eventName to data)
    }

    /**
     * Every event of this name must carry a WritableMap; null or other data makes the cast throw.
     */
    fun named(name: String): List<WritableMap> = events.filter { it.first == name }.map { it.second as WritableMap }

    /** Waits for the count-th event of this name, which the sensor's threads may still be sending. */
    fun await(name: String, count: Int = 1): WritableMap {
        // Polls every 5 ms for up to ten seconds, then fails, listing every event name seen so
        // far.
        val deadline = System.currentTimeMillis() + 10_000
        while (named(name).size < count) {
            if (System.currentTimeMillis() > deadline) fail("No $name event; events: ${events.map { it.first }}")
            Thread.sleep(5)
        }
        // count starts at 1: count 2 gives the second event of this name.
        return named(name)[count - 1]
    }
}

/** React Native's part: a context over the application, and the package's modules. */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val js = JavaScript()
    val context = ReactApplicationContext(app, js)
    val modules: List<NativeModule> = MotionReactPackage(app).createNativeModules(context)

    /**
     * Fails unless exactly one module is of type T.
     */
    inline fun <reified T> module(): T = modules.filterIsInstance<T>().single()
}

const val SENSOR_MAC = "00:11:22:33:AA:BB"

/** A classic Bluetooth sensor, played by Robolectric's Bluetooth shadows. */
class Sensor(name: String = "MelsaVo Motion", mac: String = SENSOR_MAC) {
    val app = RuntimeEnvironment.getApplication()
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(mac)
    val socket = device.createRfcommSocketToServiceRecord(SensorManager.sppUuid)!!

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setEnabled(true)
        // Set by reflection so that the socket's remote device is this device.
        ReflectionHelpers.setField(socket, "mDevice", device)
    }

    fun broadcast(action: String) {
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // Runs the queued receivers now, so their effects are visible when broadcast returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun send(vararg packets: ByteArray) {
        val feeder = shadowOf(socket).inputStreamFeeder
        packets.forEach { feeder.write(it) }
        feeder.flush()
    }

    /** What the module has written to the sensor, and not yet read. */
    fun received(): ByteArray {
        val sink = shadowOf(socket).outputStreamSink
        // Takes exactly what is available now and leaves the sink empty; if nothing was written,
        // the array is empty.
        return ByteArray(sink.available()).also { DataInputStream(sink).readFully(it) }
    }
}

/** A packet as the sensor sends it: header AA 55, length, checksum, then address, type, param, body. */
fun packet(type: MessageType, body: ByteArray): ByteArray {
    val payload = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), type.rawValue, 0) + body
    // The payload bytes and the checksum sum to zero mod 256: FF FF 05 00 sum to 3 as signed
    // bytes, giving FD.
    val checksum = (-payload.sum()).toByte()
    // The length is a big-endian short that counts the payload only, not the five header bytes.
    return ByteBuffer.allocate(5 + payload.size)
        .put(0xAA.toByte()).put(0x55).putShort(payload.size.toShort()).put(checksum).put(payload).array()
}

/** A MotionFlex packet with orientation, gravity, linear acceleration and gyro, at rest but for accelX. */
fun motionFlex(timestamp: Int, accelX: Float, gravityZ: Float = 9.81f): ByteArray {
    val body = ByteBuffer.allocate(8 + 13 * 4)
    // The timestamp and mask are big-endian; only the floats after them are little-endian.
    body.putInt(timestamp).putInt(0b10_1110)
    body.order(ByteOrder.LITTLE_ENDIAN)
    // Orientation 1,0,0,0, then gravity, linear acceleration and gyro, three values each: 13
    // floats, 52 bytes.
    floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, gravityZ, accelX, 0f, 0f, 0f, 0f, 0f).forEach { body.putFloat(it) }
    return packet(MessageType.MotionFlex, body.array())
}

/** A Metrics packet with a battery block of the given charge. */
fun metrics(charge: Float): ByteArray {
    // Three floats and one byte make the 13 bytes after the two big-endian ints.
    val body = ByteBuffer.allocate(8 + 13).putInt(0).putInt(0b10).order(ByteOrder.LITTLE_ENDIAN)
        .putFloat(3.7f).putFloat(charge).putFloat(0f).put(1)
    return packet(MessageType.Metrics, body.array())
}

/** Decodes a packet's bytes as the channel's transport does. */
fun decode(bytes: ByteArray): Packet? = Packet.parse(Header.parseList(bytes.take(5))!!, bytes.copyOfRange(5, bytes.size))

/** Records what a channel reports, after handing it on to the listener that the module set, if any. */
class Recorder(private val next: ChannelListener? = null) : ChannelListener {
    val frames = CopyOnWriteArrayList<SensorFrame>()
    val charges = CopyOnWriteArrayList<Int>()

    override fun didReceiveMotionData(channel: SensorChannel, frame: SensorFrame) {
        // Handed on first, so once a frame is recorded, the module's listener has already run for
        // it.
        next?.didReceiveMotionData(channel, frame)
        frames.add(frame)
    }

    override fun didReceiveBatteryCharge(channel: SensorChannel, batteryCharge: Int) {
        next?.didReceiveBatteryCharge(channel, batteryCharge)
        charges.add(batteryCharge)
    }
}
