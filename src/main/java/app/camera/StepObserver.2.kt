package app.camera

import android.arch.lifecycle.Observer

import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel

/**
 * Pushes each new capture step into the fragment: title, frame ratio, the step's instruction, and
 * the instruction list when the fragment may show it.
 */
internal class StepObserver(val fragment: CaptureFragment) : Observer<CurrentStepUIViewModel> {
    override fun onChanged(currentStepViewModel: CurrentStepUIViewModel?) {
        currentStepViewModel?.let {
            fragment.setSessionTitle(currentStepViewModel.sessionInformationTitle)
            fragment.setDocumentFrameRatio(currentStepViewModel.documentCameraFrameRatio)

            // update instruction viewmodel for showing instructions for current step
            fragment.instructionViewModel()?.setInstruction(currentStepViewModel.instrcutionEnum)

            // Both checks guard the forced unwraps below, because loading instructions needs a
            // context.
            if (fragment.canShowInstructions && fragment.context != null) {
                // update instructions
                fragment.instructionViewModel()?.loadInstructions(fragment.context!!)
                // Each step change adds another observer to the instruction list on the view
                // lifecycle owner.
                fragment.instructionViewModel()?.instructions()!!.observe(fragment.viewLifecycleOwner!!, InstructionListObserver(this))
            }
        }
    }
}
