package app.sensor.flags

interface NumericFlag<T : Number?> {
    fun getValue(): T
}
