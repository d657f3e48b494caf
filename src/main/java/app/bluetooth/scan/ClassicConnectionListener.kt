/*
 * Callbacks for classic Bluetooth devices that ask to disconnect, connect with an open socket, or
 * disconnect.
 */
package app.bluetooth.scan

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

interface ClassicConnectionListener {

    fun onDisconnectRequested(device: BluetoothDevice)

    fun onConnected(device: BluetoothDevice, socket: BluetoothSocket)

    fun onDisconnected(device: BluetoothDevice)
}
