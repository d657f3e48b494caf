package us.melsavo.inference

import android.content.Context
import android.content.res.AssetFileDescriptor
import fusion.SensorFrame
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter
import us.melsavo.inference.events.DownstreamSink
import us.melsavo.inference.events.EventProcessor
import us.melsavo.inference.events.EventProcessorFactory
import us.melsavo.inference.events.EventProcessorType

/**
 * @param context the [Context] of the android app asset directory
 */

@Suppress("unused")
class EventDetector (
  private val context: Context,
  mlModelPath: String,
  private val descriptor : ModelDescriptor,
  private val startIndex: Int = 0,
  eventProcessorType: EventProcessorType = EventProcessorType.None
  ) : DownstreamSink {
  private var listener: EventListener? = null
  private var stopped: Boolean = false
  @Suppress("unused")
  private val processor: EventProcessor
  private val threshold: Int = 5
  /**
   * Starting at threshold lets the first full window run inference at once.
   */
  private var counter: Int = threshold

  private val modelBuffer : MappedByteBuffer = loadModel(mlModelPath)
  private val interpreter = Interpreter(modelBuffer)
  private var buffer = mutableListOf<SensorFrame>()
  private val featureBuilder: FeatureBuilder
  /**
   * The shape is [1][horizonLength][vector count][1]. It is allocated once and overwritten on
   * every run.
   */
  private val inputTensor = Array(1) { Array(descriptor.horizonLength) { Array(descriptor.motionVectors.size) { FloatArray(1) } }}
  /**
   * Holds one score per label, and its index must match descriptor.labels.
   */
  private val outputTensor = Array(1) { FloatArray(descriptor.labels.size)}

  private fun getWindowSize(): Int { return startIndex + descriptor.horizonLength }

  private fun runInference(): DetectionEvent {
    val features = featureBuilder.extractFeatures(buffer, startIndex)
    // Features arrive frame by frame with the vectors in sorted order, so this fills
    // [frame][vector] row by row.
    for (i in 0 until descriptor.horizonLength) {
      for (j in 0 until descriptor.motionVectors.size) {
        inputTensor[0][i][j][0] = features[0]
        features.removeAt(0)
      }
    }

    interpreter.allocateTensors()
    interpreter.run(inputTensor, outputTensor)
    val maxResult = outputTensor[0].maxOrNull()!!
    // indexOfFirst returns the first maximum, so ties resolve to the lower label index.
    val predictedIndex = outputTensor[0].indexOfFirst { it == maxResult }

    val buf: MutableList<SensorFrame> = mutableListOf()
    // A copy is taken so that later changes to buffer do not alter the emitted event.
    buf.addAll(buffer)

    return DetectionEvent(label=descriptor.labels[predictedIndex], detectionHorizon=descriptor.horizonLength, buffer = buf)
  }


  override fun accept(value: DetectionEvent) {
    if (value.isNoEvent) {
      listener?.didDetectNoEvent(value)
    } else {
      listener?.didDetectEvent(value)
    }
  }

  init {

    // Initialize the FeatureBuilder with input data from descriptor file
    featureBuilder = FeatureBuilder(descriptor)

    // Create EventProcessor from factory with detection type from descriptor
    processor = EventProcessorFactory(eventProcessorType).create(descriptor)

    // One-shot setDownstream call for the processor in this detector
    processor.downstream = this
  }

  fun addDataPoint(dataPoint: SensorFrame) {
    if (stopped) return
    buffer.add(dataPoint)
    // Keeps at most startIndex + horizonLength frames by dropping the oldest one.
    if (buffer.size > getWindowSize()) {
      buffer.removeAt(0)
    }

    // Wait for the buffer to populate before starting model inference
    if (buffer.size < getWindowSize()) return

    // Run inference and submit to processor every `threshold` predictions
    if (counter < threshold) {
      counter += 1
      return
    }

    // Reset counter before inference and submit to processor
    counter = 0
    val value = runInference()
    processor.submit(value)
  }

  /**
   *  Load the TensorFlow Lite model from a file in the assets.
   */
  @Throws(IOException::class)
  fun loadModel(modelPath: String): MappedByteBuffer {
    val assetFileDescriptor: AssetFileDescriptor = context.assets.openFd(modelPath)
    val fileInputStream = FileInputStream(assetFileDescriptor.fileDescriptor)
    val fileChannel: FileChannel = fileInputStream.channel
    val startOffset = assetFileDescriptor.startOffset
    val declaredLength = assetFileDescriptor.declaredLength

    // Maps only this asset's region, from startOffset for declaredLength bytes, read-only. The
    // mapping stays valid after the stream and the descriptor are closed.
    val model = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
    fileInputStream.close()
    assetFileDescriptor.close()
    return model
  }

  fun setListener(value: EventListener?) { listener = value }
}
