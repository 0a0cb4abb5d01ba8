// Stand-in for org.tensorflow.lite.gpu.GpuDelegate of org.tensorflow:tensorflow-lite-gpu. The GPU is a
// device: this delegate does nothing, and the interpreter runs the model on the CPU.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public void close() {
    }
}
