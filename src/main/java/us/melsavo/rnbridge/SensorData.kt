/*
 * Holds sensor types and axes parsed from JSON. fromJson reads only the first object of the given
 * array, takes its vectors and axis arrays, and parses each element's string form in order. The
 * getters return the filled lists.
 */
package us.melsavo.rnbridge

import fusion.Axis
import fusion.SensorType
import org.json.JSONArray
import org.json.JSONException

class SensorData {
    private val vectors = ArrayList<SensorType>()
    private val axes = ArrayList<Axis>()

    fun getAxes(): List<Axis> {
        return axes
    }

    fun getVectors(): List<SensorType> {
        return vectors
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(jsonArray: JSONArray): SensorData {
            val data = SensorData()
            val vectorsArray = jsonArray.getJSONObject(0).get("vectors") as JSONArray
            // The outer loop runs once over the single wrapped array; a missing key throws
            // JSONException and a non-array value a ClassCastException.
            for (vector: JSONArray in arrayOf(
                jsonArray.getJSONObject(0)
                    .get("vectors") as JSONArray
            )) {
                for (i in 0 until vector.length()) {
                    data.vectors.add(SensorType.parse(vector[i].toString()))
                }
            }
            for (axis: JSONArray in arrayOf(
                jsonArray.getJSONObject(0)
                    .get("axis") as JSONArray
            )) {
                for (i in 0 until axis.length()) {
                    data.axes.add(Axis.parse(axis[i].toString()))
                }
            }
            return data
        }
    }
}
