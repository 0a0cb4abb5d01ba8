// Stand-in for ai.onnxruntime.TensorInfo of com.microsoft.onnxruntime:onnxruntime-android-qnn,
// which the registries here do not serve.
package ai.onnxruntime;

/**
 * Holds only the shape, without ONNX Runtime's element type.
 */
public class TensorInfo implements ValueInfo {
    private final long[] shape;

    TensorInfo(long[] shape) {
        this.shape = shape;
    }

    public long[] getShape() {
        return shape.clone();
    }
}
