/*
 * Tests event detection from sensor frames to JavaScript. They cover the data manager emitting
 * detected swings, how often EventDetector runs its model, and how detected events are buffered
 * and deduplicated. Hand-built frames pass through a SmoothingEngine so that their stream entries
 * are filled, because features are read from those streams. The model and its descriptor load from
 * the test assets, and Listener collects what the detector reports.
 */
package us.melsavo.inference

import android.bluetooth.BluetoothDevice
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import fusion.DataKey
import fusion.Quaternion
import fusion.SensorFrame
import fusion.StreamType
import fusion.Vector3
import java.io.IOException
import motion.sdk.smoothing.SmoothingConfig
import motion.sdk.smoothing.SmoothingEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.melsavo.inference.events.DownstreamSink
import us.melsavo.inference.events.EventBuffer
import us.melsavo.inference.events.EventProcessorType
import us.melsavo.inference.events.EventSink
import us.melsavo.inference.events.duplicates.DuplicateEventProcessor
import us.melsavo.rnbridge.RNDataManager
import us.melsavo.rnbridge.RNSensorManager
import us.melsavo.testing.Host
import us.melsavo.testing.SENSOR_MAC
import us.melsavo.testing.Sensor
import us.melsavo.testing.metrics
import us.melsavo.testing.motionFlex

@RunWith(RobolectricTestRunner::class)
class EventDetectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val descriptor = ModelDescriptor.loadFromAssets(app, "modelDescriptor.json")
    /**
     * Windows of one frame, so each stream other than the first StreamType holds a copy of the
     * frame's own values.
     */
    private val rawStreams = SmoothingEngine(StreamType.values().drop(1).map { SmoothingConfig(it, 1) })

    /**
     * Keeps detected events but only counts no-event results.
     */
    private class Listener : EventListener {
        val events = mutableListOf<DetectionEvent>()
        var noEvents = 0
        override fun didDetectEvent(value: DetectionEvent) { events.add(value) }
        override fun didDetectNoEvent(value: DetectionEvent) { noEvents++ }
    }

    /**
     * Builds a frame with identity orientation, gravity along z (9.81 by default) and acceleration
     * along x, with its streams filled by rawStreams.
     */
    private fun frame(timestamp: Long, accelX: Float, gravityZ: Float = 9.81f) = rawStreams.smooth(
        SensorFrame(timestamp, 0, Quaternion(1f, 0f, 0f, 0f), Vector3(0f, 0f, gravityZ), Vector3(), Vector3(accelX, 0f, 0f)))

    /**
     * A DetectionEvent whose buffer holds one resting frame per given timestamp.
     */
    private fun event(label: String, vararg timestamps: Long) =
        DetectionEvent(label, 10, timestamps.map { frame(it, 0f) }.toMutableList())

    /** 110 frames of a forward swing, then 12 at rest, 10 ms apart, then a Metrics packet. */
    private fun swing(host: Host) {
        val sensor = Sensor()
        sensor.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        host.js.await("sensordidconnect")
        host.module<RNSensorManager>().startMotionStream(SENSOR_MAC, """[{"vectors":["omega"],"axis":["x"]}]""")
        // Packets are 10 ms apart, and the closing Metrics packet's battery event is awaited, so
        // the swing has been handled by then.
        sensor.send(*Array(122) { motionFlex(10 * it, if (it < 110) 2f else 0f) }, metrics(50f))
        host.js.await("didreceivebatterycharge")
    }

    @Test
    fun startedDataManagerSendsDetectedEventsToJavaScript() {
        val host = Host()
        host.module<RNDataManager>().start()
        swing(host)

        assertEquals(listOf("sensordidconnect", "eventdetected", "didreceivebatterycharge"), host.js.events.map { it.first })
        val event = host.js.named("eventdetected").single().toHashMap()["motionEvent"] as WritableMap
        val values = event.toHashMap()
        assertEquals("Swing", values["label"])
        // 116 frames 10 ms apart span 115 × 10 = 1150 ms, and the buffer starts and ends at the
        // event's start and end.
        assertEquals(1150.0, values["end"] as Double - values["start"] as Double, 0.0)
        val buffer = (values["buffer"] as WritableArray).toArrayList().map { (it as WritableMap).toHashMap() }
        assertEquals(116, buffer.size)
        assertEquals(values["start"], buffer.first()["timestamp"])
        assertEquals(values["end"], buffer.last()["timestamp"])
    }

    @Test
    fun stoppedDataManagerSendsNoEvents() {
        val host = Host()
        host.module<RNDataManager>().start()
        host.module<RNDataManager>().stop()
        swing(host)

        assertTrue(host.js.named("eventdetected").isEmpty())
    }

    @Test
    fun duplicatesProcessorMergesSameLabelEventsWithinTheGap() {
        val detector = EventDetector(app, "model.tflite", descriptor, 100, EventProcessorType.Duplicates)
        val listener = Listener()
        detector.setListener(listener)
        // Two bursts of movement, frames 0 to 109 and 122 to 133, with 12 resting frames between
        // them.
        val moving = (0L..109L) + (122L..133L)

        (0L..163L).forEach { detector.addDataPoint(frame(it, if (it in moving) 2f else 0f)) }

        // The Duplicates processor merges both bursts into one event covering 0 to 133, and no
        // no-event result is reported.
        assertEquals((0L..133L).toList(), listener.events.single().buffer.map { it.timestamp })
        assertEquals(0, listener.noEvents)
    }

    @Test
    fun inferenceWaitsForAFullWindowThenRunsEverySixthFrameAndTiesGoToTheFirstLabel() {
        val detector = EventDetector(app, "model.tflite", descriptor, 100)
        val listener = Listener()
        detector.setListener(listener)
        // Records the no-event count after each frame; with zero gravity and acceleration, the
        // result is reported as a no-event.
        val counts = (0L until 116L).map {
            detector.addDataPoint(frame(it, 0f, gravityZ = 0f))
            listener.noEvents
        }

        // The first run comes at the 110th frame (index 109), and the next at the 116th (index
        // 115), six frames later.
        assertEquals(0, counts[108])
        assertEquals(1, counts[109])
        assertEquals(1, counts[114])
        assertEquals(2, counts[115])
        assertTrue(listener.events.isEmpty())
    }

    @Test(expected = IOException::class)
    fun theDetectorLoadsTheModelAtTheGivenPath() {
        // A model path missing from the assets makes the constructor throw IOException.
        EventDetector(app, "missing.tflite", descriptor)
    }

    @Test
    fun eventBufferMergesEventsUntilANoEventFlushesThem() {
        val flushed = mutableListOf<DetectionEvent>()
        val buffer = EventBuffer()
        buffer.setSink(object : EventSink { override fun onEvent(event: DetectionEvent) { flushed.add(event) } })

        // The two Swing events overlap at 2 and 3 and merge into one buffer holding 0 to 5, each
        // once.
        buffer.submit(event("Swing", 0, 1, 2, 3))
        buffer.submit(event("Swing", 2, 3, 4, 5))
        // The first no-event flushes the merged Swing. Of the two N events, only the one starting
        // at 7 is flushed, when Swing at 8 arrives; that Swing stays pending.
        buffer.submit(event("N", 6))
        buffer.submit(event("N", 7))
        buffer.submit(event("Swing", 8))

        assertEquals(listOf("Swing", "N"), flushed.map { it.label })
        assertEquals(listOf(0L, 1L, 2L, 3L, 4L, 5L), flushed[0].buffer.map { it.timestamp })
        assertEquals(7L, flushed[1].startTimestamp)
    }

    @Test
    fun duplicatesAreSameLabelEventsWhoseMidpointsAreWithinTheGap() {
        val accepted = mutableListOf<DetectionEvent>()
        val processor = DuplicateEventProcessor(descriptor)
        processor.downstream = object : DownstreamSink { override fun accept(event: DetectionEvent) { accepted.add(event) } }
        // Six frames ending at the given time, so the event's end timestamp is at and its midpoint
        // is at - 2.5.
        fun mid(label: String, at: Long) = event(label, *LongArray(6) { at - 5 + it })

        processor.process(mid("N", 50))
        // The Swing midpoints 97.5 and 147.5 are 50 apart and fold into the event ending at 150;
        // 198.5 is 51 from 147.5 and stays separate.
        processor.process(mid("Swing", 100))
        processor.process(mid("Swing", 150))
        processor.process(mid("Swing", 201))
        processor.process(mid("N", 300))
        processor.process(mid("Swing", 400))
        processor.process(mid("Other", 410))
        processor.process(mid("Swing", 600))

        // Events out of the gap, or with another label, flush the pending one and take its place.
        assertEquals(listOf(50L, 150L, 201L, 400L, 410L), accepted.map { it.endTimestamp })
        assertEquals(listOf("N", "Swing", "Swing", "Swing", "Other"), accepted.map { it.label })
    }

    @Test
    fun descriptorNamesTheVectorsThatFeaturesReadFromTheirStreams() {
        assertEquals(listOf("N", "Swing"), descriptor.labels)
        assertEquals(10, descriptor.horizonLength)
        assertEquals(1, descriptor.motionVectors["accelX"])
        val frame = frame(0, 0f)
        // By SensorFrame's argument order, S1 carries acceleration 1, 2, 3, S2 omega 4, 5, 6, and
        // S3 gravity 7, 8, 9.
        frame.streams[StreamType.S1] = SensorFrame(0, 0, Quaternion(0f, 0f, 0f, 0f), Vector3(), Vector3(), Vector3(1f, 2f, 3f))
        frame.streams[StreamType.S2] = SensorFrame(0, 0, Quaternion(0f, 0f, 0f, 0f), Vector3(), Vector3(4f, 5f, 6f), Vector3())
        frame.streams[StreamType.S3] = SensorFrame(0, 0, Quaternion(0f, 0f, 0f, 0f), Vector3(7f, 8f, 9f), Vector3(), Vector3())

        val features = FeatureBuilder(descriptor).extractFeatures(listOf(frame(0, 5f), frame), 1)

        // The features come from the second frame's streams, ordered omega, then acceleration,
        // then gravity; the first frame's raw 5 does not appear.
        assertEquals(listOf(4f, 5f, 6f, 1f, 2f, 3f, 7f, 8f, 9f), features)
        assertEquals(DataKey.AccelX, DataKey.parse("accelX"))
    }
}
