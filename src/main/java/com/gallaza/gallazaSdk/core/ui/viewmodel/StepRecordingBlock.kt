package com.gallaza.gallazaSdk.core.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Packs the step's recorded frames on the IO dispatcher, then uploads the recording.
 */
internal class StepRecordingBlock(
    private val viewModel: CameraViewModel,
    private val step: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val recording = scope.async(Dispatchers.IO) {
            viewModel.recordIdentificationStep(step)
        }
        recording.await()
        viewModel.sendIdentificationRecord(step)
    }
}
