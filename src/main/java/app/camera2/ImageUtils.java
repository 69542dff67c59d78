/*
 * Static bitmap helpers for the camera pipeline. decodeYuvToBitmap turns an NV21 preview buffer
 * into a Bitmap by way of an in-memory JPEG. The two compress methods scale and rotate that
 * bitmap, mirror it in one case, and return JPEG bytes. cropPhoto rotates a captured photo and
 * cuts a view-space box out of it. Both compress methods recycle the bitmap they are given, so
 * callers must treat it as consumed.
 */
package app.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.support.annotation.NonNull;

import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize;

import io.fotoapparat.result.BitmapPhoto;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    /**
     * Rotates a photo that has a rotation; an aspect ratio of -1 mirrors it and skips cropping,
     * any other value crops it to the target box.
     */
    public static Bitmap cropPhoto(@NonNull BitmapPhoto photo, CameraViewSize cameraViewSize, RectF targetBoxRect, @NonNull double aspectRatio) {
        Bitmap bitmapPhoto = photo.bitmap;
        Matrix matrix = new Matrix();
        if (photo.rotationDegrees != 0) {
            // A 90 degree rotation becomes a 270 degree turn; postRotate and postScale compose in
            // order, so the mirror applies after the rotation.
            matrix.postRotate(360 - photo.rotationDegrees);
        }
        if (aspectRatio == -1.0D) {
            matrix.postScale(-1.0F, 1.0F);
        }

        // With a matrix, createBitmap returns a new bitmap sized to the transformed bounds, so the
        // width and height read below are after rotation.
        bitmapPhoto = Bitmap.createBitmap(bitmapPhoto, 0, 0, bitmapPhoto.getWidth(), bitmapPhoto.getHeight(), matrix, true);

        int width = bitmapPhoto.getWidth();
        int height = bitmapPhoto.getHeight();
        if (aspectRatio != -1.0D) {
            // Ratios of view size to bitmap size map view coordinates onto bitmap pixels: a
            // 1080-wide view over a 2160-wide bitmap gives 0.5, so a box left edge of 100 lands at
            // pixel 200.
            double resizeWidth = (double) cameraViewSize.width / (double) width;
            double resizeHeight = (double) cameraViewSize.height / (double) height;

            try {
                bitmapPhoto = Bitmap.createBitmap(bitmapPhoto, (int) ((double) targetBoxRect.left / resizeWidth), (int) ((double) targetBoxRect.top / resizeHeight), (int) ((double) targetBoxRect.right / resizeWidth), (int) ((double) targetBoxRect.bottom / resizeHeight));
            } catch (IllegalArgumentException e) {
                return bitmapPhoto;
            }
        }
        return bitmapPhoto;
    }

    public static Bitmap decodeYuvToBitmap(byte[] data, int width, int height, Context context, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        yuvimage.compressToJpeg(new Rect(0, 0, width, height), quality, out);
        byte[] imageBytes = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the JPEG bounds that calculateSampleSize needs, and the
        // second decode builds the bitmap with that sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        options.inSampleSize = calculateSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
    }

    public static byte[] compressRotated(Bitmap bitmapPhoto,
                                         int quality,
                                         Float screenHeight,
                                         Float screenWidth) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio and uses the smaller of the two scale factors, so the
        // whole bitmap fits inside screenWidth by screenHeight.
        matrix.setRectToRect(new RectF(0F, 0F, bitmapPhoto.getWidth(), bitmapPhoto.getHeight()),
                new RectF(0F, 0F, screenWidth, screenHeight), Matrix.ScaleToFit.CENTER);
        matrix.postRotate(90F);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmapPhoto, 0, 0, bitmapPhoto.getWidth(),
                        bitmapPhoto.getHeight(), matrix, true);
        // The caller's bitmap is freed here, so it must not be drawn or reused after this method
        // returns.
        bitmapPhoto.recycle();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        scaledBitmap.recycle();
        return stream.toByteArray();
    }

    public static byte[] compressRotatedMirrored(int degrees, Bitmap bitmapPhoto,
                                                 int quality, Float screenHeight,
                                                 Float screenWidth) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0F, 0F, bitmapPhoto.getWidth(), bitmapPhoto.getHeight()),
                new RectF(0F, 0F, screenWidth, screenHeight), Matrix.ScaleToFit.CENTER);
        // Turns the frame back by its rotation (270 gives a 90 degree turn), then the next step
        // flips it left to right after the rotation.
        matrix.postRotate(360F - degrees);

        matrix.postScale(-1F, 1F);

        Bitmap scaledBitmap = Bitmap.createBitmap(bitmapPhoto, 0, 0, bitmapPhoto.getWidth(),
                bitmapPhoto.getHeight(), matrix, true);
        bitmapPhoto.recycle();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        scaledBitmap.recycle();
        return stream.toByteArray();
    }

    /**
     * Doubles the sample size while the halved image still meets both requested sides. For a
     * 1280x960 image with 320x240 requested, the halves are 640x480; the loop goes from 1 to 2 to
     * 4 and stops, giving 4. When called from decodeYuvToBitmap, the JPEG bounds equal the
     * requested size, so the result there is 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            for (int halfWidth = width / 2; halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth; inSampleSize *= 2) {
            }
        }
        return inSampleSize;
    }

}
