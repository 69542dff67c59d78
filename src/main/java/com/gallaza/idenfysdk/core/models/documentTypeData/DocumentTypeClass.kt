package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * A chosen document type and where the flow stands in its steps. originalStepList is every step
 * the type needs; uploadPhotoStepList is the steps this pass takes (all of them, or the ones to
 * retake), and the current step walks through it.
 */
class DocumentTypeClass(type: String, steps: List<String>, stepEnums: List<String>) {

    val documentTypeEnum: DocumentTypeEnum = DocumentTypeEnum.valueOf(type)
    val originalStepList: List<String> = ArrayList(stepEnums.ifEmpty { steps })
    var uploadPhotoStepList: List<String> = originalStepList
        private set
    private var currentStepIndex = 0

    val currentStep: String
        get() = uploadPhotoStepList.getOrElse(currentStepIndex) { "" }

    /** The step after the current one, or "" when the current one is the last. */
    val nextNameSafely: String
        get() = uploadPhotoStepList.getOrElse(currentStepIndex + 1) { "" }

    fun setupValuesForCurrentStep(steps: List<String>) {
        uploadPhotoStepList = originalStepList.filter { steps.contains(it) }
        currentStepIndex = 0
    }

    fun increaseCurrentStep() {
        currentStepIndex++
    }

    fun shouldNavigateToResultsView(): Boolean = nextNameSafely.isEmpty()

    fun shouldNavigateToDocumentsView(): Boolean = nextNameSafely.isNotEmpty() && nextNameSafely != Step.FACE.name

    /** The next step is the first document step, which the optional scanning module may take. */
    fun shouldNavigateToDocScanningView(): Boolean = shouldNavigateToDocumentsView() && uploadPhotoStepList.indexOf(nextNameSafely) == 0

    /** The next step is a document step after the face camera, so the document camera opens anew. */
    fun shouldSwitchToDocumentView(): Boolean = shouldNavigateToDocumentsView() && currentStep == Step.FACE.name

    fun shouldNavigateToFaceView(): Boolean = nextNameSafely == Step.FACE.name

    /** The next step is the face after a document step, so the face camera opens. */
    fun shouldSwitchToFaceView(): Boolean = shouldNavigateToFaceView() && currentStep != Step.FACE.name
}
