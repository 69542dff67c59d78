package app.document.camera;

import app.camera2.FrameCaptureProcessor;

/**
 * Requests the bytes of a preview frame every 250 ms and hands them to the view model.
 */
class DocumentFrameRecordingRunnable implements Runnable{

    final DocumentCameraFragment fragment;

    DocumentFrameRecordingRunnable(DocumentCameraFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.frameProcessor.setBytesCallback(new FrameCaptureProcessor.FrameBytesCallback() {
            @Override
            public void onBytesFrame(byte[] rgbBytes, int degrees, String message) {
                fragment.cameraViewModel.sendRecord(rgbBytes);
            }
        });
        fragment.captureHandler.postDelayed(this, 250);
    }
}
