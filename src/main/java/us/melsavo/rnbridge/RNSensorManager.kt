/*
 * Exposes Bluetooth sensor control to JavaScript: scanning, per-sensor motion streams and
 * disconnecting. It wraps one SensorManager built on the application context. That manager's
 * connection callbacks go to RNSensorManagerEventEmitter.sharedInstance, read once here, so that
 * emitter must be created earlier. Starting a stream attaches the shared RNChannelEventEmitter to
 * the sensor's channel, so battery and motion data flow to JavaScript and RNDataManager.
 */
package us.melsavo.rnbridge

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import app.sensor.SensorConnection
import app.sensor.channel.SensorChannel
import app.bluetooth.device.SensorManager
import org.json.JSONArray

class RNSensorManager(context: ReactApplicationContext?, mainContext: Context) : ReactContextBaseJavaModule(context) {
    private var sensorManager: SensorManager
    override fun getName(): String {
        return "RNSensorManager"
    }

    // Asks the user to turn Bluetooth on
    @ReactMethod
    fun getBLEPermission() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        val options = Bundle()
        // Opens the system enable-Bluetooth prompt through the current activity with request code
        // 1 and an empty options bundle.
        reactApplicationContext.startActivityForResult(intent, 1, options)
    }

    @ReactMethod
    fun startClassicScan() {
        sensorManager.startScanning()
    }

    @ReactMethod
    fun reconnectSensors() {
    }

    @ReactMethod
    fun disconnectSensors() {
        sensorManager.disconnectAll()
    }

    @ReactMethod
    fun stopClassicScan() {
        sensorManager.stopScanning()
    }

    @ReactMethod
    fun startMotionStream(macAddress: String, configuration: String) {
        val channelEventEmitter: RNChannelEventEmitter = RNChannelEventEmitter.sharedInstance!!
        // A configuration string that is not a JSON array makes JSONArray throw before any sensor
        // work. The parsed result is stored even when the address turns out to be unknown.
        val dataConfigObject: SensorData = SensorData.fromJson(JSONArray(configuration))
        channelEventEmitter.dataConfiguration = dataConfigObject
        // An unknown address ends the call silently.
        val sensorConnection: SensorConnection = sensorManager.getSensorByAddress(macAddress) ?: return
        sensorManager.connectSensor(sensorConnection)
        val channel: SensorChannel? = sensorManager.getSession(sensorConnection)
        // Without a session no listener is attached, so no data flows for this sensor.
        if (channel == null) {
            return
        }
        channel.listener = RNChannelEventEmitter.sharedInstance!!
    }

    @ReactMethod
    fun stopMotionStream(macAddress: String) {
        val sensorConnection: SensorConnection = sensorManager.getSensorByAddress(macAddress) ?: return
        // This pauses the session without disconnecting; disconnectSensors is the call that drops
        // connections.
        sensorManager.pauseSession(sensorConnection)
    }

    init {
        sensorManager = SensorManager(context!!.applicationContext)
        sensorManager.listener = RNSensorManagerEventEmitter.sharedInstance
    }
}
