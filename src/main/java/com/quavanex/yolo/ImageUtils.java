package com.quavanex.yolo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import kotlin.Pair;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * Utility functions for image processing and coordinate transforms.
 *
 * Provides helper methods for letterbox transforms, bitmap-to-buffer conversions
 * and CameraX image conversion.
 */
public final class ImageUtils {
    /**
     * Bilinear filtering smooths the bitmap when drawLetterboxedBitmap scales it by a gain other
     * than 1.
     */
    @org.jetbrains.annotations.NotNull()
    public static final android.graphics.Paint filterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Fills the letterbox bars. It is shared by every call, so it must not be changed after the
     * static initializer runs.
     */
    @org.jetbrains.annotations.NotNull()
    public static final android.graphics.Paint blackPaint;
    @org.jetbrains.annotations.NotNull()
    public static final com.quavanex.yolo.ImageUtils INSTANCE = new ImageUtils();

    static {
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
    }
    
    /**
     * Writes the bitmap's pixels into a ByteBuffer as interleaved normalized RGB floats.
     * @param bitmap The input bitmap.
     * @param byteBuffer The pre-allocated ByteBuffer to store the results.
     * @param pixels A pre-allocated array to store bitmap pixels (width * height).
     * @param mean The value subtracted from each channel.
     * @param std The value each channel is divided by after subtracting the mean.
     */
    @kotlin.jvm.JvmStatic()
    public static final void bitmapToByteBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core(@org.jetbrains.annotations.NotNull()
    android.graphics.Bitmap bitmap, @org.jetbrains.annotations.NotNull()
    java.nio.ByteBuffer byteBuffer, @org.jetbrains.annotations.NotNull()
    int[] pixels, float mean, float std) {
        // clear() moves writing back to position 0. The buffer needs 12 bytes per pixel (three
        // 4-byte floats), so a 640x640 bitmap needs 4,915,200 bytes.
        byteBuffer.clear();
        // The row stride equals the bitmap width, so pixels must hold at least width * height
        // entries.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int pixelCount = bitmap.getWidth() * bitmap.getHeight();
        for (int i = 0; i < pixelCount; i++) {
            int pixel = pixels[i];
            // A packed ARGB int keeps red in bits 16-23, green in 8-15 and blue in 0-7. Alpha is
            // dropped. With mean 0 and std 255, a channel value of 255 becomes 1.0.
            byteBuffer.putFloat(((pixel >> 16 & 0xff) - mean) / std);
            byteBuffer.putFloat(((pixel >> 8 & 0xff) - mean) / std);
            byteBuffer.putFloat(((pixel & 0xff) - mean) / std);
        }
        // Rewinding resets the position to 0 and leaves the limit alone, so readers see the floats
        // just written.
        byteBuffer.rewind();
    }

    // Fills in the default arguments selected by the bit mask.
    public static void bitmapToByteBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core$default(Bitmap bitmap,
            ByteBuffer byteBuffer, int[] pixels, float mean, float std, int mask, Object marker) {
        // Mask bit 8 selects the default mean of 0 and bit 0x10 the default std of 255.
        bitmapToByteBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core(bitmap, byteBuffer, pixels,
                (mask & 8) != 0 ? 0.0F : mean, (mask & 0x10) != 0 ? 255.0F : std);
    }
    
    /**
     * Converts a Bitmap to a normalized FloatArray.
     * @param bitmap The input bitmap.
     * @param out A pre-allocated array to store the normalized float values (3 * width * height).
     * @param pixels A pre-allocated array to store bitmap pixels (width * height).
     * @param mean The value subtracted from each channel.
     * @param std The value each channel is divided by after subtracting the mean.
     * @param planar Whether the output array should be in planar format (e.g., [RRRGGGBBB]) or interleaved format ([RGBRGBRGB]).
     */
    @kotlin.jvm.JvmStatic()
    public static final void bitmapToNormalizedArray(@org.jetbrains.annotations.NotNull()
    android.graphics.Bitmap bitmap, @org.jetbrains.annotations.NotNull()
    float[] out, @org.jetbrains.annotations.NotNull()
    int[] pixels, float mean, float std, boolean planar) {
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int pixelCount = bitmap.getWidth() * bitmap.getHeight();
        // Multiplying by the reciprocal matches dividing by std, up to float rounding.
        float scale = 1.0F / std;
        int i = 0;
        if (planar) {
            // Planar layout puts each channel in its own block. For a 2x2 bitmap, pixelCount is 4,
            // so green starts at 4 and blue at 8, and out must hold 12 floats.
            int redIndex = 0;
            int greenIndex = pixelCount;
            int blueIndex = pixelCount * 2;
            while (i < pixelCount) {
                int pixel = pixels[i];
                out[redIndex] = ((pixel >> 16 & 0xff) - mean) * scale;
                out[greenIndex] = ((pixel >> 8 & 0xff) - mean) * scale;
                out[blueIndex] = ((pixel & 0xff) - mean) * scale;
                i++;
                blueIndex++;
                greenIndex++;
                redIndex++;
            }
        } else {
            // Interleaved layout writes three consecutive floats per pixel.
            int outIndex = 0;
            for (; i < pixelCount; i++) {
                int pixel = pixels[i];
                out[outIndex] = ((pixel >> 16 & 0xff) - mean) * scale;
                out[outIndex + 1] = ((pixel >> 8 & 0xff) - mean) * scale;
                out[outIndex + 2] = ((pixel & 0xff) - mean) * scale;
                outIndex += 3;
            }
        }
    }

    // Fills in the default arguments selected by the bit mask.
    public static void bitmapToNormalizedArray$default(Bitmap bitmap, float[] out, int[] pixels, float mean, float std,
            boolean planar, int mask, Object marker) {
        // Bit 0x20 makes planar default to false, which gives interleaved output.
        bitmapToNormalizedArray(bitmap, out, pixels, (mask & 8) != 0 ? 0.0F : mean, (mask & 0x10) != 0 ? 255.0F : std,
                (mask & 0x20) != 0 ? false : planar);
    }
    
    /**
     * Draws [bitmap] rotated and letterboxed into [targetBitmap], filling the uncovered
     * border with black. If the transform cannot be computed, [targetBitmap] is returned
     * unchanged.
     */
    @kotlin.jvm.JvmStatic()
    @org.jetbrains.annotations.NotNull()
    public static final android.graphics.Bitmap drawLetterboxedBitmap(@org.jetbrains.annotations.NotNull()
    android.graphics.Bitmap bitmap, @org.jetbrains.annotations.NotNull()
    android.graphics.Bitmap targetBitmap, boolean rotateForHostInference, boolean swapOutputXYForAspectRatioMismatch, boolean grayscaleInput, @org.jetbrains.annotations.Nullable()
    java.lang.Integer orientationOverrideDegrees, boolean centerCrop) {
        int degrees = INSTANCE.rotationDegrees(rotateForHostInference, swapOutputXYForAspectRatioMismatch, grayscaleInput,
                orientationOverrideDegrees);
        // A 90 or 270 degree turn swaps the sides. A 480x640 bitmap is then letterboxed as if it
        // were 640x480.
        boolean swapsSides = degrees % 180 != 0;
        int srcWidth = swapsSides ? bitmap.getHeight() : bitmap.getWidth();
        int srcHeight = swapsSides ? bitmap.getWidth() : bitmap.getHeight();
        int width = targetBitmap.getWidth();
        int height = targetBitmap.getHeight();
        LetterboxTransform transform = computeLetterboxTransform(srcWidth, srcHeight, width, height, centerCrop);
        // Only non-positive dimensions lead to null, and then nothing is drawn.
        if (transform == null) {
            return targetBitmap;
        }
        Canvas canvas = new Canvas(targetBitmap);
        // The bars are drawn before the image, and only outside its area, so the image is never
        // overdrawn.
        INSTANCE.drawLetterboxBars(canvas, transform, width, height);
        canvas.save();
        // Canvas transforms apply to the drawn bitmap in reverse order. The bitmap is centred on
        // the origin, scaled, rotated about its centre, and then moved to the centre of the
        // resized area. Because the scale is uniform, rotate and scale give the same result in
        // either order.
        canvas.translate(transform.getPadX() + transform.getResizedWidth() / 2.0F,
                transform.getPadY() + transform.getResizedHeight() / 2.0F);
        canvas.rotate(degrees);
        canvas.scale(transform.getGain(), transform.getGain());
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2.0F, -bitmap.getHeight() / 2.0F, filterPaint);
        // This pairs with save() so the bars and image transform stay separate.
        canvas.restore();
        return targetBitmap;
    }

    // Fills in the default arguments selected by the bit mask.
    public static Bitmap drawLetterboxedBitmap$default(Bitmap bitmap, Bitmap targetBitmap, boolean rotateForHostInference,
            boolean swapOutputXYForAspectRatioMismatch, boolean grayscaleInput, Integer orientationOverrideDegrees,
            boolean centerCrop, int mask, Object marker) {
        // Bit 0x20 gives a null orientation override and bit 0x40 turns centerCrop off.
        return drawLetterboxedBitmap(bitmap, targetBitmap, rotateForHostInference, swapOutputXYForAspectRatioMismatch,
                grayscaleInput, (mask & 0x20) != 0 ? null : orientationOverrideDegrees,
                (mask & 0x40) != 0 ? false : centerCrop);
    }
    
    /**
     * Computes the letterbox transform for a given src dimensions and target dimensions.
     *
     * @return a [LetterboxTransform] describing scale, offsets, and dimensions, or null if
     * any input dimension is not positive.
     */
    @kotlin.jvm.JvmStatic()
    @org.jetbrains.annotations.Nullable()
    public static final com.quavanex.yolo.ImageUtils.LetterboxTransform computeLetterboxTransform(int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean centerCrop) {
        if (srcWidth > 0 && srcHeight > 0 && dstWidth > 0 && dstHeight > 0) {
            float srcW = srcWidth;
            float scaleX = dstWidth / srcW;
            float srcH = srcHeight;
            float scaleY = dstHeight / srcH;
            // Center crop uses the larger scale so the image covers the destination and the
            // overflow is clipped. Otherwise the smaller scale fits the whole image. For 640x480
            // into 320x320, fit gives gain 0.5 (320x240, 40 px top and bottom), and crop gives
            // gain 0.667 (427x320, pads of about -54 and -53).
            float gain = centerCrop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            if (gain <= 0.0F) {
                return null;
            }
            int resizedWidth = MathKt.roundToInt(srcW * gain);
            int resizedHeight = MathKt.roundToInt(srcH * gain);
            // The half pad may be fractional or negative. It is negative when center crop
            // overflows the destination.
            float halfPadX = (dstWidth - resizedWidth) / 2.0F;
            // Shifting by -0.1 and +0.1 before rounding sends an odd total pad to the right or
            // bottom side. A 1 px total gives half 0.5, so padX is 0 and padRight is 1. The two
            // sides still add up to the full pad.
            float padX = MathKt.roundToInt(halfPadX - 0.1F);
            float halfPadY = (dstHeight - resizedHeight) / 2.0F;
            float padY = MathKt.roundToInt(halfPadY - 0.1F);
            float padRight = MathKt.roundToInt(halfPadX + 0.1F);
            float padBottom = MathKt.roundToInt(halfPadY + 0.1F);
            return new LetterboxTransform(gain, padX, padY, padRight, padBottom, resizedWidth, resizedHeight);
        }
        return null;
    }

    // Fills in the default arguments selected by the bit mask.
    public static LetterboxTransform computeLetterboxTransform$default(int srcWidth, int srcHeight, int dstWidth,
            int dstHeight, boolean centerCrop, int mask, Object marker) {
        return computeLetterboxTransform(srcWidth, srcHeight, dstWidth, dstHeight,
                (mask & 0x10) != 0 ? false : centerCrop);
    }
    
    /**
     * Converts a Bitmap to a grayscale ByteBuffer of floats.
     * @param bitmap The input bitmap. If its size differs from inputWidth x inputHeight, it is
     *   drawn letterboxed with center crop into a temporary bitmap of that size first.
     * @param inputWidth The width of the model input.
     * @param inputHeight The height of the model input.
     * @param outputBuffer The pre-allocated ByteBuffer to store the results.
     * @param pixels A pre-allocated array to store bitmap pixels (inputWidth * inputHeight).
     * @param invertGrayscale Whether the grayscale value (in 0..1) should be inverted.
     * @param skipGrayscaleNormalization Whether the mean/std normalization should be skipped.
     * @param grayscaleNormalizeMean0To1 The value subtracted from the grayscale value.
     * @param grayscaleNormalizeStd0To1 The value the grayscale value is divided by after subtracting the mean.
     */
    @kotlin.jvm.JvmStatic()
    @org.jetbrains.annotations.NotNull()
    public static final java.nio.ByteBuffer bitmapToGrayscaleBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core(@org.jetbrains.annotations.NotNull()
    android.graphics.Bitmap bitmap, int inputWidth, int inputHeight, @org.jetbrains.annotations.NotNull()
    java.nio.ByteBuffer outputBuffer, @org.jetbrains.annotations.NotNull()
    int[] pixels, boolean invertGrayscale, boolean skipGrayscaleNormalization, float grayscaleNormalizeMean0To1, float grayscaleNormalizeStd0To1) {
        Bitmap source;
        if (bitmap.getWidth() == inputWidth && bitmap.getHeight() == inputHeight) {
            source = bitmap;
        } else {
            // This temporary bitmap is allocated on every call whose size differs, and it is
            // recycled once the pixels are read.
            Bitmap scaled = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888);
            // Mask 32 leaves the orientation override null. With rotation off the degrees are 0,
            // and centerCrop is passed as true, so the image fills the input and its edges are
            // cropped.
            source = drawLetterboxedBitmap$default(bitmap, scaled, false, false, false, null, true, 32, null);
        }
        outputBuffer.clear();
        // pixels must hold inputWidth * inputHeight entries, and outputBuffer needs 4 bytes per
        // pixel.
        source.getPixels(pixels, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        int pixelCount = inputWidth * inputHeight;
        for (int i = 0; i < pixelCount; i++) {
            int pixel = pixels[i];
            // Luma from RGB, scaled to 0..1
            float gray = ((pixel >> 16 & 0xff) * 0.299F + (pixel >> 8 & 0xff) * 0.587F + (pixel & 0xff) * 0.114F) / 255.0F;
            if (invertGrayscale) {
                gray = 1.0F - gray;
            }
            if (!skipGrayscaleNormalization) {
                // Normalization runs on the 0..1 value, after any inversion.
                gray = (gray - grayscaleNormalizeMean0To1) / grayscaleNormalizeStd0To1;
            }
            outputBuffer.putFloat(gray);
        }
        // Only the temporary bitmap is recycled. The caller's bitmap is left alone.
        if (source != bitmap) {
            source.recycle();
        }
        outputBuffer.rewind();
        return outputBuffer;
    }

    // Fills in the default arguments selected by the bit mask.
    public static ByteBuffer bitmapToGrayscaleBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core$default(
            Bitmap bitmap, int inputWidth, int inputHeight, ByteBuffer outputBuffer, int[] pixels,
            boolean invertGrayscale, boolean skipGrayscaleNormalization, float grayscaleNormalizeMean0To1,
            float grayscaleNormalizeStd0To1, int mask, Object marker) {
        // Bits 0x20 through 0x100 select the defaults for the four trailing options, in the order
        // given.
        return bitmapToGrayscaleBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core(bitmap, inputWidth,
                inputHeight, outputBuffer, pixels, (mask & 0x20) != 0 ? false : invertGrayscale,
                (mask & 0x40) != 0 ? false : skipGrayscaleNormalization,
                (mask & 0x80) != 0 ? 0.0F : grayscaleNormalizeMean0To1,
                (mask & 0x100) != 0 ? 1.0F : grayscaleNormalizeStd0To1);
    }
    
    /**
     * Converts an [ImageProxy] to a [Bitmap] format.
     *
     * @return The converted bitmap.
     */
    @kotlin.jvm.JvmStatic()
    @org.jetbrains.annotations.Nullable()
    public static final android.graphics.Bitmap imageProxyToBitmap(@org.jetbrains.annotations.NotNull()
    androidx.camera.core.ImageProxy imageProxy) {
        // The row stride may exceed width * pixelStride. The bitmap is widened so the padding
        // bytes are also consumed. For example, a width of 640, pixelStride 4 and rowStride 2624
        // give rowPadding 64 and a bitmap width of 656.
        if (imageProxy.getFormat() == PixelFormat.RGBA_8888 && imageProxy.getPlanes().length == 1) {
            ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
            int pixelStride = plane.getPixelStride();
            int rowPadding = plane.getRowStride() - imageProxy.getWidth() * pixelStride;
            Bitmap bitmap = Bitmap.createBitmap(imageProxy.getWidth() + rowPadding / pixelStride, imageProxy.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer reads from the current position, so the buffer is rewound
            // first.
            plane.getBuffer().rewind();
            bitmap.copyPixelsFromBuffer(plane.getBuffer());
            if (rowPadding == 0) {
                return bitmap;
            }
            // This drops the padding columns that were added above.
            return Bitmap.createBitmap(bitmap, 0, 0, imageProxy.getWidth(), imageProxy.getHeight());
        }
        // Any other format goes through NV21, then JPEG, then decoding. Formats other than
        // YUV_420_888 throw IllegalArgumentException.
        byte[] nv21 = INSTANCE.imageProxyToNv21(imageProxy);
        return INSTANCE.yuvImageToBitmap(new YuvImage(nv21, ImageFormat.NV21, imageProxy.getWidth(), imageProxy.getHeight(), null));
    }
    
    /**
     * Decodes a [YuvImage] into a [Bitmap] by compressing it to JPEG.
     *
     * @return The decoded bitmap, or null if the compression fails.
     */
    public final android.graphics.Bitmap yuvImageToBitmap(android.graphics.YuvImage yuvImage) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG round trip as close to lossless as JPEG allows.
        if (!yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 100, stream)) {
            return null;
        }
        byte[] jpeg = stream.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
    
    /**
     * Converts an [ImageProxy] to a [ByteArray] by processing its internal [Plane]s
     * into the NV21 format expected by [YuvImage].
     *
     * @param imageProxy The input image proxy (CameraX) to convert.
     * @return The converted image as a ByteArray in NV21 format.
     * @throws IllegalArgumentException If the image format is not YUV_420_888.
     */
    public final byte[] imageProxyToNv21(androidx.camera.core.ImageProxy imageProxy) {
        Rect cropRect = imageProxy.getCropRect();
        int pixelCount = cropRect.width() * cropRect.height();
        // YUV_420_888 uses 12 bits per pixel, so a 640x480 crop needs 307200 * 12 / 8 = 460800
        // bytes. Y fills the first pixelCount bytes and VU fills the rest.
        byte[] nv21 = new byte[ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) * pixelCount / 8];
        // pixelCount is passed as uvStart because the Y plane ends exactly there.
        copyPlanesToNv21(imageProxy, nv21, pixelCount);
        return nv21;
    }
    
    /**
     * Copies the cropped Y plane, then the V and U planes interleaved starting at [uvStart], into [nv21].
     */
    public final void copyPlanesToNv21(androidx.camera.core.ImageProxy imageProxy, byte[] nv21, int uvStart) {
        // The format is checked before anything is written into nv21.
        if (imageProxy.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Input ImageProxy must be in YUV_420_888 format.");
        }
        Rect cropRect = imageProxy.getCropRect();
        ImageProxy.PlaneProxy[] planes = imageProxy.getPlanes();
        int planeCount = planes.length;
        for (int planeIndex = 0; planeIndex < planeCount; planeIndex++) {
            // Output step and start offset for this plane
            Pair<Integer, Integer> stepAndOffset;
            if (planeIndex == 0) {
                stepAndOffset = new Pair<>(1, 0);
            } else if (planeIndex == 1) {
                // NV21 stores V before U. Plane 1 (U) therefore goes to the odd offsets after
                // uvStart, and plane 2 (V) to the even ones.
                stepAndOffset = new Pair<>(2, uvStart + 1);
            } else if (planeIndex == 2) {
                stepAndOffset = new Pair<>(2, uvStart);
            } else {
                // Any planes after the third are ignored.
                return;
            }
            int outputStride = stepAndOffset.component1();
            int outputOffset = stepAndOffset.component2();
            ImageProxy.PlaneProxy plane = planes[planeIndex];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            Rect planeCrop;
            if (planeIndex == 0) {
                planeCrop = cropRect;
            } else {
                // Chroma planes are half resolution on both axes, so a crop of (0,0,640,480)
                // becomes (0,0,320,240).
                planeCrop = new Rect(cropRect.left / 2, cropRect.top / 2, cropRect.right / 2, cropRect.bottom / 2);
            }
            int width = planeCrop.width();
            int height = planeCrop.height();
            byte[] rowData = new byte[rowStride];
            int rowLength;
            if (pixelStride == 1 && outputStride == 1) {
                rowLength = width;
            } else {
                // The last pixel needs only one byte, not a full pixelStride. This keeps the read
                // inside the buffer when the final row has no trailing padding. Width 320 with
                // pixelStride 2 reads 639 bytes.
                rowLength = (width - 1) * pixelStride + 1;
            }
            for (int row = 0; row < height; row++) {
                // Setting the absolute position for each row skips the row padding and the crop
                // offset.
                buffer.position((planeCrop.top + row) * rowStride + planeCrop.left * pixelStride);
                if (pixelStride == 1 && outputStride == 1) {
                    // A bulk copy is used only when both source and destination are contiguous.
                    buffer.get(nv21, outputOffset, rowLength);
                    outputOffset += rowLength;
                } else {
                    buffer.get(rowData, 0, rowLength);
                    for (int col = 0; col < width; col++) {
                        nv21[outputOffset] = rowData[col * pixelStride];
                        outputOffset += outputStride;
                    }
                }
            }
        }
    }
    
    /**
     * Java's % keeps the sign of the dividend, so the extra + modulus makes the result
     * 0..modulus-1 for a positive modulus. For example, -90 gives 270.
     */
    public final int positiveMod(int value, int modulus) {
        return (value % modulus + modulus) % modulus;
    }
    
    /**
     * Fills the parts of the canvas outside the letterboxed image with black.
     */
    public final void drawLetterboxBars(android.graphics.Canvas canvas, com.quavanex.yolo.ImageUtils.LetterboxTransform transform, int dstWidth, int dstHeight) {
        // Negative pads from center crop are clamped so no bar is drawn on that side.
        float left = RangesKt.coerceAtLeast(transform.getPadX(), 0.0F);
        float top = RangesKt.coerceAtLeast(transform.getPadY(), 0.0F);
        float width = dstWidth;
        float right = RangesKt.coerceAtMost(width - transform.getPadRight(), width);
        float height = dstHeight;
        float bottom = RangesKt.coerceAtMost(height - transform.getPadBottom(), height);
        if (left > 0.0F) {
            canvas.drawRect(0.0F, 0.0F, left, height, blackPaint);
        }
        if (right < width) {
            canvas.drawRect(right, 0.0F, width, height, blackPaint);
        }
        // Top and bottom bars span only from left to right, so the corner areas are never painted
        // twice.
        if (top > 0.0F) {
            canvas.drawRect(left, 0.0F, right, top, blackPaint);
        }
        if (bottom < height) {
            canvas.drawRect(left, bottom, right, height, blackPaint);
        }
    }
    
    /**
     * Returns 0 when rotation is off. Otherwise the override wins. Without an override the default
     * is 0 when swapping XY, 90 for grayscale and 270 otherwise, always reduced to 0..359.
     */
    public final int rotationDegrees(boolean rotateForHostInference, boolean swapOutputXYForAspectRatioMismatch, boolean grayscaleInput, java.lang.Integer orientationOverrideDegrees) {
        if (!rotateForHostInference) {
            return 0;
        }
        int defaultDegrees = !swapOutputXYForAspectRatioMismatch ? (grayscaleInput ? 90 : 270) : 0;
        return positiveMod(orientationOverrideDegrees != null ? orientationOverrideDegrees : defaultDegrees, 360);
    }
    
    /**
     * Encapsulates the parameters of a uniform scale + symmetric padding transform.
     */
    public static final class LetterboxTransform {
        /**
         * The pads are whole numbers stored as floats. padRight and padBottom may exceed padX and
         * padY by 1.
         */
        public final float gain;
        public final float padX;
        public final float padY;
        public final float padRight;
        public final float padBottom;
        public final int resizedWidth;
        public final int resizedHeight;
        
        public LetterboxTransform(float gain, float padX, float padY, float padRight, float padBottom, int resizedWidth, int resizedHeight) {
            this.gain = gain;
            this.padX = padX;
            this.padY = padY;
            this.padRight = padRight;
            this.padBottom = padBottom;
            this.resizedWidth = resizedWidth;
            this.resizedHeight = resizedHeight;
        }
        
        public final float component1() {
            return gain;
        }
        
        public final float component2() {
            return padX;
        }
        
        public final float component3() {
            return padY;
        }
        
        public final float component4() {
            return padRight;
        }
        
        public final float component5() {
            return padBottom;
        }
        
        public final int component6() {
            return resizedWidth;
        }
        
        public final int component7() {
            return resizedHeight;
        }
        
        @org.jetbrains.annotations.NotNull()
        public final com.quavanex.yolo.ImageUtils.LetterboxTransform copy(float gain, float padX, float padY, float padRight, float padBottom, int resizedWidth, int resizedHeight) {
            return new LetterboxTransform(gain, padX, padY, padRight, padBottom, resizedWidth, resizedHeight);
        }

        // Fills in the default arguments selected by the bit mask.
        public static LetterboxTransform copy$default(LetterboxTransform transform, float gain, float padX, float padY,
                float padRight, float padBottom, int resizedWidth, int resizedHeight, int mask, Object marker) {
            // Each mask bit from 1 to 0x40 keeps the current value of the matching field, in
            // constructor order.
            return transform.copy((mask & 1) != 0 ? transform.gain : gain, (mask & 2) != 0 ? transform.padX : padX,
                    (mask & 4) != 0 ? transform.padY : padY, (mask & 8) != 0 ? transform.padRight : padRight,
                    (mask & 0x10) != 0 ? transform.padBottom : padBottom,
                    (mask & 0x20) != 0 ? transform.resizedWidth : resizedWidth,
                    (mask & 0x40) != 0 ? transform.resizedHeight : resizedHeight);
        }
        
        @java.lang.Override()
        public boolean equals(@org.jetbrains.annotations.Nullable()
        java.lang.Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof LetterboxTransform)) {
                return false;
            }
            LetterboxTransform that = (LetterboxTransform) other;
            // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
            // equals consistent with Float.hashCode.
            if (Float.compare(gain, that.gain) != 0) {
                return false;
            }
            if (Float.compare(padX, that.padX) != 0) {
                return false;
            }
            if (Float.compare(padY, that.padY) != 0) {
                return false;
            }
            if (Float.compare(padRight, that.padRight) != 0) {
                return false;
            }
            if (Float.compare(padBottom, that.padBottom) != 0) {
                return false;
            }
            if (resizedWidth != that.resizedWidth) {
                return false;
            }
            return resizedHeight == that.resizedHeight;
        }
        
        @java.lang.Override()
        public int hashCode() {
            return (((((Float.hashCode(gain) * 31 + Float.hashCode(padX)) * 31 + Float.hashCode(padY)) * 31
                    + Float.hashCode(padRight)) * 31 + Float.hashCode(padBottom)) * 31 + Integer.hashCode(resizedWidth))
                    * 31 + Integer.hashCode(resizedHeight);
        }
        
        @java.lang.Override()
        @org.jetbrains.annotations.NotNull()
        public java.lang.String toString() {
            return "LetterboxTransform(gain=" + gain + ", padX=" + padX + ", padY=" + padY + ", padRight=" + padRight
                    + ", padBottom=" + padBottom + ", resizedWidth=" + resizedWidth + ", resizedHeight=" + resizedHeight + ")";
        }
        
        public final float getGain() {
            return gain;
        }
        
        public final float getPadBottom() {
            return padBottom;
        }
        
        public final float getPadRight() {
            return padRight;
        }
        
        public final float getPadX() {
            return padX;
        }
        
        public final float getPadY() {
            return padY;
        }
        
        public final int getResizedHeight() {
            return resizedHeight;
        }
        
        public final int getResizedWidth() {
            return resizedWidth;
        }
    }
}
