/*
 * Turns a chosen capture step into its list of instruction models and publishes that list through
 * LiveData for observers. Callers must set instructionEnum before calling loadInstructions,
 * because a null value posts nothing.
 */
package com.gallaza.gallazaSdk.ViewModelsCoreLogic

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.content.Context

import com.gallaza.gallazaSdk.UI.UIHelpers.Instructions.InstructionProvider
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.models.InstructionModel

class InstructionViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts empty until loadInstructions posts a list.
     */
    val instructionsLiveData: MutableLiveData<List<InstructionModel>>? = MutableLiveData()
    /**
     * Selects which instruction set loadInstructions fetches. It stays null until assigned.
     */
    var instructionEnum: InstructionEnum? = null

    /**
     * Each call replaces the previous list. A null or unmatched enum leaves the old value in
     * place.
     */
    fun loadInstructions(context: Context) {
        when (instructionEnum) {
            // Assigning value uses setValue, so this method has to run on the main thread.
            InstructionEnum.PASSPORT -> instructionsLiveData?.value = InstructionProvider.getPassportInstructions(context)
            InstructionEnum.ID_CARD_FRONT -> instructionsLiveData?.value = InstructionProvider.getIdFrontInstructions(context)
            InstructionEnum.ID_CARD_BACK -> instructionsLiveData?.value = InstructionProvider.getIdBackInstructions(context)
            InstructionEnum.DRIVER_LICENSE -> instructionsLiveData?.value = InstructionProvider.getDriverLicenseInstructions(context)
            InstructionEnum.RESIDENCE_PERMIT_FRONT -> instructionsLiveData?.value = InstructionProvider.getResidencePermitFrontInstructions(context)
            InstructionEnum.RESIDENCE_PERMIT_BACK -> instructionsLiveData?.value = InstructionProvider.getResidencePermitBackInstructions(context)
            InstructionEnum.OTHER_FRONT -> instructionsLiveData?.value = InstructionProvider.getOtherFrontInstructions(context)
            InstructionEnum.OTHER_BACK -> instructionsLiveData?.value = InstructionProvider.getOtherBackInstructions(context)
            // Both face cases share one provider method. The boolean flag, false here and true
            // below, picks the variant without liveness or with it.
            InstructionEnum.FACE_PHOTO -> instructionsLiveData?.value = InstructionProvider.getFaceInstructions(context, false)
            InstructionEnum.FACE_PHOTO_WITH_LIVENESS -> instructionsLiveData?.value = InstructionProvider.getFaceInstructions(context, true)
            else -> {}
        }
    }
}
