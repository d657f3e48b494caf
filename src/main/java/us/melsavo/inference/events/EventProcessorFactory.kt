/*
 * Picks the processor for the configured EventProcessorType. None forwards every buffered event
 * unchanged, and Duplicates merges same-label events that lie close in time. The when is
 * exhaustive, so a new enum value will not compile until it has a branch.
 */
package us.melsavo.inference.events

import us.melsavo.inference.ModelDescriptor
import us.melsavo.inference.events.duplicates.DuplicateEventProcessor
import us.melsavo.inference.events.passthrough.PassthroughEventProcessor

class EventProcessorFactory(private val eventProcessorType: EventProcessorType) {
    fun create(descriptor: ModelDescriptor): EventProcessor {
        return when (eventProcessorType) {
            EventProcessorType.None -> PassthroughEventProcessor(descriptor)
            EventProcessorType.Duplicates -> DuplicateEventProcessor(descriptor)
        }
    }
}
