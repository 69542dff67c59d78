/*
 * Holds photo byte arrays per step and files per key in memory maps, and trims each step's photo
 * list so that the oldest photos are dropped first.
 */
package app.upload.data

import app.network.ApiService
import app.storage.BackgroundUploadingDataSource
import java.io.File

private const val MAX_PHOTO_COUNT = 100
private const val STARTING_POINT = 0
private const val MID_POINT = MAX_PHOTO_COUNT
private const val TO_REMOVE_FROM_END = MID_POINT / 2

class LocalPhotoDataSource(
    private val apiService: ApiService,
    private val photoHolder: HashMap<String, MutableList<ByteArray>> = HashMap()
) : BackgroundUploadingDataSource {

    private val filesByKey: HashMap<String, File> = HashMap()

    override fun getFile(key: String): File? {
        return filesByKey[key]
    }

    override fun getPhotos(key: String): List<ByteArray> {
        // An unknown key gets a new empty list stored under it, so callers receive the live list
        // that later addPhoto calls append to.
        photoHolder[key] ?: run { photoHolder[key] = ArrayList() }

        return photoHolder[key]!!
    }

    override fun addPhoto(photo: ByteArray, step: String) {
        photoHolder[step] ?: run { photoHolder[step] = ArrayList() }
        // The trim runs only once a list holds 101 photos. At size 101 it clears indices 0 to 50,
        // which keeps the newest 50, and the add then makes 51, so a list never exceeds 101.
        if (photoHolder[step]!!.size >= MAX_PHOTO_COUNT + 1) photoHolder[step]!!.subList(STARTING_POINT,
                                                                                         (photoHolder[step]!!.size) -
                                                                                                 TO_REMOVE_FROM_END).clear()

        photoHolder[step]!!.add(photo)
    }

    override fun saveFile(key: String, photos: File) {
        filesByKey[key] = photos
    }
}
