/*
 * Turns camera preview frames into one-shot deliveries: a caller registers a bytes or bitmap
 * callback, and the next frame processed while the activity is alive is decoded from NV21 and
 * passed to it, after which the callback is dropped. The want flags are set by the setters and
 * read in process, and they decide which paths a frame takes; a bitmap delivery clears both flags.
 */
package app.camera2;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class FrameCaptureProcessor implements FrameProcessor{
    /**
     * Held weakly so a processor kept by the camera does not keep a finished activity alive; once
     * the activity is collected, every frame is skipped.
     */
    private WeakReference<FragmentActivity> activityRef;
    private BitmapCallback bitmapCallback = null;
    private FrameBytesCallback bytesCallback = null;

    private AtomicBoolean wantBitmap = new AtomicBoolean(false);
    private AtomicBoolean wantBytes = new AtomicBoolean(false);

    private AtomicBoolean processing = new AtomicBoolean(false);


    public FrameCaptureProcessor(FragmentActivity activity){
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void process(@NonNull Frame frame) {
        if(activityRef.get() != null) {
                if(wantBytes.get() ) {
                    Bitmap compressorBitmap = ImageUtils.decodeYuvToBitmap(frame.getImage(),
                            frame.getSize().width, frame.getSize().height, activityRef.get(), 10);

                    // JPEG quality 10 at both steps; 480F is screenHeight and 640F is screenWidth,
                    // so a 1920x1080 frame scales by 1/3 to 640x360 and comes out 360x640 after
                    // the 90 degree turn.
                    byte[] rgbBytes = ImageUtils.compressRotated(compressorBitmap, 10,
                            480F, 640F);
                    if (bytesCallback != null) {
                        bytesCallback.onBytesFrame(rgbBytes, frame.getRotation(), "");
                        // One-shot, so another setBytesCallback is needed for the next delivery,
                        // while wantBytes stays set until a bitmap goes out.
                        bytesCallback = null;
                    }
                }
                if (wantBitmap.get()) {
                    Bitmap compressorBitmap = ImageUtils.decodeYuvToBitmap(frame.getImage(),
                            frame.getSize().width, frame.getSize().height, activityRef.get(), 100);
                    // Delivery and setBitmapCallback hold the same lock, so a request made while a
                    // bitmap goes out is kept for the next frame instead of being cleared unserved.
                    synchronized (this) {
                        if (bitmapCallback != null) {
                            // Cleared before the callback runs, so a bytes request made from
                            // inside onBitmapFrame survives.
                            wantBytes.set(false);
                            bitmapCallback.onBitmapFrame(compressorBitmap, frame.getRotation(), "");
                            bitmapCallback = null;
                            wantBitmap.set(false);
                        }
                    }
                }
        }
        processing.set(false);
    }

    public synchronized void setBitmapCallback(BitmapCallback callback){
        bitmapCallback = callback;
        wantBitmap.set(true);
    }

    public void setBytesCallback(FrameBytesCallback callback){
        bytesCallback = callback;
        wantBytes.set(true);
    }


    public interface BitmapCallback{
        void onBitmapFrame(Bitmap bitmapFrame, int degrees, String message);
    }

    public interface FrameBytesCallback{
        void onBytesFrame(byte[] rgbBytes, int degrees, String message);
    }

}
