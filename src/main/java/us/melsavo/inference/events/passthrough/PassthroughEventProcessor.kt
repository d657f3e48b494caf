/*
 * Sends each event it gets from the buffer on to downstream unchanged, no-events included. While
 * downstream is null, events are dropped.
 */
package us.melsavo.inference.events.passthrough

import us.melsavo.inference.DetectionEvent
import us.melsavo.inference.ModelDescriptor
import us.melsavo.inference.events.EventProcessor

class PassthroughEventProcessor(descriptor: ModelDescriptor) : EventProcessor(descriptor) {
    override fun process(event: DetectionEvent) {
        if (downstream != null) {
            downstream!!.accept(event)
        }
    }
}
