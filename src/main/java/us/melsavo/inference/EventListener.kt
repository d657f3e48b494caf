/*
 * Callbacks for detections, split by whether the label marks no event.
 */
package us.melsavo.inference

interface EventListener {
    fun didDetectEvent(value: DetectionEvent)
    fun didDetectNoEvent(value: DetectionEvent)
}
