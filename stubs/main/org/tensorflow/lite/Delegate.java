// Stand-in for org.tensorflow.lite.Delegate of org.tensorflow:tensorflow-lite, whose AAR holds
// Android-only native code.
package org.tensorflow.lite;

/**
 * Has no getNativeHandle, unlike TensorFlow Lite's Delegate.
 */
public interface Delegate {
}
