/*
 * Tags each telemetry block with the integer FlagSet checks.
 */
package sensor.telemetry

import app.sensor.flags.NumericFlag

enum class BlockType(override val value: Int) : NumericFlag<Int> {
    CPU(0),
    Battery(1),
    Communication(2),
    IMU(3),
    Storage(4),
    Location(5)
}
