/*
 * Receives the events that EventBuffer flushes; EventProcessor implements it to reach process.
 */
package us.melsavo.inference.events

import us.melsavo.inference.DetectionEvent

interface EventSink {
    fun onEvent(event: DetectionEvent)
}
