/*
 * Holds one smoothing config per stream type, S1, S2 and S3. RNDataManager hands them as a list to
 * its SmoothingEngine.
 */
package us.melsavo.rnbridge

import fusion.StreamType
import motion.sdk.smoothing.SmoothingConfig

internal class SmoothingConfigs {
    companion object {
        private val s1Config: SmoothingConfig = SmoothingConfig(StreamType.S1, 9)
        private val s2Config: SmoothingConfig = SmoothingConfig(StreamType.S2, 17)
        private val s3Config: SmoothingConfig = SmoothingConfig(StreamType.S3, 35)
        val configs: List<SmoothingConfig> = listOf(s1Config, s2Config, s3Config)
    }
}
