// Stand-in for ai.onnxruntime.OrtException of com.microsoft.onnxruntime:onnxruntime-android-qnn,
// which the registries here do not serve.
package ai.onnxruntime;

/**
 * Carries no error code, unlike ONNX Runtime's OrtException.
 */
public class OrtException extends Exception {
    public OrtException(String message) {
        super(message);
    }
}
