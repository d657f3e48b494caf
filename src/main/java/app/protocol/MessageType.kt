/*
 * Maps protocol message-type bytes to enum cases.
 */
package app.protocol

enum class MessageType(val rawValue: Byte) {
    Stop(0x15),
    Metrics(0x25),
    RunMotionFlex(0x26),
    MotionFlex(0x27);

    companion object {
        /**
         * Linear search over the cases; an unknown byte returns null.
         */
        fun fromRawValue(rawValue: Byte): MessageType? {
            return values().find { it.rawValue == rawValue }
        }
    }

}
