package us.melsavo.rnbridge

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MotionReactPackage(private val mainContext: Context) : ReactPackage {
    /**
     * The order matters: emitters first set the shared instances that RNDataManager and
     * RNSensorManager read during construction.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val packages: MutableList<NativeModule> = ArrayList()
        packages.add(RNInferenceEngineEventEmitter(reactContext))
        packages.add(RNChannelEventEmitter(reactContext))
        packages.add(RNSensorManagerEventEmitter(reactContext))
        packages.add(RNDataManager(reactContext))
        packages.add(RNSensorManager(reactContext, mainContext))
        return packages
    }

    override fun createViewManagers(
            reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        val managers: MutableList<ViewManager<*, *>> = ArrayList()
        managers.add(RNCameraView(reactContext))
        return managers
    }
}
