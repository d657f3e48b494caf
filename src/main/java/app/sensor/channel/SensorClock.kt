package app.sensor.channel

import java.util.Calendar

/**
 * The sensor clock: milliseconds since local midnight of this calendar's time.
 */
fun Calendar.sensorTimestamp(): Int =
    ((get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)) * 60 + get(Calendar.SECOND)) * 1000 +
        get(Calendar.MILLISECOND)
