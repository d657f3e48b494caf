package app.sensor

import android.bluetooth.BluetoothGatt

/**
 * The gatt handle can only be assigned from inside this class.
 */
class LowEnergyConnection protected constructor() : SensorConnection(null!!, null!!)
{
    lateinit var gatt:BluetoothGatt
        private set
    override fun disconnect() { gatt.close() }
}
