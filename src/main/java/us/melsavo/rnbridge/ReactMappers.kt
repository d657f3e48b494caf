/*
 * Converts fusion sensor values and detection events into React Native bridge maps for JavaScript.
 * A DetectionEvent becomes label, start, end and a buffer array, where each SensorFrame goes
 * through sampleToMap, which nests quaternion and vector maps. All numbers are written as doubles.
 */
package us.melsavo.rnbridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import fusion.Quaternion
import fusion.SensorFrame
import fusion.StreamType
import fusion.Vector3
import us.melsavo.inference.DetectionEvent

/**
 * Keeps frame order, and an empty list yields an empty array.
 */
private fun bufferToArray(list: List<SensorFrame>): WritableArray {
    val array = Arguments.createArray()
    for (item in list) {
        array.pushMap(item.sampleToMap())
    }
    return array
}

fun Quaternion.toMap(): WritableMap {
    val map = Arguments.createMap()
    map.putDouble("w", this.w.toDouble())
    map.putDouble("x", this.x.toDouble())
    map.putDouble("y", this.y.toDouble())
    map.putDouble("z", this.z.toDouble())

    return map
}

fun Vector3.toMap(): WritableMap {
    val map = Arguments.createMap()
    map.putDouble("x", this.x.toDouble())
    map.putDouble("y", this.y.toDouble())
    map.putDouble("z", this.z.toDouble())

    return map
}

fun SensorFrame.sampleToMap(): WritableMap {
    val map = Arguments.createMap()
    val complementary = Arguments.createMap()

    for (streamType in StreamType.values()) {
        // Streams absent from this frame are skipped, so complementaryData holds only present
        // streams, keyed by each type's complementaryKey.
        val frame = this.streams[streamType] ?: continue
        complementary.putMap(streamType.complementaryKey, frame.sampleToMap())
    }
    map.putMap("complementaryData", complementary)
    map.putDouble("timestamp", this.timestamp.toDouble())
    map.putMap("fusionPose", this.fusionPose.toMap())
    map.putMap("fusionQPose", this.fusionQPose.toMap())
    map.putMap("accel", this.accel.toMap())
    map.putMap("omega", this.omega.toMap())
    map.putMap("gravity", this.gravity.toMap())
    return map
}

fun DetectionEvent.toMap(): WritableMap {
    val map = Arguments.createMap()

    map.putString("label", this.label)
    map.putDouble("start", this.startTimestamp.toDouble())
    map.putDouble("end", this.endTimestamp.toDouble())

    // Each buffered frame becomes a full sample map, so the event carries its raw samples
    // alongside its label.
    val buffer = bufferToArray(this.buffer)
    map.putArray("buffer", buffer)

    return map
}
