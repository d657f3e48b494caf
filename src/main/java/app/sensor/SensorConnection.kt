/*
 * Base for sensor links: holds the remote device, transport type, and disconnect hook.
 */
package app.sensor

import android.bluetooth.BluetoothDevice

abstract class SensorConnection(val device:BluetoothDevice, val type:ConnectionType)
{
    abstract fun disconnect()
}
