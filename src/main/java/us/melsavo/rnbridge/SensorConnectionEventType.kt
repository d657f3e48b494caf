/*
 * Sensor connection event kinds; lowerCaseName turns SensorDidConnect into sensordidconnect
 * whatever the device locale.
 */
package us.melsavo.rnbridge

import java.util.Locale

enum class SensorConnectionEventType {
    SensorDidConnect,
    SensorDidDisconnect;

    fun lowerCaseName(): String {
        return this.name.lowercase(Locale.ENGLISH)
    }
}
