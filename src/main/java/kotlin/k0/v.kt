package kotlin.k0

import java.util.NoSuchElementException

/**
 * Returns the last character of a char sequence.
 * @throws NoSuchElementException if the char sequence is empty.
 */
fun CharSequence.A0(): Char {
    if (isEmpty()) throw NoSuchElementException("Char sequence is empty.")
    return get(lastIndex)
}

/**
 * Returns the single character of a char sequence or `null` if the char sequence does not have exactly one character.
 */
fun CharSequence.B0(): Char? {
    return if (length == 1) get(0) else null
}

internal open class v : u()
