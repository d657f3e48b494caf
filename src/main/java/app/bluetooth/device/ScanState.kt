package app.bluetooth.device

/**
 * Used to enable and disable continuous scanning.
 */
class ScanState private constructor() {

    /**
     * A single shared instance, so every caller sees the same enabled flag.
     */
    companion object {

        /**
         * Global instance accessible from where ever we want to enable
         * or disable scanning.
         */
        val instance: ScanState = ScanState()
    }

    /**
     * By default scan state is enabled.
     */
    var enabled = true
}
