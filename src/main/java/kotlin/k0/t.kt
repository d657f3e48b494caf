package kotlin.k0

internal open class t
