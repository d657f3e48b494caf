/*
 * Device event kinds, each giving its name lowercased under a fixed English locale.
 */
package us.melsavo.rnbridge

import java.util.Locale

enum class DeviceEventType {
    DidReceiveData,
    DidReceiveBatteryCharge;

    fun lowerCaseName(): String {
        return this.name.lowercase(Locale.ENGLISH)
    }
}
