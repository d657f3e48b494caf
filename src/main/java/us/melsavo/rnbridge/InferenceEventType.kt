/*
 * Inference event kinds, each yielding its name lowercased under an English locale, e.g.
 * didloadmodel.
 */
package us.melsavo.rnbridge

import java.util.Locale

enum class InferenceEventType {
    EventDetected,
    NoEventDetected,
    DidLoadModel;

    fun lowerCaseName(): String {
        return this.name.lowercase(Locale.ENGLISH)
    }
}
