package us.melsavo.inference

import fusion.SensorFrame

/**
 * DetectionEvent emitted from model inference
 */
class DetectionEvent(
  val label: String,
  private val detectionHorizon: Int,
  var buffer: List<SensorFrame>,
) {
  /**
   * The first and last calls throw NoSuchElementException on an empty buffer.
   */
  fun getStartTimestamp(): Long {
    return buffer.first().timestamp
  }

  /**
   * For example, a horizon of 50 reads buffer[25]. The index counts from the buffer start, so it
   * also counts any frames before startIndex.
   */
  fun getMidTimestamp(): Long {
    val index = detectionHorizon / 2
    return buffer[index].timestamp
  }

  fun getEndTimestamp(): Long {
    return buffer.last().timestamp
  }

  /**
   * Both "N" and an empty label count as no event.
   */
  fun isNoEvent(): Boolean = label == "N" || label == ""

}
