// Stand-in for ai.onnxruntime.OnnxValue of com.microsoft.onnxruntime:onnxruntime-android-qnn,
// which the registries here do not serve.
package ai.onnxruntime;

/**
 * Holds only close, unlike ONNX Runtime's OnnxValue.
 */
public interface OnnxValue extends AutoCloseable {
    @Override
    void close();
}
