package motion.sdk.smoothing

import fusion.Quaternion
import fusion.SensorFrame

/**
 * Moving means of the incoming frames, one window per config.
 */
class SmoothingEngine(private val configs: List<SmoothingConfig>) {

    /**
     * There is one window per config, matched by index, and each window keeps at most that
     * config's windowSize frames.
     */
    private val windows = configs.map { ArrayDeque<SensorFrame>() }

    /**
     * Adds the frame to every window and puts each window's mean into the frame's stream of that
     * config; the frame's own raw values are kept.
     */
    fun smooth(frame: SensorFrame): SensorFrame {
        configs.forEachIndexed { i, config ->
            val window = windows[i]
            // The frame is added before trimming, so a window is never empty when its mean is
            // taken. That keeps the division by n and reduce from running on nothing.
            window.addLast(frame)
            // With windowSize 2, the third frame pushes out the first, leaving the newest two.
            if (window.size > config.windowSize) {
                window.removeFirst()
            }
            frame.streams[config.streamType] = mean(window, frame.timestamp)
        }
        return frame
    }

    /**
     * Every vector is averaged component-wise and the result takes the newest frame's timestamp.
     * For example, accel.x values of 3 and 7 give 5.
     */
    private fun mean(window: List<SensorFrame>, timestamp: Long): SensorFrame {
        val n = window.size
        return SensorFrame(
            timestamp,
            0,
            Quaternion(
                window.map { it.fusionQPose.w }.sum() / n,
                window.map { it.fusionQPose.x }.sum() / n,
                window.map { it.fusionQPose.y }.sum() / n,
                window.map { it.fusionQPose.z }.sum() / n,
            ),
            window.map { it.gravity }.reduce { a, b -> a + b } / n,
            window.map { it.omega }.reduce { a, b -> a + b } / n,
            window.map { it.accel }.reduce { a, b -> a + b } / n,
            window.map { it.fusionPose }.reduce { a, b -> a + b } / n,
        )
    }
}
