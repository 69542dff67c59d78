/*
 * Supplies partner info from the session repository as a Single, which InitialLoadingUseCase zips
 * with the other startup data.
 */
package app.init.usecases

import app.repository.GallazaSessionRepository
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.Single

class GetPartnerInfoUseCase(
    private val repository: GallazaSessionRepository) {

    fun fetchPartnerInfo(): Single<PartnerInfo> = repository.getPartnerInfoSingle()
}
