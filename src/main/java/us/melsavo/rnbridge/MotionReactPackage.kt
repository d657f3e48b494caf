/*
 * Registers the bridge's native modules and its camera view manager with React Native.
 */
package us.melsavo.rnbridge

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MotionReactPackage(private val mainContext: Context) : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        // Order matters here. Each of the three emitters sets its sharedInstance in its
        // constructor. RNDataManager and RNSensorManager read those instances while they are being
        // built, so the emitters must be added first.
        modules.add(RNInferenceEngineEventEmitter(reactContext))
        modules.add(RNChannelEventEmitter(reactContext))
        modules.add(RNSensorManagerEventEmitter(reactContext))
        modules.add(RNDataManager(reactContext))
        modules.add(RNSensorManager(reactContext, mainContext))
        return modules
    }

    override fun createViewManagers(
            reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        val managers: MutableList<ViewManager<*, *>> = ArrayList()
        managers.add(RNCameraView(reactContext))
        return managers
    }
}
