// Stand-in for ai.onnxruntime.OrtEnvironment of com.microsoft.onnxruntime:onnxruntime-android-qnn,
// which the registries here do not serve. Sessions run on org.bytedeco:onnxruntime.
package ai.onnxruntime;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.onnxruntime.Env;
import org.bytedeco.onnxruntime.Session;

public final class OrtEnvironment {
    private static OrtEnvironment instance;

    private final Env env = new Env();

    private OrtEnvironment() {
    }

    public static synchronized OrtEnvironment getEnvironment() {
        if (instance == null) {
            instance = new OrtEnvironment();
        }
        return instance;
    }

    public OrtSession createSession(byte[] modelArray, OrtSession.SessionOptions options) throws OrtException {
        try (BytePointer model = new BytePointer(modelArray)) {
            return new OrtSession(new Session(env, model, modelArray.length, options.options));
        } catch (RuntimeException e) {
            throw new OrtException(e.getMessage());
        }
    }
}
