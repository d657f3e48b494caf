/*
 * Four sensor quantities with display labels from toString; parse is case-sensitive and sends
 * "orientation" and any unknown string to orientation.
 */
package fusion

enum class SensorType(value: Int)
{
    omega(0),
    acceleration(1),
    gravity(2),
    orientation(3);

    override fun toString(): String = when (this)
    {
        omega -> "Angular Velocity"
        acceleration -> "Acceleration"
        gravity -> "Gravity"
        orientation -> "Orientation"
    }

    companion object
    {
        fun parse(name: String): SensorType = when (name)
        {
            "acceleration" -> acceleration
            "omega" -> omega
            "gravity" -> gravity
            else -> orientation
        }
    }
}
