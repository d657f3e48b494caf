/*
 * Flag values for the fields a motion payload's mask can announce.
 */
package app.protocol.handler

import app.sensor.flags.NumericFlag

internal enum class MotionField(override val value: Byte) : NumericFlag<Byte> {
    Calibration(0x0),
    Orientation(0x1),
    GravityAccel(0x2),
    LinearAccel(0x3),
    IMUAccel(0x4),
    IMUGyro(0x5),
    IMUMag(0x6),
    Environment(0x7),
    MagHeading(0x8);
}
