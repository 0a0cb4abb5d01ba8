/*
 * Runs an ONNX model through ONNX Runtime's QNN execution provider behind the detector interface.
 * The constructor loads the bytes through ModelLoader, builds one session, and records the first
 * input's name and shape and every output's shape, none of which change afterwards. predict wraps
 * a caller's float array as a tensor of that input shape, runs the session and copies each output
 * into a new array. close drops the session, after which isReady is false and predict throws
 * IllegalStateException.
 */
package backends;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import android.content.Context;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a QNN context-binary ONNX model (*_qnn.onnx) with ONNX Runtime on the Qualcomm HTP.
 */
public final class QnnObjectDetector implements com.quavanex.yolo.ObjectDetector {
    @org.jetbrains.annotations.NotNull()
    private final java.lang.String tag;
    @org.jetbrains.annotations.NotNull()
    private final ai.onnxruntime.OrtEnvironment environment;
    @org.jetbrains.annotations.NotNull()
    private final java.lang.String inputName;
    @org.jetbrains.annotations.NotNull()
    private final int[] inputShape;
    @org.jetbrains.annotations.NotNull()
    private final java.util.List<int[]> outputShapes = new ArrayList<>();
    /**
     * Set once the constructor succeeds and cleared by close; a null session is the only sign of a
     * closed detector.
     */
    @org.jetbrains.annotations.Nullable()
    private ai.onnxruntime.OrtSession session;

    public QnnObjectDetector(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    java.lang.String modelPath, @org.jetbrains.annotations.NotNull()
    java.lang.String tag) {
        this.tag = tag;
        byte[] model = ModelLoader.INSTANCE.readModel(context, modelPath);
        // The environment comes from ONNX Runtime's shared getter and is never closed here; only
        // the session is.
        environment = OrtEnvironment.getEnvironment();
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            // The HTP backend runs the model on the NPU, and burst mode keeps it at its highest clock.
            Map<String, String> qnnOptions = new HashMap<>();
            qnnOptions.put("backend_path", "libQnnHtp.so");
            qnnOptions.put("htp_performance_mode", "burst");
            options.addQnn(qnnOptions);
            OrtSession loaded = environment.createSession(model, options);
            // The first input entry supplies the name that every predict call feeds its tensor
            // under.
            Map.Entry<String, NodeInfo> input = loaded.getInputInfo().entrySet().iterator().next();
            inputName = input.getKey();
            inputShape = toIntArray(((TensorInfo) input.getValue().getInfo()).getShape());
            for (NodeInfo output : loaded.getOutputInfo().values()) {
                outputShapes.add(toIntArray(((TensorInfo) output.getInfo()).getShape()));
            }
            session = loaded;
        } catch (OrtException e) {
            throw new IllegalStateException("Cannot load the QNN model " + modelPath, e);
        }
        Log.i(tag, "Loaded " + modelPath + " on " + getBackendName());
    }

    private static int[] toIntArray(long[] shape) {
        // Each long dimension is narrowed to int, so [1, 3, 640, 640] comes out as the same four
        // ints.
        return Arrays.stream(shape).mapToInt(dim -> (int) dim).toArray();
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String getBackendName() {
        return "QNN";
    }

    /**
     * Runs the model on one input and returns every output, in order, as a flat float array.
     */
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.util.List<float[]> predict(@org.jetbrains.annotations.NotNull()
    float[] input) {
        // The field is read once, so the null check and the run below see the same reference.
        OrtSession current = session;
        if (current == null) {
            throw new IllegalStateException("The detector is closed.");
        }
        // The stored int shape is widened back to long for createTensor, so input must hold the
        // product of the dimensions, e.g. 1*3*640*640 = 1,228,800 floats.
        long[] shape = Arrays.stream(inputShape).asLongStream().toArray();
        // The tensor and the result are both closed when the block ends, which is why each output
        // is copied out rather than returned as a buffer.
        try (OnnxTensor tensor = OnnxTensor.createTensor(environment, FloatBuffer.wrap(input), shape);
                OrtSession.Result result = current.run(Collections.singletonMap(inputName, tensor))) {
            List<float[]> outputs = new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                FloatBuffer buffer = ((OnnxTensor) result.get(i)).getFloatBuffer();
                // remaining gives the element count, e.g. 12 for a [1, 12] output, so each array
                // holds exactly one output.
                float[] values = new float[buffer.remaining()];
                buffer.get(values);
                outputs.add(values);
            }
            return outputs;
        } catch (OrtException e) {
            throw new IllegalStateException("QNN inference failed", e);
        }
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.util.List<int[]> getOutputShapes() {
        return outputShapes;
    }

    @java.lang.Override()
    public boolean isReady() {
        return session != null;
    }

    @java.lang.Override()
    public void close() {
        if (session != null) {
            try {
                session.close();
            } catch (OrtException e) {
                Log.w(tag, "Closing the session failed", e);
            }
            // session is cleared even when closing failed, so a second close does nothing and
            // isReady stays false.
            session = null;
        }
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public int[] getInputShape() {
        return inputShape;
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public int[] getOutputShape() {
        return outputShapes.get(0);
    }
}
