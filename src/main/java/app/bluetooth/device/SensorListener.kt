package app.bluetooth.device

import app.sensor.SensorConnection

/**
 * This interface will provide callback functions that will allow us to respond
 * asynchronously to Sensor events.
 */
interface SensorListener {

    /**
     * Will be called after a connection has been made to a sensor.
     */
    fun didConnectSensor(sensor: SensorConnection)

    /**
     * Will be called after data processing has stopped and all references to the
     * sensor have been removed.
     */
    fun didDisconnectSensor(sensor: SensorConnection)
}
