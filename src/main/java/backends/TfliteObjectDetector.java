/*
 * Runs a TFLite model through one Interpreter, with a GPU delegate when asked, behind the detector
 * interface. The constructor copies the model bytes from ModelLoader into a direct buffer, builds
 * the interpreter, and records the shape of input 0 and of every output. predict copies the input
 * into a native-order buffer, lets the interpreter fill one buffer per output and copies each into
 * a float array. close releases the interpreter and then the delegate.
 */
package backends;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * Runs a TFLite model on the CPU, or with the GPU delegate when isGpu is set.
 */
public final class TfliteObjectDetector implements com.quavanex.yolo.ObjectDetector {
    private final boolean isGpu;
    @org.jetbrains.annotations.NotNull()
    private final int[] inputShape;
    @org.jetbrains.annotations.NotNull()
    private final java.util.List<int[]> outputShapes;
    @org.jetbrains.annotations.Nullable()
    private org.tensorflow.lite.Interpreter interpreter;
    /**
     * Stays null unless isGpu; this object owns it and releases it in close.
     */
    @org.jetbrains.annotations.Nullable()
    private org.tensorflow.lite.gpu.GpuDelegate gpuDelegate;

    public TfliteObjectDetector(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    java.lang.String modelPath, boolean isGpu, @org.jetbrains.annotations.NotNull()
    java.lang.String tag) {
        this.isGpu = isGpu;
        byte[] model = ModelLoader.INSTANCE.readModel(context, modelPath);
        // The interpreter reads the model from a direct buffer in native byte order.
        ByteBuffer modelBuffer = ByteBuffer.allocateDirect(model.length).order(ByteOrder.nativeOrder());
        // put left the position at the end; rewind returns it to 0 so the interpreter sees the
        // whole model.
        modelBuffer.put(model).rewind();
        Interpreter.Options options = new Interpreter.Options();
        if (isGpu) {
            gpuDelegate = new GpuDelegate();
            // The delegate joins the options before the Interpreter is built from them.
            options.addDelegate(gpuDelegate);
        }
        Interpreter loaded = new Interpreter(modelBuffer, options);
        // Only input 0 is recorded; predict always passes exactly one input.
        inputShape = loaded.getInputTensor(0).shape();
        List<int[]> shapes = new ArrayList<>();
        for (int i = 0; i < loaded.getOutputTensorCount(); i++) {
            shapes.add(loaded.getOutputTensor(i).shape());
        }
        outputShapes = shapes;
        interpreter = loaded;
        Log.i(tag, "Loaded " + modelPath + " on " + getBackendName());
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String getBackendName() {
        return isGpu ? "TFLite GPU" : "TFLite CPU";
    }

    /**
     * Runs the model on one input and returns every output, in order, as a flat float array.
     */
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.util.List<float[]> predict(@org.jetbrains.annotations.NotNull()
    float[] input) {
        Interpreter current = interpreter;
        if (current == null) {
            throw new IllegalStateException("The detector is closed.");
        }
        // Four bytes per float, e.g. 1*640*640*3 floats need 4,915,200 bytes.
        ByteBuffer inputBuffer = ByteBuffer.allocateDirect(input.length * Float.BYTES).order(ByteOrder.nativeOrder());
        // Writing through the float view fills inputBuffer without moving its own position, which
        // stays at 0 for the run.
        inputBuffer.asFloatBuffer().put(input);
        Map<Integer, Object> outputBuffers = new HashMap<>();
        for (int i = 0; i < outputShapes.size(); i++) {
            // Each buffer is keyed by its output index and sized from numElements, e.g. 48 bytes
            // for a [1, 12] output.
            outputBuffers.put(i,
                    ByteBuffer.allocateDirect(current.getOutputTensor(i).numElements() * Float.BYTES).order(ByteOrder.nativeOrder()));
        }
        current.runForMultipleInputsOutputs(new Object[] {inputBuffer}, outputBuffers);
        List<float[]> outputs = new ArrayList<>();
        for (int i = 0; i < outputShapes.size(); i++) {
            // The interpreter may leave the position at the end, so the floats are read from 0.
            ByteBuffer buffer = (ByteBuffer) outputBuffers.get(i);
            buffer.rewind();
            // capacity, not remaining, gives the length, so the count does not depend on where the
            // position was left.
            float[] values = new float[buffer.capacity() / Float.BYTES];
            buffer.asFloatBuffer().get(values);
            outputs.add(values);
        }
        return outputs;
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.util.List<int[]> getOutputShapes() {
        return outputShapes;
    }

    @java.lang.Override()
    public boolean isReady() {
        return interpreter != null;
    }

    @java.lang.Override()
    public void close() {
        if (interpreter != null) {
            interpreter.close();
            // Both handles are cleared after closing, so a second close does nothing.
            interpreter = null;
        }
        // The delegate is closed after the interpreter that uses it.
        if (gpuDelegate != null) {
            gpuDelegate.close();
            gpuDelegate = null;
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
