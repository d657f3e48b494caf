/*
 * Tests flags in an int bitmask, each flag's value giving its bit: value 3 checks 0b1000.
 */
package app.sensor.flags

class FlagSet<T : NumericFlag<out Number>>(private val bits: Int) {

    operator fun contains(flag: T): Boolean {
        return bits and (1 shl flag.value.toInt()) != 0
    }
}
