/*
 * Robolectric tests pinning ImageUtils' conversions on tiny bitmaps and fake camera frames whose
 * expected floats and pixels can be worked out by hand. The helpers build bitmaps from explicit
 * colours, read a ByteBuffer back as floats and fake ImageProxy frames and planes with chosen
 * strides, so each test controls every byte the code sees. Some tests call the $default variants,
 * whose mask argument marks which arguments take their defaults.
 */
package com.quavanex.yolo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    /**
     * Chosen so each channel divides simply: ORANGE is 1, 128/255 and 0.2 after division by 255,
     * and TEAL is 0, 0.4 and 0.8.
     */
    private static final int ORANGE = Color.rgb(255, 128, 51);
    private static final int TEAL = Color.rgb(0, 102, 204);

    // A bitmap of the given pixels, row by row.
    private static Bitmap bitmap(int width, int height, int... colors) {
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap target(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private static float[] floats(ByteBuffer buffer) {
        // remaining counts from the buffer's position, so six floats come back only if the code
        // under test left the position at 0; asFloatBuffer leaves it there for the next call.
        float[] values = new float[buffer.remaining() / 4];
        buffer.asFloatBuffer().get(values);
        return values;
    }

    @Test
    public void bitmapToByteBufferWritesInterleavedRgbWithGivenAndDefaultNormalization() {
        Bitmap source = bitmap(2, 1, ORANGE, TEAL);
        ByteBuffer buffer = ByteBuffer.allocate(2 * 3 * 4);
        int[] pixels = new int[2];
        // Mean 51 and std 2: ORANGE's red gives (255 - 51) / 2 = 102 and TEAL's red (0 - 51) / 2 =
        // -25.5.
        ImageUtils.bitmapToByteBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core(source, buffer, pixels, 51, 2);
        assertArrayEquals(new float[] {102, 38.5F, 0, -25.5F, 25.5F, 76.5F}, floats(buffer), 1e-4F);
        // Mask 0x18 has bits 3 and 4 set, so the fourth and fifth arguments take their defaults,
        // which the assertion shows to be mean 0 and std 255.
        ImageUtils.bitmapToByteBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core$default(source, buffer, pixels,
                0, 0, 0x18, null);
        assertArrayEquals(new float[] {1, 128 / 255F, 0.2F, 0, 0.4F, 0.8F}, floats(buffer), 1e-4F);
    }

    @Test
    public void bitmapToNormalizedArrayWritesPlanarOrInterleaved() {
        Bitmap source = bitmap(2, 1, ORANGE, TEAL);
        float[] out = new float[6];
        // Planar output puts both reds first, then both greens, then both blues.
        ImageUtils.bitmapToNormalizedArray(source, out, new int[2], 0, 255, true);
        assertArrayEquals(new float[] {1, 0, 128 / 255F, 0.4F, 0.2F, 0.8F}, out, 1e-4F);
        // The default layout is interleaved.
        ImageUtils.bitmapToNormalizedArray$default(source, out, new int[2], 0, 0, true, 0x38, null);
        // Mask 0x38 sets bits 3 to 5, so the 0, 0 and true passed above are all replaced; mean 0
        // and std 255 give ORANGE's red 1.
        assertArrayEquals(new float[] {1, 128 / 255F, 0.2F, 0, 0.4F, 0.8F}, out, 1e-4F);
    }

    @Test
    public void drawLetterboxedBitmapFitsWithBarsCropsAndRotates() {
        // A 2x1 image in a 2x4 target; the bars come out as opaque Color.BLACK, not transparent
        // pixels.
        Bitmap fit = ImageUtils.drawLetterboxedBitmap(bitmap(2, 1, ORANGE, TEAL), target(2, 4), false, false,
                false, null, false);
        // Gain 1 leaves a 2x1 image with a 3 px pad split 1 above and 2 below.
        assertArrayEquals(new int[] {Color.BLACK, Color.BLACK, ORANGE, TEAL, Color.BLACK, Color.BLACK, Color.BLACK,
                Color.BLACK}, pixelsOf(fit));
        // With the last argument true the 4x1 row keeps gain max(2/4, 1/1) = 1 and only its middle
        // two pixels fit; mask 0x20 gives the null rotation its default.
        Bitmap crop = ImageUtils.drawLetterboxedBitmap$default(bitmap(4, 1, Color.RED, ORANGE, TEAL, Color.BLUE),
                target(2, 1), false, false, false, null, true, 0x20, null);
        assertArrayEquals(new int[] {ORANGE, TEAL}, pixelsOf(crop));
        // -90 is 270 degrees: the left end of the image turns to the bottom.
        Bitmap rotated = ImageUtils.drawLetterboxedBitmap(bitmap(2, 1, ORANGE, TEAL), target(1, 2), true,
                false, false, -90, false);
        assertArrayEquals(new int[] {TEAL, ORANGE}, pixelsOf(rotated));
    }

    private static int[] pixelsOf(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void computeLetterboxTransformFitsCropsSplitsOddPadsAndRefusesEmptySizes() {
        // Fit by default: gain min(320/640, 320/480) = 0.5 gives 320x240, and the 80 spare rows
        // split 40 and 40; mask 0x10 replaces the true with that default.
        assertEquals(new ImageUtils.LetterboxTransform(0.5F, 0, 40, 0, 40, 320, 240),
                ImageUtils.computeLetterboxTransform$default(640, 480, 320, 320, true, 0x10, null));
        // Passing true crops: gain max(0.5, 320/480) = 2/3 makes 640 wide 427, and the pad of 320
        // - 427 = -107 splits -54 left and -53 right.
        assertEquals(new ImageUtils.LetterboxTransform(320F / 480F, -54, 0, -53, 0, 427, 320),
                ImageUtils.computeLetterboxTransform(640, 480, 320, 320, true));
        // 3x1 into 4x1 keeps gain 1; the single spare column all goes right, the same rounding
        // that gave -54 and -53.
        ImageUtils.LetterboxTransform odd = ImageUtils.computeLetterboxTransform(3, 1, 4, 1, false);
        assertEquals(0, odd.getPadX(), 0);
        assertEquals(1, odd.getPadRight(), 0);
        assertNull(ImageUtils.computeLetterboxTransform(640, 0, 320, 320, false));
    }

    @Test
    public void bitmapToGrayscaleBufferNormalizesInvertsAndResizes() {
        ByteBuffer buffer = ByteBuffer.allocate(2 * 4);
        int[] pixels = new int[2];
        Bitmap same = bitmap(2, 1, Color.WHITE, Color.rgb(100, 150, 200));
        // The expected gray uses the 0.299, 0.587 and 0.114 weights: 140.75 / 255 ≈ 0.552.
        float gray = (100 * 0.299F + 150 * 0.587F + 200 * 0.114F) / 255;
        // Invert on, mean 0.5, std 0.25: white becomes 0, so (0 - 0.5) / 0.25 = -2.
        ImageUtils.bitmapToGrayscaleBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core(same, 2, 1, buffer, pixels,
                true, false, 0.5F, 0.25F);
        assertArrayEquals(new float[] {-2, (1 - gray - 0.5F) / 0.25F}, floats(buffer), 1e-4F);
        // With the default mean and std the 0..1 gray value keeps its scale.
        ImageUtils.bitmapToGrayscaleBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core$default(same, 2, 1, buffer,
                pixels, false, false, 0, 0, 0x180, null);
        // Mask 0x180 sets bits 7 and 8, so mean and std take their defaults.
        assertArrayEquals(new float[] {1, gray}, floats(buffer), 1e-4F);
        // A 4x2 bitmap is drawn with center crop into the 2x1 input first; normalization is skipped.
        Bitmap larger = bitmap(4, 2, Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE,
                Color.BLACK, Color.BLACK);
        // Mask 0x1A0 also sets bit 5, so the invert flag takes its default; each 2x2 block is one
        // colour, so the 2x1 result is white then black.
        ImageUtils.bitmapToGrayscaleBuffer$com_github_quavanex_quavanex_yolo_mobile_yolo_core$default(larger, 2, 1, buffer,
                pixels, false, true, 0, 0, 0x1A0, null);
        assertArrayEquals(new float[] {1, 0}, floats(buffer), 1e-4F);
        assertFalse(same.isRecycled() || larger.isRecycled());
    }

    private static ImageProxy.PlaneProxy plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new ImageProxy.PlaneProxy() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    // A frame as the camera hands it in.
    private static ImageProxy frame(int format, int width, int height, ImageProxy.PlaneProxy... planes) {
        return new ImageProxy() {
            @Override
            public int getFormat() {
                return format;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public Rect getCropRect() {
                return new Rect(0, 0, width, height);
            }

            @Override
            public ImageProxy.PlaneProxy[] getPlanes() {
                return planes;
            }
        };
    }

    @Test
    public void imageProxyToBitmapDropsRgbaRowPadding() {
        // Red equals blue in each colour, as Robolectric's bitmap memory swaps the two.
        int[] colors = {Color.rgb(200, 50, 200), Color.rgb(10, 120, 10), Color.rgb(90, 30, 90), Color.WHITE};
        // Two pixels of 4 bytes and 4 bytes of padding per row.
        ByteBuffer rgba = ByteBuffer.allocate(2 * 12);
        for (int i = 0; i < colors.length; i++) {
            // Pixel i starts at row i / 2 times 12 plus column i % 2 times 4; odd pixels also
            // write four padding bytes of 7, e.g. i = 3 fills 16 to 23.
            rgba.position(i / 2 * 12 + i % 2 * 4);
            rgba.put(new byte[] {(byte) Color.red(colors[i]), (byte) Color.green(colors[i]), (byte) Color.blue(colors[i]),
                    (byte) 255, 7, 7, 7, 7}, 0, i % 2 == 1 ? 8 : 4);
        }
        // Row stride 12 and pixel stride 4: the 7s must be skipped, leaving a 2x2 bitmap of
        // exactly the four colours.
        Bitmap bitmap = ImageUtils.imageProxyToBitmap(frame(PixelFormat.RGBA_8888, 2, 2, plane(rgba, 12, 4)));
        assertEquals(2, bitmap.getWidth());
        assertArrayEquals(colors, pixelsOf(bitmap));
    }

    @Test
    public void imageProxyToBitmapConvertsYuvWithInterleavedChroma() {
        int width = 8;
        int height = 4;
        // Luma rows of 10 bytes (2 of padding); one chroma value per 2x2 block, U 100 and V 170.
        byte[] luma = new byte[10 * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luma[y * 10 + x] = (byte) (80 + 8 * x + 4 * y);
            }
        }
        // The camera's chroma planes share one buffer of VU pairs: V starts at 0 and U at 1.
        byte[] vu = new byte[width * height / 2];
        for (int i = 0; i < vu.length; i++) {
            vu[i] = (byte) (i % 2 == 0 ? 170 : 100);
        }
        // Planes are Y, U, V: the U slice starts at array byte 1, so at pixel stride 2 it reads
        // only 100s, and the V slice at byte 0 reads only 170s; each is one byte shorter than the
        // array.
        Bitmap bitmap = ImageUtils.imageProxyToBitmap(frame(ImageFormat.YUV_420_888, width, height,
                plane(ByteBuffer.wrap(luma), 10, 1), plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), width, 2),
                plane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), width, 2)));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                float yValue = 80 + 8 * x + 4 * y;
                // U - 128 = -28 and V - 128 = 42; at (0, 0) this gives about 138.9, 59.6 and 30.4,
                // and no pixel leaves 0..255, so clamping never alters the expectation.
                assertEquals(yValue + 1.402F * 42, Color.red(pixel), 8);
                assertEquals(yValue - 0.344136F * -28 - 0.714136F * 42, Color.green(pixel), 8);
                assertEquals(yValue + 1.772F * -28, Color.blue(pixel), 8);
            }
        }
    }

    @Test
    public void imageProxyToBitmapRefusesOtherFormats() {
        ImageProxy jpeg = frame(ImageFormat.JPEG, 2, 2, plane(ByteBuffer.allocate(16), 2, 1));
        // A JPEG frame must give IllegalArgumentException rather than a bitmap.
        assertThrows(IllegalArgumentException.class, () -> ImageUtils.imageProxyToBitmap(jpeg));
    }
}
