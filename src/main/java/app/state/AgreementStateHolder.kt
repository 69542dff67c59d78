/*
 * Keeps one process-wide LiveData of agreement state, seeded with a default model, whose form
 * fields reset() clears.
 */
package app.state

import android.arch.lifecycle.MutableLiveData
import app.agreement.model.InitialAgreementDataModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.default

object AgreementStateHolder {

    var state = MutableLiveData<InitialAgreementDataModel>().default(InitialAgreementDataModel())

    fun reset() {
        // Copies the current model so fields not listed here keep their values; a null value stays
        // null.
        state.value = state.value?.copy(
            isCheckBox1Enabled = false,
            isCheckBox2Enabled = false,
            isStartSessionButtonEnabled = false,
            isStartSessionButtonActive = false,
            selectedCountryFromList = null,
            errorMessageId = null
        )
    }
}
