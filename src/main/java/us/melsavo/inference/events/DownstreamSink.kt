/*
 * Receives the events an EventProcessor passes on after processing.
 */
package us.melsavo.inference.events

import us.melsavo.inference.DetectionEvent

interface DownstreamSink {
    fun accept(event: DetectionEvent)
}
