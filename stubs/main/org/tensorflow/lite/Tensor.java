// Stand-in for org.tensorflow.lite.Tensor of org.tensorflow:tensorflow-lite, whose AAR holds
// Android-only native code.
package org.tensorflow.lite;

/**
 * Gives only the shape, where TensorFlow Lite's Tensor also gives its data type and byte count.
 */
public interface Tensor {
    int[] shape();

    default int numElements() {
        int count = 1;
        for (int dim : shape()) {
            count *= dim;
        }
        return count;
    }
}
