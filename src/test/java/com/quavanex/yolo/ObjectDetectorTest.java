/*
 * Runs the detector factory end to end on the two models TestModels writes to a temporary folder.
 * The checks cover that the file name chooses the backend, that both outputs come back in order
 * with the expected values, and that close leaves the detector not ready. It also checks that a
 * plain ONNX name is refused and, through a class loader that hides ONNX Runtime, that a missing
 * runtime gives IllegalStateException.
 */
package com.quavanex.yolo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectDetectorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the absolute path, so ModelLoader reads the file from disk rather than from the
     * assets.
     */
    private String write(String name, byte[] model) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), model);
        return file.getAbsolutePath();
    }

    // Runs two inputs and checks "sum" (input plus the bias of each channel) and "flat" (the same
    // values as [1, 12]); channelOf maps a flat index to its channel in the model's layout.
    private static void checkRunsAndCloses(ObjectDetector detector, String backend, int[] inputShape,
            java.util.function.IntUnaryOperator channelOf) {
        assertEquals(backend, detector.getBackendName());
        assertTrue(detector.isReady());
        assertArrayEquals(inputShape, detector.getInputShape());
        // Output 0 is the sum, which keeps the input's shape.
        assertArrayEquals(inputShape, detector.getOutputShape());
        assertArrayEquals(new int[] {1, 12}, detector.getOutputShapes().get(1));
        // A second input with another scale shows that each run writes fresh values rather than
        // repeating the first.
        for (float scale : new float[] {1, -2.5F}) {
            float[] input = new float[12];
            float[] expected = new float[12];
            for (int i = 0; i < 12; i++) {
                input[i] = i * scale;
                // For i = 5 with scale -2.5 the input is -12.5; channel-last models add BIAS[5 %
                // 3] = 3, planar ones BIAS[5 / 4] = 2.
                expected[i] = input[i] + TestModels.BIAS[channelOf.applyAsInt(i)];
            }
            List<float[]> outputs = detector.predict(input);
            assertEquals(2, outputs.size());
            assertArrayEquals(expected, outputs.get(0), 1e-6F);
            // The flat output equals the sum element for element, as the reshape does not reorder
            // values.
            assertArrayEquals(expected, outputs.get(1), 1e-6F);
        }
        detector.close();
        assertFalse(detector.isReady());
    }

    @Test
    public void tfliteModelRunsOnCpuAndWithGpuDelegate() throws IOException {
        String path = write("model.tflite", TestModels.tflite());
        checkRunsAndCloses(ObjectDetector.Companion.create(context, path, false, "test"), "TFLite CPU",
                new int[] {1, 2, 2, 3}, i -> i % 3);
        checkRunsAndCloses(ObjectDetector.Companion.create(context, path, true, "test"), "TFLite GPU",
                new int[] {1, 2, 2, 3}, i -> i % 3);
    }

    @Test
    public void qnnModelRunsWhateverTheCaseOfItsExtension() throws IOException {
        // A mixed-case name still has to choose the QNN backend.
        String path = write("Model_QNN.ONNX", TestModels.onnx());
        checkRunsAndCloses(ObjectDetector.Companion.create(context, path, false, "test"), "QNN",
                new int[] {1, 3, 2, 2}, i -> i / 4);
    }

    @Test
    public void genericOnnxModelIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> ObjectDetector.Companion.create(context, "/models/model.onnx", false, "test"));
    }

    // Loads the library again with ai.onnxruntime hidden, as in an app without ONNX Runtime.
    @Test
    public void qnnModelWithoutOnnxRuntimeGivesIllegalStateException() throws Exception {
        String path = write("model_qnn.onnx", TestModels.onnx());
        URL classes = new File("target/classes").toURI().toURL();
        // Child first: the library's own classes are defined again by this loader, so their
        // references to ONNX Runtime come back here and fail.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("ai.onnxruntime.")) {
                    throw new ClassNotFoundException(name);
                }
                // Everything else goes to the parent, so Context, Kotlin and the test types are
                // the same classes on both sides and getMethod below matches.
                if (!name.startsWith("com.quavanex.") && !name.startsWith("backends.")) {
                    return super.loadClass(name, resolve);
                }
                // Returning an already loaded class avoids defining one twice, which the JVM
                // rejects with LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        // This Companion is the copy from the new loader, so it has to be reached by reflection.
        Class<?> companion = loader.loadClass(ObjectDetector.Companion.class.getName());
        Method create = companion.getMethod("create", Context.class, String.class, boolean.class, String.class);
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> create.invoke(companion.getField("INSTANCE").get(null), context, path, false, "test"));
        assertTrue(thrown.getCause() instanceof IllegalStateException);
    }
}
