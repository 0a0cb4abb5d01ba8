/*
 * Turns a model path into the whole model as one byte array for both detector backends, which call
 * it through the single INSTANCE before they build a session or interpreter.
 */
package backends;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;

/**
 * Reads model files for the backends.
 */
public final class ModelLoader {
    @org.jetbrains.annotations.NotNull()
    public static final backends.ModelLoader INSTANCE = new ModelLoader();

    private ModelLoader() {
    }

    /**
     * Reads the whole model. An absolute path is read from the file system, and any other path is
     * opened as an asset of the app.
     */
    @org.jetbrains.annotations.NotNull()
    public final byte[] readModel(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    java.lang.String modelPath) {
        // Only the form of the path decides the source: a relative path is never tried on the file
        // system, so it has to name an asset.
        try (InputStream stream = new File(modelPath).isAbsolute() ? new FileInputStream(modelPath)
                : context.getAssets().open(modelPath)) {
            return ByteStreamsKt.readBytes(stream);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the model " + modelPath, e);
        }
    }
}
