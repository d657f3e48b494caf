/*
 * Turns SensorManager connect and disconnect callbacks into JavaScript events carrying the
 * sensor's address. On construction it publishes itself as sharedInstance, and RNSensorManager
 * reads that value once when built to register it as the manager's listener. Unlike the other
 * emitters, it fetches the JS module on every event and returns without emitting if the context or
 * the module is null.
 */
package us.melsavo.rnbridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import app.sensor.SensorConnection
import app.bluetooth.device.SensorListener

class RNSensorManagerEventEmitter(context: ReactApplicationContext?) : ReactContextBaseJavaModule(context), SensorListener {
    var jsModule: RCTDeviceEventEmitter? = null
    var reactContext: ReactApplicationContext? = null
    override fun getName(): String {
        return "RNSensorManagerEventEmitter"
    }

    override fun didDisconnectSensor(sensor: SensorConnection) {
        val eventName: String = SensorConnectionEventType.SensorDidDisconnect.lowerCaseName()
        val sensorMacAddress: String = sensor.device.getAddress()
        val sensorDict: WritableMap = Arguments.createMap()
        // The key here is sensorMac, unlike sensorMacAddress in battery events, so JavaScript
        // listeners must read it by this name.
        sensorDict.putString("sensorMac", sensorMacAddress)
        if (reactContext == null) return
        val jsModule: RCTDeviceEventEmitter = reactContext!!.getJSModule(RCTDeviceEventEmitter::class.java)
                ?: return
        jsModule.emit(eventName, sensorDict)
    }

    override fun didConnectSensor(sensor: SensorConnection) {
        val eventName: String = SensorConnectionEventType.SensorDidConnect.lowerCaseName()
        val sensorMacAddress: String = sensor.device.getAddress()
        val sensorDict: WritableMap = Arguments.createMap()
        // Same payload shape as the disconnect event; only the event name differs.
        sensorDict.putString("sensorMac", sensorMacAddress)
        if (reactContext == null) return
        val jsModule: RCTDeviceEventEmitter = reactContext!!.getJSModule(RCTDeviceEventEmitter::class.java)
                ?: return
        jsModule.emit(eventName, sensorDict)
    }

    companion object {
        var sharedInstance: RNSensorManagerEventEmitter? = null
            private set
    }

    init {
        reactContext = context
        sharedInstance = this
    }
}
