/*
 * Turns bitmaps into upload-ready forms. One form is a Base64 string of a JPEG encoding; the other
 * is a PNG file in the app's private directory.
 */
package app.images.storage

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ImagesPreparingForUploadUseCase(
    private val applicationContext: Context
) {

    /**
     * Resolved on each access; getDir creates the private directory when it is missing.
     */
    private val directory: File
        get() = applicationContext.getDir("gallaza", Context.MODE_PRIVATE)

    suspend fun encodeToBase64(bitmap: Bitmap): String {
        // A recycled bitmap can't be compressed, so an empty string is returned instead.
        if (bitmap.isRecycled) {
            return ""
        }
        val baos = ByteArrayOutputStream()
        // JPEG at quality 90; Base64.DEFAULT wraps the output with line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

     fun saveBitmapToFile(bitmap: Bitmap): File? {
        // The file name is the bitmap's hashCode, so saving the same Bitmap object again replaces
        // its earlier file.
        val file = File(directory, bitmap.hashCode().toString())

        return try {
            if (file.exists()) {
                file.delete()
            }

            file.createNewFile()

            val byteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 0 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream)
            val bitmapData = byteArrayOutputStream.toByteArray()

            //write the bytes in file
            FileOutputStream(file).use { fileOutputStream ->
                fileOutputStream.write(bitmapData)
                fileOutputStream.flush()
            }

            file
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while creating or writing the file yields null.
            null
        }
    }

}
