/*
 * Sixteen numbered keys, each selecting one float from a SensorFrame: quaternion and Euler
 * orientation, angular velocity, acceleration and gravity.
 */
package fusion

import java.util.Locale

enum class DataKey(
    val rawValue:Int)
{
    OrientationQW(0),
    OrientationQX(1),
    OrientationQY(2),
    OrientationQZ(3),

    OrientationX(4),
    OrientationY(5),
    OrientationZ(6),

    OmegaX(7),
    OmegaY(8),
    OmegaZ(9),

    AccelX(10),
    AccelY(11),
    AccelZ(12),

    GravityX(13),
    GravityY(14),
    GravityZ(15);

    companion object
    {
        // Case-insensitive match in the default locale, so "accelx" gives AccelX; returns null
        // when nothing matches.
        fun parse(name:String):DataKey? = DataKey.values().find { it.name.toLowerCase(Locale.getDefault()) == name.toLowerCase(Locale.getDefault()) }
    }
}
