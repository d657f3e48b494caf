/*
 * Runs every incoming sensor frame through smoothing. Smoothed frames reach the EventDetector only
 * between start and stop calls from JavaScript. The detector's results go to the inference emitter
 * registered at construction.
 */
package us.melsavo.rnbridge

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import fusion.SensorFrame
import motion.sdk.smoothing.SmoothingEngine
import us.melsavo.inference.EventDetector
import us.melsavo.inference.ModelDescriptor

/***
 * Owns all smoothing configuration and the inference engine
 * Forwards data to the smoothing engine
 * Once started, passes the smoothed data on to the inference engine
 */
class RNDataManager(context: ReactApplicationContext?) : ReactContextBaseJavaModule(context) {
    private val smoothingEngine: SmoothingEngine
    private val modelDescriptor: ModelDescriptor
    private val inferenceEngine: EventDetector
    /**
     * Set by start and cleared by stop. It gates only the detector and leaves smoothing alone.
     */
    private var isStarted = false
    override fun getName(): String {
        return "RNDataManager"
    }

    fun feed(dataPoint: SensorFrame) {
        val smoothed: SensorFrame = smoothingEngine.smooth(dataPoint)
        // Smoothing runs before this check, so the smoothing engine keeps receiving frames while
        // stopped and is already fed when detection resumes.
        if (!isStarted) return
        inferenceEngine.addDataPoint(smoothed)
    }

    @ReactMethod
    fun start() {
        isStarted = true
    }

    @ReactMethod
    fun stop() {
        isStarted = false
    }

    companion object {
        var sharedInstance: RNDataManager? = null
            private set
    }

    /**
     * Loads modelDescriptor.json and model.tflite from the app assets.
     * RNInferenceEngineEventEmitter.sharedInstance must already exist, or null is passed as the
     * listener; MotionReactPackage creates that emitter first.
     */
    init {
        smoothingEngine = SmoothingEngine(SmoothingConfigs.configs)
        modelDescriptor = ModelDescriptor.loadFromAssets(context!!.applicationContext, "modelDescriptor.json")
        sharedInstance = this
        inferenceEngine = EventDetector(getReactApplicationContext().getApplicationContext(), "model.tflite", modelDescriptor, 100)
        inferenceEngine.setListener(RNInferenceEngineEventEmitter.sharedInstance)
    }
}
