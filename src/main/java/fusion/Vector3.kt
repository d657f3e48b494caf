/*
 * Immutable float triple with component-wise add and divide-by-Int; the no-arg constructor gives
 * zeros.
 */
package fusion

class Vector3(val x:Float, val y:Float, val z:Float)
{
    operator fun plus(other:Vector3) = Vector3(this.x + other.x, this.y + other.y, this.z + other.z)
    operator fun div(right:Int) = Vector3(this.x / right, this.y / right, this.z / right)

    constructor():this(0f,0f,0f)
}
