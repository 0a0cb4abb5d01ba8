// Stand-in for androidx.camera.core.ImageProxy of androidx.camera:camera-core, which the registries
// here do not serve. The camera hands the frame in; this holds only the members ImageUtils calls.
package androidx.camera.core;

import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Has no close, unlike CameraX, whose ImageProxy is AutoCloseable.
 */
public interface ImageProxy {
    int getFormat();

    int getWidth();

    int getHeight();

    Rect getCropRect();

    PlaneProxy[] getPlanes();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
