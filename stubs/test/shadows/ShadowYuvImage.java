// Stand-in for Android's JPEG encoder behind android.graphics.YuvImage.compressToJpeg, which
// Robolectric does not implement (it answers false). Registered for every test in
// robolectric.properties, it converts the NV21 data to RGB and encodes it with Bitmap.compress.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    // Only NV21 is converted: a full Y plane, then interleaved V and U at half resolution.
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Unlike Android, which also encodes YUY2 and throws IllegalArgumentException for a
        // rectangle outside the image, this reads a YUY2 image as NV21 and does not check the
        // rectangle.
        byte[] data = image.getYuvData();
        int[] strides = image.getStrides();
        int uvStart = strides[0] * image.getHeight();
        int[] colors = new int[rectangle.width() * rectangle.height()];
        int i = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                float luma = data[y * strides[0] + x] & 0xff;
                int uv = uvStart + y / 2 * strides[1] + (x & ~1);
                float v = (data[uv] & 0xff) - 128;
                float u = (data[uv + 1] & 0xff) - 128;
                // The full-range BT.601 conversion that JPEG's YCbCr uses.
                colors[i++] = Color.rgb(clamp(luma + 1.402F * v), clamp(luma - 0.344136F * u - 0.714136F * v),
                        clamp(luma + 1.772F * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
