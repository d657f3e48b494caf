/*
 * Bridges detector callbacks to JavaScript. Each detected event is emitted under the name from
 * InferenceEventType.EventDetected.lowerCaseName(), and no-event callbacks are ignored. The
 * constructor sets sharedInstance, and RNDataManager reads it at construction to register this
 * module as the detector's listener. This module must therefore exist before RNDataManager.
 */
package us.melsavo.rnbridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import us.melsavo.inference.DetectionEvent
import us.melsavo.inference.EventListener

class RNInferenceEngineEventEmitter(private val reactContext: ReactApplicationContext?) : ReactContextBaseJavaModule(reactContext), EventListener {
    var jsModule: RCTDeviceEventEmitter? = null
    override fun getName(): String {
        return "RNInferenceEngineEventEmitter"
    }

    /**
     * The emitter module is fetched on the first detected event rather than at construction, then
     * reused for all later events.
     */
    fun configureJSModule() {
        if (jsModule == null) {
            jsModule = reactContext?.getJSModule(RCTDeviceEventEmitter::class.java)
        }
    }

    override fun didDetectEvent(motionEvent: DetectionEvent) {
        configureJSModule()
        val params: WritableMap = Arguments.createMap()
        // toMap turns the event into a map nested under "motionEvent".
        params.putMap("motionEvent", motionEvent.toMap())
        jsModule!!.emit(InferenceEventType.EventDetected.lowerCaseName(), params)
    }

    override fun didDetectNoEvent(motionEvent: DetectionEvent) {}

    companion object {
        var sharedInstance: RNInferenceEngineEventEmitter? = null
            private set
    }

    init {
        sharedInstance = this
    }
}
