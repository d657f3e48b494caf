/*
 * Pairs a predicted label with its window of frames and derives timestamps from that window.
 */
package us.melsavo.inference

import fusion.SensorFrame

/**
 * DetectionEvent emitted from model inference
 */
class DetectionEvent(
  val label: String,
  private val detectionHorizon: Int,
  var buffer: MutableList<SensorFrame>,
) {
  val startTimestamp: Long
    get() = buffer.first().timestamp

  val midTimestamp: Long
    get() {
      // The index counts from the buffer's first frame, so a horizon of 10 reads frame 5.
      val index = detectionHorizon / 2
      return buffer[index].timestamp
    }

  val endTimestamp: Long
    get() = buffer.last().timestamp

  val isNoEvent: Boolean get() = label == "N" || label == ""

}
