/*
 * Delivers single preview frames to one-shot listeners in the same way as FrameCaptureProcessor,
 * but the bytes path turns each frame back by its reported rotation, mirrors it left to right and
 * compresses it at quality 15. The setters store a listener only while processing is false, each
 * listener is cleared after one call, and a bitmap delivery clears both want flags.
 */
package app.camera2;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class FrameSnapshotProcessor implements FrameProcessor{
    /**
     * Weak, so a finished activity can be collected; after that, process skips every frame.
     */
    private WeakReference<FragmentActivity> activityRef;
    private BitmapListener bitmapListener = null;
    private FrameBytesListener bytesListener = null;

    private AtomicBoolean wantBitmap = new AtomicBoolean(false);
    private AtomicBoolean wantBytes = new AtomicBoolean(false);

    private AtomicBoolean processing = new AtomicBoolean(false);


    public FrameSnapshotProcessor(FragmentActivity activity){
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void process(@NonNull Frame frame) {
        if(activityRef.get() != null) {
            if(wantBytes.get()) {
                Bitmap compressorBitmap = ImageUtils.decodeYuvToBitmap(frame.getImage(),
                        frame.getSize().width, frame.getSize().height, activityRef.get(), 10);
                // compressRotatedMirrored recycles compressorBitmap, so the bitmap must not be
                // touched after this call.
                byte[] rgbBytes = ImageUtils.compressRotatedMirrored(frame.getRotation(), compressorBitmap, 15,
                        480F, 640F);
                if (bytesListener != null) {
                    bytesListener.onBytesFrame(rgbBytes, frame.getRotation(), "");
                    // Cleared after one call; a new setBytesListener is needed for another frame.
                    bytesListener = null;
                }
            }
            if (wantBitmap.get()) {
                Bitmap compressorBitmap = ImageUtils.decodeYuvToBitmap(frame.getImage(),
                        frame.getSize().width, frame.getSize().height, activityRef.get(), 100);
                // Delivery and setBitmapListener hold the same lock, so a request made while a
                // bitmap goes out is kept for the next frame instead of being cleared unserved.
                synchronized (this) {
                    if (bitmapListener != null) {
                        // Cleared before the listener runs, so a bytes request made from inside
                        // onBitmapFrame is kept.
                        wantBytes.set(false);
                        bitmapListener.onBitmapFrame(compressorBitmap, frame.getRotation(), "");
                        bitmapListener = null;
                        wantBitmap.set(false);
                    }
                }
            }
        }
        processing.set(false);
    }

    public synchronized void setBitmapListener(BitmapListener listener){
        // A request made while processing is true is dropped, and that caller gets no callback.
        if (!processing.get()) {
            bitmapListener = listener;
            wantBitmap.set(true);
        }
    }

    public void setBytesListener(FrameBytesListener listener){
        // Raised before the processing check, so the flag is set even when the listener is not
        // replaced.
        wantBytes.set(true);
        if(!processing.get()) {
            bytesListener = listener;
        }
    }


    public interface BitmapListener{
        void onBitmapFrame(Bitmap bitmapFrame, int degrees, String message);
    }

    public interface FrameBytesListener{
        void onBytesFrame(byte[] rgbBytes, int degrees, String message);
    }

}
