/*
 * Keeps one UploadManager for the whole process. Factory.create builds it lazily: only the first
 * call, or the first after setManager(null), creates a manager. Every later call returns the
 * stored instance and ignores its arguments.
 */
package app.upload

import android.app.Application
import app.identify.api.IdentifyApi
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController

object UploadManagerHolder {
    private var manager: UploadManager? = null
    fun getManager(): UploadManager? {
        return manager
    }

    fun setManager(value: UploadManager?) {
        manager = value
    }

    val factory: Factory = Factory()

    class Factory {
        fun create(
            gallazaController: GallazaController,
            application: Application,
            apiService: IdentifyApi
        ): UploadManager {
            if (getManager() == null)
                setManager(UploadManager(gallazaController, application, apiService))
            return getManager()!!
        }
    }
}
