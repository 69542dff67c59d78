package com.gallaza.idenfysdk.core.common.presentation.uiviewmodels

import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum

/**
 * What the capture and result screens show for the current step: the overlay title (a string id,
 * or literal text in second), the three session-title parts, the result text, the document frame
 * ratio and the instructions.
 */
class CurrentStepUIViewModel(
    val overlayTitle: Pair<Int, String?>,
    val sessionInformationTitle: IntArray,
    val resultsInformationTitle: Int,
    val documentCameraFrameRatio: Float,
    val instrcutionEnum: InstructionEnum,
    val step: String
)
