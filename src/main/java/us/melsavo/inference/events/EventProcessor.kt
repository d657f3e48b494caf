/*
 * Base for event processors: submitted detections first go through a private EventBuffer, which
 * hands merged events and no-events back through onEvent to the subclass's process.
 */
package us.melsavo.inference.events

import us.melsavo.inference.DetectionEvent
import us.melsavo.inference.ModelDescriptor

abstract class EventProcessor(descriptor: ModelDescriptor) : EventSink {
    private val buffer = EventBuffer()
    var downstream: DownstreamSink? = null
    override fun onEvent(event: DetectionEvent) {
        process(event)
    }

    fun submit(event: DetectionEvent) {
        buffer.submit(event)
    }

    abstract fun process(event: DetectionEvent)

    /**
     * If this registration were missing, the buffer's flushes would go to a null sink and never
     * reach process.
     */
    init {
        buffer.setSink(this)
    }
}
