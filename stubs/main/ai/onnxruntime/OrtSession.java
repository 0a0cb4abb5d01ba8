// Stand-in for ai.onnxruntime.OrtSession of com.microsoft.onnxruntime:onnxruntime-android-qnn,
// which the registries here do not serve. It runs the model on the CPU through org.bytedeco:onnxruntime.
package ai.onnxruntime;

import static org.bytedeco.onnxruntime.global.onnxruntime.OrtArenaAllocator;
import static org.bytedeco.onnxruntime.global.onnxruntime.OrtMemTypeDefault;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.onnxruntime.MemoryInfo;
import org.bytedeco.onnxruntime.RunOptions;
import org.bytedeco.onnxruntime.Session;
import org.bytedeco.onnxruntime.TypeInfo;
import org.bytedeco.onnxruntime.Value;
import org.bytedeco.onnxruntime.ValueVector;

public class OrtSession implements AutoCloseable {
    public static class SessionOptions implements AutoCloseable {
        final org.bytedeco.onnxruntime.SessionOptions options = new org.bytedeco.onnxruntime.SessionOptions();
        // The Qualcomm HTP is a device: its options are kept, and the model runs on the CPU.
        Map<String, String> qnnOptions;

        public void addQnn(Map<String, String> providerOptions) throws OrtException {
            qnnOptions = new LinkedHashMap<>(providerOptions);
        }

        @Override
        public void close() {
            options.close();
        }
    }

    public static class Result implements AutoCloseable {
        private final List<OnnxValue> values;

        Result(List<OnnxValue> values) {
            this.values = values;
        }

        public OnnxValue get(int index) {
            return values.get(index);
        }

        public int size() {
            return values.size();
        }

        @Override
        public void close() {
            values.forEach(OnnxValue::close);
        }
    }

    private final Session session;
    private final Map<String, NodeInfo> inputInfo = new LinkedHashMap<>();
    private final Map<String, NodeInfo> outputInfo = new LinkedHashMap<>();

    OrtSession(Session session) {
        this.session = session;
        for (int i = 0; i < session.GetInputCount(); i++) {
            inputInfo.put(session.GetInputNames().get(i).getString(), nodeInfo(session.GetInputTypeInfo(i)));
        }
        for (int i = 0; i < session.GetOutputCount(); i++) {
            outputInfo.put(session.GetOutputNames().get(i).getString(), nodeInfo(session.GetOutputTypeInfo(i)));
        }
    }

    /**
     * Every input and output is taken to be a tensor, where ONNX Runtime's Java API also reports
     * map and sequence nodes, so a model with one of those fails here.
     */
    private static NodeInfo nodeInfo(TypeInfo type) {
        return new NodeInfo(new TensorInfo(type.GetTensorTypeAndShapeInfo().GetShape().get()));
    }

    public Map<String, NodeInfo> getInputInfo() throws OrtException {
        return inputInfo;
    }

    public Map<String, NodeInfo> getOutputInfo() throws OrtException {
        return outputInfo;
    }

    // Only the first input is passed on, as the project's models have one; ONNX Runtime reports any
    // other input the model needs as missing.
    public Result run(Map<String, OnnxTensor> inputs) throws OrtException {
        // An empty map throws NoSuchElementException here, where ONNX Runtime's Java API throws an
        // OrtException for the wrong number of inputs.
        Map.Entry<String, OnnxTensor> input = inputs.entrySet().iterator().next();
        OnnxTensor tensor = input.getValue();
        try (MemoryInfo memory = MemoryInfo.CreateCpu(OrtArenaAllocator, OrtMemTypeDefault);
                FloatPointer data = new FloatPointer(tensor.data);
                LongPointer shape = new LongPointer(tensor.shape);
                Value value = Value.CreateTensorFloat(memory.asOrtMemoryInfo(), data, tensor.data.length, shape, tensor.shape.length);
                PointerPointer<?> inputNames = new PointerPointer<>(input.getKey());
                PointerPointer<?> outputNames = new PointerPointer<>(outputInfo.keySet().toArray(new String[0]));
                RunOptions runOptions = new RunOptions();
                ValueVector outputs = session.Run(runOptions, inputNames, value, 1, outputNames, outputInfo.size())) {
            List<OnnxValue> values = new ArrayList<>();
            for (int i = 0; i < outputs.size(); i++) {
                // Each output is copied into a new heap OnnxTensor read as float data, where ONNX
                // Runtime's Java API keeps the native tensor with its own element type.
                Value output = outputs.get(i);
                long[] dims = output.GetTensorTypeAndShapeInfo().GetShape().get();
                float[] floats = new float[(int) output.GetTensorTypeAndShapeInfo().GetElementCount()];
                output.GetTensorMutableDataFloat().get(floats);
                values.add(new OnnxTensor(floats, dims));
            }
            return new Result(values);
        } catch (RuntimeException e) {
            throw new OrtException(e.getMessage());
        }
    }

    @Override
    public void close() throws OrtException {
        session.close();
    }
}
