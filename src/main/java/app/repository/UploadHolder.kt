/*
 * Builds a GallazaSessionRepository on the first obtain call, then returns that same instance on
 * later calls and ignores the arguments they pass.
 */
package app.repository

import android.app.Application
import app.network.ApiService
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController

class UploadHolder {

    companion object Factory {
        private var instance: GallazaSessionRepository? = null

        fun obtain(
            gallazaController: GallazaController,
            application: Application,
            apiService: ApiService
        ): GallazaSessionRepository {
            if (instance == null) {
                instance = GallazaSessionRepository(gallazaController, application, apiService)
            }
            // The non-null assertion holds because the branch above fills a missing instance.
            return instance!!
        }
    }
}
