/*
 * Receives sensor channel callbacks and routes them. Battery readings become JavaScript events,
 * and motion frames go to the shared RNDataManager. On construction it sets itself as
 * sharedInstance, and RNSensorManager attaches that instance as the listener of each channel it
 * starts. The JS emitter module is looked up on the first battery event and then cached.
 */
package us.melsavo.rnbridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import fusion.SensorFrame
import app.sensor.channel.ChannelListener
import app.sensor.channel.SensorChannel

class RNChannelEventEmitter(context: ReactApplicationContext?) : ReactContextBaseJavaModule(context), ChannelListener {
    var jsModule: RCTDeviceEventEmitter? = null
    var dataConfiguration: SensorData? = null
    var params: WritableMap? = null
    var reactContext: ReactApplicationContext? = null
    override fun getName(): String {
        return "RNChannelEventEmitter"
    }

    fun configureJSModule() {
        if (jsModule == null) {
            jsModule = reactContext?.getJSModule(RCTDeviceEventEmitter::class.java)
        }
    }

    override fun didReceiveBatteryCharge(channel: SensorChannel, batteryPct: Int) {
        configureJSModule()
        params = Arguments.createMap()
        // The payload keys are sensorMacAddress and batteryPct, and a fresh map is created for
        // every event.
        params!!.putString("sensorMacAddress", channel.sensor.device.address)
        params!!.putInt("batteryPct", batteryPct)
        jsModule!!.emit(DeviceEventType.DidReceiveBatteryCharge.lowerCaseName(), params)
    }

    override fun didReceiveMotionData(channel: SensorChannel, dataPoint: SensorFrame) {
        // Frames that arrive while no RNDataManager has been built are dropped.
        val dataManager: RNDataManager? = RNDataManager.sharedInstance
        if (dataManager != null) {
            dataManager.feed(dataPoint)
        }
    }

    companion object {
        var sharedInstance: RNChannelEventEmitter? = null
            private set
    }

    init {
        this.reactContext = context
        sharedInstance = this
    }
}
