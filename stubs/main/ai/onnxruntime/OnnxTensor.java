// Stand-in for ai.onnxruntime.OnnxTensor of com.microsoft.onnxruntime:onnxruntime-android-qnn,
// which the registries here do not serve. It holds float data on the Java heap; OrtSession copies it
// into a native tensor for each run.
package ai.onnxruntime;

import java.nio.FloatBuffer;

public class OnnxTensor implements OnnxValue {
    final float[] data;
    final long[] shape;

    OnnxTensor(float[] data, long[] shape) {
        this.data = data;
        this.shape = shape;
    }

    public static OnnxTensor createTensor(OrtEnvironment env, FloatBuffer data, long[] shape) throws OrtException {
        float[] copy = new float[data.remaining()];
        data.duplicate().get(copy);
        return new OnnxTensor(copy, shape.clone());
    }

    public FloatBuffer getFloatBuffer() {
        return FloatBuffer.wrap(data.clone());
    }

    /**
     * Empty, as the data lives on the Java heap, where the real tensor frees its native memory.
     */
    @Override
    public void close() {
    }
}
