/*
 * Runs a Fotoapparat camera under Robolectric with native graphics, feeding it a two-colour
 * picture written to a temp file whose path is set in a system property. A FrameCaptureProcessor
 * hands back a bitmap with its rotation and a byte frame, and a latch of two waits up to ten
 * seconds for them. The test then checks that ImageUtils.cropPhoto turns the rotated bitmap
 * upright and cuts out the requested box, and that the bytes begin with the JPEG start marker.
 */
package app.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;

import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraProcessorsTest {

    /** A 60x80 picture, red on top and blue below, that the camera stand-in will see. */
    private static void showTheCamera(File file) throws Exception {
        // Rows 0 to 39 stay red and rows 40 to 79 become blue, so the colour edge lies at row 40,
        // which the crop checks below rely on.
        Bitmap scene = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.RED);
        for (int y = 40; y < 80; y++) {
            for (int x = 0; x < 60; x++) scene.setPixel(x, y, Color.BLUE);
        }
        // PNG at quality 100 keeps the two colours exact before the file path is published under
        // Fotoapparat.IMAGE_PROPERTY.
        try (FileOutputStream out = new FileOutputStream(file)) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(Fotoapparat.IMAGE_PROPERTY, file.getAbsolutePath());
    }

    @Test
    public void pictureRequestGivesTheUprightCropAndFramesGiveJpegBytes() throws Exception {
        File image = File.createTempFile("scene", ".png");
        showTheCamera(image);
        // setup() drives the activity through create, start and resume, so the processor and
        // camera get a running activity.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameCaptureProcessor processor = new FrameCaptureProcessor(activity);
        Fotoapparat camera = Fotoapparat.with(activity).into(new CameraView(activity))
                .lensPosition(LensPositionSelectorsKt.back()).frameProcessor(processor).build();

        AtomicReference<BitmapPhoto> photo = new AtomicReference<>();
        AtomicReference<byte[]> bytes = new AtomicReference<>();
        // await returns false, failing the assertion, unless two counts arrive within ten seconds;
        // each callback counts down once per call.
        CountDownLatch done = new CountDownLatch(2);
        // Pairs the bitmap with its rotation so that cropPhoto later receives both; the message
        // argument is ignored.
        processor.setBitmapCallback((bitmap, degrees, message) -> {
            photo.set(new BitmapPhoto(bitmap, degrees));
            done.countDown();
        });
        processor.setBytesCallback((jpeg, degrees, message) -> {
            bytes.set(jpeg);
            done.countDown();
        });
        camera.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        camera.stop();
        // The property is cleared so that the path does not stay set for other tests in the same
        // JVM.
        System.clearProperty(Fotoapparat.IMAGE_PROPERTY);

        // The back sensor delivers the scene turned; the crop turns it upright and cuts the box
        // (left, top, width, height) out of a 60x80 view.
        assertEquals(270, photo.get().rotationDegrees);
        // With the view and the scene both 60x80, the box maps to scene rows 30 to 49, so crop row
        // 2 lies above the colour edge at row 40 and crop row 17 lies below it.
        Bitmap crop = ImageUtils.cropPhoto(photo.get(), new CameraViewSize(60, 80), new RectF(0, 30, 60, 20), 1.5);
        assertEquals(60, crop.getWidth());
        assertEquals(20, crop.getHeight());
        // nearest() snaps each pixel to pure red or pure blue, so colours blended by scaling or
        // JPEG-free resampling still compare exactly.
        assertEquals(Color.RED, nearest(crop.getPixel(30, 2)));
        assertEquals(Color.BLUE, nearest(crop.getPixel(30, 17)));
        // A photo that comes upright (rotation 0) is cut the same way.
        Bitmap upright = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        // Only the height is checked here, since the blank bitmap has no colours to compare.
        assertEquals(20, ImageUtils.cropPhoto(new BitmapPhoto(upright, 0), new CameraViewSize(60, 80), new RectF(0, 30, 60, 20), 1.5).getHeight());

        byte[] jpeg = bytes.get();
        // A JPEG stream starts with the bytes 0xFF 0xD8; masking with 0xff turns Java's signed
        // bytes into the range 0 to 255 before comparing.
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
    }

    /**
     * Picks whichever of the red and blue channels is larger; a tie counts as blue.
     */
    private static int nearest(int color) {
        return Color.red(color) > Color.blue(color) ? Color.RED : Color.BLUE;
    }
}
