/*
 * One motion sample holding a timestamp, fused quaternion and Euler pose, gravity, angular
 * velocity, and acceleration. getValue picks one component by DataKey. getFrame returns this frame
 * for Raw, or a derived frame from streams for other types, which is null until stored.
 */
package fusion

class SensorFrame(
    var timestamp:Long,
    unused:Byte,
    val fusionQPose:Quaternion,
    val gravity:Vector3,
    val omega:Vector3,
    val accel:Vector3,
    val fusionPose:Vector3 = Vector3())
{
    val streams:MutableMap<StreamType, SensorFrame> = mutableMapOf()

    fun getFrame(stream:StreamType):SensorFrame? = when (stream)
    {
        StreamType.Raw -> this
        else -> streams[stream]
    }

    fun getValue(dataKey:DataKey):Float = when(dataKey)
    {
        DataKey.OrientationQW -> this.fusionQPose.w
        DataKey.OrientationQX -> this.fusionQPose.x
        DataKey.OrientationQY -> this.fusionQPose.y
        DataKey.OrientationQZ -> this.fusionQPose.z
        DataKey.OrientationX -> this.fusionPose.x
        DataKey.OrientationY -> this.fusionPose.y
        DataKey.OrientationZ -> this.fusionPose.z
        DataKey.OmegaX -> this.omega.x
        DataKey.OmegaY -> this.omega.y
        DataKey.OmegaZ -> this.omega.z
        DataKey.AccelX -> this.accel.x
        DataKey.AccelY -> this.accel.y
        DataKey.AccelZ -> this.accel.z
        DataKey.GravityX -> this.gravity.x
        DataKey.GravityY -> this.gravity.y
        DataKey.GravityZ -> this.gravity.z
    }
}
