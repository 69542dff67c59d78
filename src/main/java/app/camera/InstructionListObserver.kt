/*
 * Stores each emitted instruction list, which may be null, on the step observer's fragment before
 * refreshing, so the refresh reads the new list.
 */
package app.camera

import android.arch.lifecycle.Observer

import com.gallaza.idenfysdk.core.models.InstructionModel

internal class InstructionListObserver(private val stepObserver: StepObserver) :
    Observer<List<InstructionModel>> {
    override fun onChanged(instructions: List<InstructionModel>?) {
        stepObserver.fragment.instructions = instructions
        stepObserver.fragment.refreshInstructions()
    }
}
