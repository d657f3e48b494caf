package us.melsavo.inference.events.duplicates

import us.melsavo.inference.DetectionEvent
import us.melsavo.inference.ModelDescriptor
import us.melsavo.inference.events.EventProcessor

// Merges events with the same label whose mid timestamps lie within maxGap of each other.
internal class DuplicateEventProcessor(descriptor: ModelDescriptor) : EventProcessor(descriptor) {
    /**
     * Half the horizon length times ten, truncated; a horizon of 3 gives 15.
     */
    private val maxGap: Int
    private var pendingEvent: DetectionEvent? = null
    private fun flushPending() {
        if (pendingEvent != null) {
            if (downstream != null) {
                // With no downstream set, the pending event is still cleared and is lost.
                downstream!!.accept(pendingEvent!!)
            }
            pendingEvent = null
        }
    }

    private fun isWithinGap(first: DetectionEvent, second: DetectionEvent): Boolean {
        // Inclusive, so a gap equal to maxGap still counts as a duplicate.
        return Math.abs(first.midTimestamp - second.midTimestamp) <= maxGap
    }

    override fun process(event: DetectionEvent) {
        if (pendingEvent == null) {
            // A no-event is never held as pending; only it is forwarded when nothing is pending.
            pendingEvent = if (event.isNoEvent) null else event
            if (event.isNoEvent && downstream != null) {
                downstream!!.accept(event)
            }
            return
        }
        if (pendingEvent == null) {
            throw RuntimeException(">> [Kestrel] Unreachable statement")
        }
        // A no-event within the gap keeps the pending event open; one outside the gap flushes it.
        if (event.isNoEvent || pendingEvent!!.label == event.label) {
            if (!isWithinGap(pendingEvent!!, event)) {
                // A same-label event out of range is not dropped: it becomes the new pending event.
                flushPending()
                if (!event.isNoEvent) pendingEvent = event
                return
            }
            if (event.isNoEvent) return
            for (frame in event.buffer) {
                if (frame.timestamp > pendingEvent!!.endTimestamp) {
                    pendingEvent!!.buffer.add(frame)
                }
            }
        } else {
            // A different label flushes the pending event and this event becomes the pending one.
            flushPending()
            pendingEvent = event
        }
    }

    init {
        // The same merge rule as EventBuffer: only frames after the pending end are added.
        maxGap = (descriptor.horizonLength / 2.0 * 10).toInt()
    }
}
