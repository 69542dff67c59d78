/*
 * Exposes the session repository's document types as a Single, which InitialLoadingUseCase
 * combines with the other startup data.
 */
package app.init.usecases

import app.repository.GallazaSessionRepository
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentType
import io.reactivex.Single

class GetDocumentTypesUseCase(
    private val repository: GallazaSessionRepository
) {

    fun fetchDocumentTypes(): Single<List<DocumentType>> {
        return repository.getDocumentTypes()
    }
}
