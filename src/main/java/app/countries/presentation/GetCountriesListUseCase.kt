/*
 * Builds the country list locally, one Country per CountryEnum constant, and publishes it as a
 * success through countries; the repository is not called here.
 */
package app.countries.presentation

import app.network.Resource2
import app.repository.GallazaSessionRepository
import android.app.Application
import android.arch.lifecycle.MutableLiveData
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.CountryEnum
import com.gallaza.idenfysdk.core.extensions.livedataextensions.default_
import java.util.ArrayList
import java.util.EnumSet

class GetCountriesListUseCase(private val repository: GallazaSessionRepository, private val application: Application) {
    val countries = MutableLiveData<Resource2<List<Country>?>>().default_(Resource2.loading(null))

    fun loadCountries() {
        // EnumSet.allOf iterates in declaration order, so each index matches the constant's
        // ordinal.
        val countryEnum = ArrayList(EnumSet.allOf(CountryEnum::class.java))
        val countryList: MutableList<Country> = ArrayList()

        // One Country per CountryEnum value, indexed by its position
        for (i in countryEnum.indices) {
            val country = Country(countryEnum[i], i, application.applicationContext)
            countryList.add(country)
        }
        // LiveData.setValue must run on the main thread.
        countries.value = Resource2.success(countryList)
    }
}
