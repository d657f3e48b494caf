package us.melsavo.inference.events

import us.melsavo.inference.DetectionEvent

// Collects consecutive detections into one pending event until a no-event arrives.
class EventBuffer {
    private var previousEvent: DetectionEvent? = null
    private var pendingEvent: DetectionEvent? = null
    private var sink: EventSink? = null
    private fun accumulate(event: DetectionEvent) {
        // The first detection after start-up or after a no-event opens a new pending event instead
        // of merging into the previous one.
        if (previousEvent == null || previousEvent!!.isNoEvent) {
            pendingEvent = event
        } else {
            // Only frames newer than the end of the pending event are merged in
            for (frame in event.buffer) {
                // Frames at or before the pending end are dropped so overlapping windows add no
                // repeats.
                if (frame.timestamp > pendingEvent!!.endTimestamp) {
                    pendingEvent!!.buffer.add(frame)
                }
            }
        }
    }

    private fun flush(event: DetectionEvent) {
        if (pendingEvent != null) {
            // The pending event goes out alone; the no-event that closed it is not forwarded in
            // that case.
            sink?.onEvent(pendingEvent!!)
            pendingEvent = null
        } else {
            // With nothing pending, the no-event itself is passed on, so runs of no-events each
            // reach the sink.
            sink?.onEvent(event)
        }
    }

    fun submit(event: DetectionEvent) {
        if (event.isNoEvent) {
            flush(event)
        } else {
            accumulate(event)
        }
        // Set after handling, so accumulate sees the event before this one.
        previousEvent = event
    }

    fun setSink(sink: EventSink?) {
        this.sink = sink
    }
}
