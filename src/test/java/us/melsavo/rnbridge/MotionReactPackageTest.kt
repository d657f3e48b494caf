/*
 * Checks what the React Native package registers, plus two entry points: the Bluetooth enable
 * request and parsing of a stream configuration. Host supplies the app, the context and the
 * modules.
 */
package us.melsavo.rnbridge

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.image.ReactImageView
import org.json.JSONArray
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.melsavo.testing.Host

@RunWith(RobolectricTestRunner::class)
class MotionReactPackageTest {

    @Test
    fun registersModulesEmittersFirstAndTheCameraViewManager() {
        val host = Host()

        // The three event emitters come first, then the data and sensor managers.
        assertEquals(
            listOf("RNInferenceEngineEventEmitter", "RNChannelEventEmitter", "RNSensorManagerEventEmitter",
                "RNDataManager", "RNSensorManager"),
            host.modules.map { it.name })
        val manager = MotionReactPackage(host.app).createViewManagers(host.context).single()
        assertEquals("RNCameraView", manager.getName())
        // The single view manager is named RNCameraView and creates a ReactImageView.
        assertTrue(manager.createView(ThemedReactContext(host.context, host.app)) is ReactImageView)
    }

    @Test
    fun getBLEPermissionAsksToTurnBluetoothOn() {
        val host = Host()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The context is resumed with an activity first, so getBLEPermission has one to start its
        // request from.
        host.context.onHostResume(activity)

        host.module<RNSensorManager>().getBLEPermission()

        val started = shadowOf(activity).nextStartedActivityForResult
        // The request asks to enable Bluetooth and uses request code 1.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.action)
        assertEquals(1, started.requestCode)
    }

    @Test
    fun sensorDataReadsVectorsAndAxesAndRefusesBrokenConfigurations() {
        val data = SensorData.fromJson(JSONArray("""[{"vectors":["acceleration","omega"],"axis":["x","z"]}]"""))
        // Config names map to display names, acceleration to Acceleration and omega to Angular
        // Velocity; axes stay as given.
        assertEquals("[Acceleration, Angular Velocity]", data.getVectors().toString())
        assertEquals("[x, z]", data.getAxes().toString())

        // An empty array or a missing axis list throws JSONException; vectors given as a string
        // rather than an array throw ClassCastException.
        assertThrows(JSONException::class.java) { SensorData.fromJson(JSONArray("[]")) }
        assertThrows(JSONException::class.java) { SensorData.fromJson(JSONArray("""[{"vectors":[]}]""")) }
        assertThrows(ClassCastException::class.java) {
            SensorData.fromJson(JSONArray("""[{"vectors":"omega","axis":[]}]"""))
        }
    }
}
