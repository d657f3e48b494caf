package kotlin.k0

internal object w {
    /**
     * Platform-specific newline character(s): "\n" on UNIX, "\r\n" on Windows.
     */
    @JvmField
    val a: String = System.getProperty("line.separator")!!
}
