/*
 * Applies each new current step to the camera fragment: it sets the title, the preview margins
 * from the frame ratio, and the instruction type. When instructions are enabled and a context
 * exists, the instructions are loaded. A single observer is then bound that stores the list and
 * rebuilds the pager.
 */
package app.document.camera

import android.arch.lifecycle.Observer
import com.gallaza.idenfysdk.core.models.InstructionModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel

internal class CurrentStepObserver(private val fragment: CameraSessionFragment) : Observer<CurrentStepUIViewModel> {

    override fun onChanged(it: CurrentStepUIViewModel?) {
        // A null step is ignored, so the fragment keeps the previous step's setup.
        it?.let {
            fragment.setTitleFromResources(it.sessionInformationTitle)
            fragment.updatePreviewMargins(it.documentCameraFrameRatio)
            fragment.instructionViewModel?.instructionEnum = it.instrcutionEnum
            if (fragment.hasInstructions && fragment.context != null) {
                // set viewmodel to get instructions
                fragment.instructionViewModel?.loadInstructions(fragment.context!!)
                // The previous step's observer goes first, so each emission sets up the pager once.
                fragment.instructionViewModel?.instructionsLiveData!!.removeObservers(fragment.viewLifecycleOwner!!)
                // The observer is bound to the view lifecycle owner, so it stops with the
                // fragment's view.
                fragment.instructionViewModel?.instructionsLiveData!!.observe(fragment.viewLifecycleOwner!!, Observer<List<InstructionModel>> {
                    fragment.instructionModels = it
                    fragment.setupViewPager()
                })
            }
        }
    }

}
