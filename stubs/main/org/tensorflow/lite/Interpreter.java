// Stand-in for org.tensorflow.lite.Interpreter of org.tensorflow:tensorflow-lite, whose AAR holds
// Android-only native code. It runs the model through the C API of org.bytedeco:tensorflow-lite on
// the CPU, with only the members the backends call.
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.*;

import java.nio.ByteBuffer;
import java.util.Map;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tensorflowlite.TfLiteInterpreter;
import org.bytedeco.tensorflowlite.TfLiteModel;
import org.bytedeco.tensorflowlite.TfLiteTensor;

public final class Interpreter implements AutoCloseable {
    public static class Options {
        // Delegates run on devices this stand-in does not have, so they are accepted and not used.
        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }

    // The model data must outlive the model and the interpreter made from it.
    private BytePointer modelData;
    private TfLiteModel model;
    private TfLiteInterpreter interpreter;

    /**
     * Unlike TensorFlow Lite, which takes only a direct or memory-mapped buffer here, this copies
     * any buffer, and the options are never passed to the interpreter.
     */
    public Interpreter(ByteBuffer byteBuffer, Options options) {
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.duplicate().get(bytes);
        modelData = new BytePointer(bytes);
        model = TfLiteModelCreate(modelData, bytes.length);
        if (model == null || model.isNull()) {
            modelData.close();
            throw new IllegalArgumentException("The model is not a valid TFLite flatbuffer.");
        }
        interpreter = TfLiteInterpreterCreate(model, null);
        TfLiteInterpreterAllocateTensors(interpreter);
    }

    public Tensor getInputTensor(int inputIndex) {
        return shapeOf(TfLiteInterpreterGetInputTensor(interpreter, inputIndex));
    }

    public int getOutputTensorCount() {
        return TfLiteInterpreterGetOutputTensorCount(interpreter);
    }

    public Tensor getOutputTensor(int outputIndex) {
        return shapeOf(TfLiteInterpreterGetOutputTensor(interpreter, outputIndex));
    }

    private static Tensor shapeOf(TfLiteTensor tensor) {
        int[] shape = new int[TfLiteTensorNumDims(tensor)];
        for (int i = 0; i < shape.length; i++) {
            shape[i] = TfLiteTensorDim(tensor, i);
        }
        return () -> shape;
    }

    // Inputs and outputs are direct ByteBuffers in native order, read and written from their
    // positions.
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        // An input that is not a ByteBuffer fails with ClassCastException, where TensorFlow Lite
        // also takes Java arrays.
        for (int i = 0; i < inputs.length; i++) {
            ByteBuffer input = (ByteBuffer) inputs[i];
            check(TfLiteTensorCopyFromBuffer(TfLiteInterpreterGetInputTensor(interpreter, i), new Pointer(input),
                    input.remaining()));
        }
        check(TfLiteInterpreterInvoke(interpreter));
        for (Map.Entry<Integer, Object> entry : outputs.entrySet()) {
            ByteBuffer output = (ByteBuffer) entry.getValue();
            check(TfLiteTensorCopyToBuffer(TfLiteInterpreterGetOutputTensor(interpreter, entry.getKey()),
                    new Pointer(output), output.remaining()));
        }
    }

    private static void check(int status) {
        if (status != kTfLiteOk) {
            throw new IllegalArgumentException("Internal error: Failed to run on the given Interpreter (status " + status + ").");
        }
    }

    @Override
    public void close() {
        if (interpreter != null) {
            TfLiteInterpreterDelete(interpreter);
            TfLiteModelDelete(model);
            modelData.close();
            interpreter = null;
        }
    }
}
