package kotlin.k0

/**
 * Left open so that v can extend it, forming the chain t, u, v.
 */
internal open class u : t()
