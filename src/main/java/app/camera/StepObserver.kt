package app.camera

import android.arch.lifecycle.Observer
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.models.InstructionModel

/**
 * Applies each non-null step model to the fragment's title, frame ratio, overlay and instructions,
 * then refreshes the views. A null emission is ignored. The fragment is visible to
 * InstructionListObserver, which stores each instruction list into it.
 */
internal class StepObserver(val fragment: CameraFragment) :
    Observer<CurrentStepUIViewModel?> {
    override fun onChanged(stepViewModel: CurrentStepUIViewModel?) {
        if (stepViewModel != null) {
            fragment.applyStepModel(stepViewModel)

            // update instruction viewmodel for showing instructions for current step
            fragment.instructionViewModel.setInstructionType(stepViewModel.instrcutionEnum)
            fragment.setSessionTitle(stepViewModel.sessionInformationTitle)
            fragment.setFrameRatio(stepViewModel.documentCameraFrameRatio)
            fragment.setOverlayTitle(stepViewModel.overlayTitle)

            //Instruction logic
            if (stepViewModel.instrcutionEnum !== InstructionEnum.INSTRUCTION_NOT_NEEDED
                && fragment.context != null
            ) {
                fragment.instructionViewModel.loadInstructions(fragment.context!!)

                // The previous step's observer is removed before a new one is registered, so each
                // emission sets and shows the instructions once.
                fragment.instructionViewModel.getInstructions()!!.removeObservers(fragment.viewLifecycleOwner!!)
                fragment.instructionViewModel.getInstructions()!!
                    .observe(
                        fragment.viewLifecycleOwner!!,
                        object : Observer<List<InstructionModel>> {
                            override fun onChanged(instructions: List<InstructionModel>?) {
                                fragment.setInstructions(instructions)
                                fragment.showInstructions()
                            }
                        })
            }

            //Update the UI
            fragment.showSessionTitle(stepViewModel.sessionInformationTitle)
            // Runs after applyStepModel, so the step type comes from the model just applied.
            fragment.updateStepType(fragment.currentStepType())
            fragment.refreshViews()
        }
    }
}
