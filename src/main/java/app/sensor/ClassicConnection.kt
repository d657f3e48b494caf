/*
 * Classic Bluetooth sensor connection; disconnect closes the socket, swallowing any IOException.
 */
package app.sensor

import android.bluetooth.BluetoothSocket
import java.io.IOException

class ClassicConnection(val socket:BluetoothSocket):SensorConnection(socket.remoteDevice, ConnectionType.Classic)
{
    override fun disconnect() { try { socket.close() } catch (e:IOException) {} }
}
