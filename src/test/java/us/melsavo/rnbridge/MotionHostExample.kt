/*
 * Runs one whole session end to end and makes no assertions; the awaits only pace it. A
 * ReactApplicationContext, whose emitter prints each event and hands it to a JavaScript recorder,
 * receives the package's native modules and its view manager. A bonded simulated sensor then
 * connects and streams a battery reading and a swing. The stream is then stopped and the sensor
 * disconnected.
 */
package us.melsavo.rnbridge

import android.app.Activity
import android.bluetooth.BluetoothDevice
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import us.melsavo.testing.JavaScript
import us.melsavo.testing.SENSOR_MAC
import us.melsavo.testing.Sensor
import us.melsavo.testing.metrics
import us.melsavo.testing.motionFlex

/**
 * The start: does the part of a React Native app that loads this package, under Robolectric, with a
 * bonded sensor played by Robolectric's Bluetooth shadows, and prints every event that reaches
 * JavaScript, one line each. Run it with: mvn -q test -Dtest=MotionHostExample
 */
@RunWith(RobolectricTestRunner::class)
class MotionHostExample {

    /**
     * Formats values for printing: maps recursively, arrays as their size in frames, and whole
     * doubles without a fraction.
     */
    private fun show(value: Any?): String = when (value) {
        is WritableMap -> value.toHashMap().entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is WritableArray -> "${value.toArrayList().size} frames"
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        else -> value.toString()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val javaScript = JavaScript()
        val context = ReactApplicationContext(app) { name, data ->
            println("JS <- $name ${show(data)}")
            javaScript.emit(name, data)
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Resuming the context with an activity gives getBLEPermission an activity to start its
        // request from.
        context.onHostResume(activity)

        val motionPackage = MotionReactPackage(app)
        val modules = motionPackage.createNativeModules(context)
        println("Native modules: ${modules.map { it.name }}")
        val viewManager = motionPackage.createViewManagers(context).single()
        val view = viewManager.createView(ThemedReactContext(context, activity))
        println("View manager ${viewManager.getName()} creates ${view.javaClass.simpleName}")
        val sensorManager = modules.filterIsInstance<RNSensorManager>().single()
        val dataManager = modules.filterIsInstance<RNDataManager>().single()

        sensorManager.getBLEPermission()
        // Prints the enable request that getBLEPermission started, with its request code.
        val request = shadowOf(activity).nextStartedActivityForResult
        println("Activity started: ${request.intent.action}, request code ${request.requestCode}")

        // A bonded MelsaVo sensor connects, then streams its battery charge and a forward swing.
        val sensor = Sensor()
        shadowOf(sensor.adapter).setBondedDevices(setOf(sensor.device))
        sensor.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        javaScript.await("sensordidconnect")
        sensorManager.startMotionStream(SENSOR_MAC, """[{"vectors":["acceleration","omega"],"axis":["x","y","z"]}]""")
        // The data manager starts after the stream, so the swing below can be reported as an
        // event.
        dataManager.start()
        // 76 of a full 95 reports as 80 percent.
        sensor.send(metrics(76f))
        // 110 moving frames, then 12 at rest, 10 ms apart.
        sensor.send(*Array(122) { motionFlex(10 * it, if (it < 110) 2f else 0f) })
        javaScript.await("eventdetected")

        sensorManager.stopMotionStream(SENSOR_MAC)
        sensorManager.disconnectSensors()
    }
}
