package us.melsavo.inference

import fusion.DataKey
import fusion.SensorFrame
import fusion.StreamType

/**
 * Convert live sensor frame buffer to batch input tensor array
 */

@Suppress("RedundantSetter", "unused")
class FeatureBuilder(private val modelDescriptor: ModelDescriptor) {
  @Suppress("unused")
  private class MotionVectorComparator : Comparator<DataKey> {
    override fun compare(o1: DataKey, o2: DataKey): Int {
      return compareValues(o1.rawValue, o2.rawValue)
    }
  }

  private val sortedVectors: List<DataKey>

  init {
    // The assertion throws during construction if a motionVectors key names no known DataKey.
    sortedVectors = modelDescriptor.motionVectors.entries.map {x -> DataKey.parse(x.key)!!}.sortedWith(
      MotionVectorComparator())
  }

  fun extractFeatures(buffer: List<SensorFrame>, startIndex: Int): MutableList<Float> {
    val features: MutableList<Float> = mutableListOf()
    // lastIndex is inclusive, so a buffer of startIndex + horizonLength frames yields
    // horizonLength frames. Each frame adds one value per vector, in sorted order.
    for (currentIndex in startIndex .. buffer.lastIndex) {
      val frame = buffer[currentIndex]

      for (vector in sortedVectors) {
        // The descriptor map gives the stream type that each vector is read from.
        val streamType = modelDescriptor.motionVectors.getValue(vector.toString().replaceFirstChar { it.lowercase() })

        // Get the appropriate source stream from motionVectors mapping contained in descriptor if there is a mismatch i.e an error it will simply crash
        val source = frame.streams[StreamType.fromRawValue(streamType)!!]!!
        features.add(source.getValue(vector))
      }
    }
    return features
  }
}
