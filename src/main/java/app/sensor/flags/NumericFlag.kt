/*
 * Gives a flag a numeric value, which FlagSet uses as a bit position.
 */
package app.sensor.flags

interface NumericFlag<T : Number?> {
    val value: T
}
