/*
 * Stand-in for the vendor's document-recognition engine that the partner flag names, which can't
 * be had here. It takes the picture and the recognition template and recognises no fields: both
 * field sets come back empty.
 */
package docrecognition

import android.graphics.Bitmap
import org.json.JSONObject

/** What the engine read: the template's fields and the machine-readable zone's fields. */
class RecognitionResult(val templateFields: JSONObject, val mrzFields: JSONObject)

object DocumentRecognitionEngine {
    fun recognize(image: Bitmap, template: JSONObject): RecognitionResult = RecognitionResult(JSONObject(), JSONObject())
}
