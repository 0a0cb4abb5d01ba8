// Stand-in for ai.onnxruntime.NodeInfo of com.microsoft.onnxruntime:onnxruntime-android-qnn,
// which the registries here do not serve.
package ai.onnxruntime;

/**
 * The real NodeInfo also gives getName.
 */
public class NodeInfo {
    private final ValueInfo info;

    NodeInfo(ValueInfo info) {
        this.info = info;
    }

    public ValueInfo getInfo() {
        return info;
    }
}
