/*
 * Three coordinate axes with lowercase names; parse maps any unrecognised name, including
 * uppercase ones, to x.
 */
package fusion

enum class Axis(value:Int)
{
    x(0),
    y(1),
    z(2);

    override fun toString(): String = when(this)
    {
        x -> "x"
        y -> "y"
        z -> "z"
    }

    companion object
    {
        fun parse(name:String):Axis = when(name)
        {
            "x" -> x
            "y" -> y
            "z" -> z
            else -> x
        }
    }
}
