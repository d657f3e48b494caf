package motion.sdk.smoothing

import fusion.StreamType

/**
 * Smooths into the given stream with a moving mean over windowSize frames.
 */
class SmoothingConfig(val streamType: StreamType, val windowSize: Int)
