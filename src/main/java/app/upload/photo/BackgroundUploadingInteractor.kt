/*
 * Stores captured photo bytes for each step in the repository and packs a step's stored pages into
 * a zip archive in the app cache directory. It then saves that file back under the step and passes
 * upload work to the repository. Callers add photos with addPhoto and then call zipAndSaveStep for
 * the step. startUpload binds the repository's work to the given disposable, token and key.
 */
package app.upload.photo

import android.content.Context
import app.obrelia.BackgroundUploadingRepository
import io.reactivex.disposables.CompositeDisposable
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BackgroundUploadingInteractor(
        private val backgroundUploadingRepository: BackgroundUploadingRepository,
        private val applicationContext: Context) {

    fun addPhoto(photo: ByteArray, step: String) {
        backgroundUploadingRepository.addPhoto(photo, step)
    }

    fun zipAndSaveStep(step: String) {
        // Nothing is zipped or saved when the step has no stored pages.
        if (backgroundUploadingRepository.getPhotos(step).isNotEmpty()) {
            val file = zipPhotos(backgroundUploadingRepository.getPhotos(step), step, applicationContext)
            file?.let { backgroundUploadingRepository.saveFile(step, it) }
        }
    }

    fun zipPhotos(photos: List<ByteArray>, step: String, context: Context): File? {
        var photos = photos
        // keep only the newest 50 photos
        if (photos.size > 50) {
            // For 60 photos this is subList(10, 60), a view over the last 50 entries.
            photos = photos.subList(photos.size - 50, photos.size)
        }
        // The archive is named after the upper-cased step, so step "front" gives FRONT.zip, and
        // each call overwrites it.
        val folder = File(context.cacheDir, step.toUpperCase() + ".zip")
        val fOut = ByteArrayOutputStream()
        try {
            // The archive is built in memory first; use closes the zip stream, which writes the
            // zip directory before fOut's bytes are copied to disk below.
            ZipOutputStream(fOut).use { zos ->
                var i = 0
                var photoNum = 1
                val photosSize = photos.size
                while (i < photosSize) {
                    val photo = photos[i]
                    // Entries are named with a four-digit zero-padded counter: 0001, 0002 and so
                    // on.
                    zos.putNextEntry(ZipEntry("%04d".format(photoNum++)))
                    zos.write(photo)
                    zos.closeEntry()
                    i++
                }
            }
        } catch (e: Exception) {
        }

        try {
            BufferedOutputStream(FileOutputStream(folder)).use { out ->
                out.write(fOut.toByteArray())
                out.flush()
            }
        } catch (e: IOException) {
            // A file that could not be written is not returned, so nothing is saved for the step.
            return null
        }
        return folder
    }

    fun startUpload(libraryLifecycleDisposable: CompositeDisposable,
                    token: String,
                    key: String) {
        backgroundUploadingRepository.uploadDocument(libraryLifecycleDisposable, token, key)
    }
}
