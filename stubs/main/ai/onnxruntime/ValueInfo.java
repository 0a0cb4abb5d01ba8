// Stand-in for ai.onnxruntime.ValueInfo of com.microsoft.onnxruntime:onnxruntime-android-qnn,
// which the registries here do not serve.
package ai.onnxruntime;

public interface ValueInfo {
}
