/*
 * Bluetooth Low Energy sensor connection around a GATT client; disconnecting closes that client.
 */
package app.sensor

import android.bluetooth.BluetoothGatt

class LowEnergyConnection(gatt:BluetoothGatt) : SensorConnection(gatt.device, ConnectionType.LowEnergy)
{
    var gatt:BluetoothGatt = gatt
        private set
    override fun disconnect() { gatt.close() }
}
