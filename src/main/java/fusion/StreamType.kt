/*
 * Raw plus three smoothed streams, each with a numeric code and a serializer key; fromRawValue
 * returns null outside 0–3.
 */
package fusion

enum class StreamType(
    val rawValue:Int,
    val complementaryKey:String
)
{
    Raw(0, "MSYSDataSerializerRawUntransformedPointKey"),
    S1(1, "MSYSDataSerializerSmoothPointKey"),
    S2(2, "MSYSDataSerializerSmoothPointKeyS2"),
    S3(3, "MSYSDataSerializerSmoothPointKeyS3");

    companion object
    {
        fun fromRawValue(value:Int):StreamType? = StreamType.values().firstOrNull { it.rawValue == value }
    }
}
