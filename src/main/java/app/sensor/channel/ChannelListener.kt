/*
 * Callbacks that receive motion frames and battery charge, each tagged with the channel it came
 * from.
 */
package app.sensor.channel

import fusion.SensorFrame

interface ChannelListener
{
    fun didReceiveMotionData(channel: SensorChannel, frame: SensorFrame)
    fun didReceiveBatteryCharge(channel: SensorChannel, batteryCharge:Int)
}
