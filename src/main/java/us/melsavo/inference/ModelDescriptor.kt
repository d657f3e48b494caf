/*
 * Holds a model's settings, loaded as JSON from an app asset and mapped by Gson onto these fields
 * by name.
 */
package us.melsavo.inference

import android.content.Context
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

@Suppress("UNUSED")
@Keep
class ModelDescriptor(
  // Identifiers
  val modelID : Int,
  val modelName : String,
  val projectName: String,
  val experimentName: String,

  // Model parameters
  val msDiff : Int,
  val labels: List<String>,
  val horizonLength : Int,
  val batchSize: Int,
  val motionVectors : Map<String, Int>,
  val epochs: Int,
  val eventDetectionType : Int,
  val normalize: Boolean,
) {
  private class ModelDescriptorTypeToken : TypeToken<ModelDescriptor>()

  /**
   * Zero and empty defaults; Gson builds the object through this constructor, so fields absent
   * from the JSON keep these values.
   */
  constructor() : this(0, "", "", "", 0, listOf(), 0, 0, mapOf(), 0, 0, false)

  companion object {
    @Throws(IOException::class)
    fun loadFromAssets(context: Context, fileName: String): ModelDescriptor {
      val stream: InputStream = context.assets.open(fileName)
      // Joins lines with no separator, dropping line breaks before parsing.
      val jsonString = BufferedReader(InputStreamReader(stream)).readLines().joinToString("") { it }
      return parseJson(jsonString)
    }

    fun parseJson(jsonString: String): ModelDescriptor {
      val gson = Gson()
      // Malformed JSON makes Gson throw rather than return.
      return gson.fromJson(jsonString, ModelDescriptorTypeToken())
    }
  }
}
