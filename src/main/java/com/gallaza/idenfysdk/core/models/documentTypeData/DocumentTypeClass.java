package com.gallaza.idenfysdk.core.models.documentTypeData;

import java.util.ArrayList;
import java.util.List;

/**
 * A chosen document type and where the flow stands in its steps. originalStepList is every step
 * the type needs; uploadPhotoStepList is the steps this pass takes (all of them, or the ones to
 * retake), and the current step walks through it.
 */
public class DocumentTypeClass {

    private final DocumentTypeEnum documentTypeEnum;
    private final List<String> originalStepList;
    private List<String> uploadPhotoStepList;
    private int currentStepIndex = 0;

    public DocumentTypeClass(String type, List<String> steps, List<String> stepEnums) {
        documentTypeEnum = DocumentTypeEnum.valueOf(type);
        originalStepList = new ArrayList<>(stepEnums.isEmpty() ? steps : stepEnums);
        uploadPhotoStepList = originalStepList;
    }

    public DocumentTypeEnum getDocumentTypeEnum() {
        return documentTypeEnum;
    }

    public List<String> getOriginalStepList() {
        return originalStepList;
    }

    public List<String> getUploadPhotoStepList() {
        return uploadPhotoStepList;
    }

    public String getCurrentStep() {
        return stepAt(currentStepIndex);
    }

    /** The step after the current one, or "" when the current one is the last. */
    public String getNextNameSafely() {
        return stepAt(currentStepIndex + 1);
    }

    private String stepAt(int index) {
        return index < uploadPhotoStepList.size() ? uploadPhotoStepList.get(index) : "";
    }

    /** Starts a pass over the given steps, in the document's own order. */
    public void setupValuesForCurrentStep(List<String> steps) {
        List<String> pass = new ArrayList<>();
        for (String step : originalStepList) {
            if (steps.contains(step)) {
                pass.add(step);
            }
        }
        uploadPhotoStepList = pass;
        currentStepIndex = 0;
    }

    public void increaseCurrentStep() {
        currentStepIndex++;
    }

    public boolean shouldNavigateToResultsView() {
        return getNextNameSafely().isEmpty();
    }

    public boolean shouldNavigateToDocumentsView() {
        return !getNextNameSafely().isEmpty() && !getNextNameSafely().equals(Step.FACE.name());
    }

    /** The next step is a document side, which the optional scanning screen may take instead. */
    public boolean shouldNavigateToDocScanningView() {
        return shouldNavigateToDocumentsView();
    }

    /** The next step is a document step after the face camera, so the document camera opens anew. */
    public boolean shouldSwitchToDocumentView() {
        return shouldNavigateToDocumentsView() && getCurrentStep().equals(Step.FACE.name());
    }

    public boolean shouldNavigateToFaceView() {
        return getNextNameSafely().equals(Step.FACE.name());
    }

    /** The next step is the face after a document step, so the face camera opens. */
    public boolean shouldSwitchToFaceView() {
        return shouldNavigateToFaceView() && !getCurrentStep().equals(Step.FACE.name());
    }
}
