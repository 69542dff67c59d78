/*
 * Exposes the repository's IP-based country lookup as an RxJava Single without transforming it.
 */
package app.countries.presentation

import app.repository.GallazaSessionRepository
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode
import io.reactivex.Single

class GetCountryByIpUseCase(private val repository: GallazaSessionRepository) {
    fun fetchCountryCode(): Single<CountryCode> {
        return repository.getCountryByIp()
    }
}
