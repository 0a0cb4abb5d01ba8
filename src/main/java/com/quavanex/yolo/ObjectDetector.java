/*
 * Defines the common interface for object detection backends: input and output shapes, a readiness
 * check, prediction on a flat float array, and closing. A companion factory picks the
 * implementation from the model path's extension, and only the TFLite branch receives the isGpu
 * flag.
 */
package com.quavanex.yolo;

import android.content.Context;

import backends.QnnObjectDetector;
import backends.TfliteObjectDetector;

import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

public interface ObjectDetector {
    @org.jetbrains.annotations.NotNull()
    java.lang.String getBackendName();
    
    @org.jetbrains.annotations.NotNull()
    com.quavanex.yolo.ObjectDetector.Companion Companion = com.quavanex.yolo.ObjectDetector.Companion.INSTANCE;
    
    @org.jetbrains.annotations.NotNull()
    public java.util.List<float[]> predict(@org.jetbrains.annotations.NotNull()
    float[] input);
    
    @org.jetbrains.annotations.NotNull()
    public java.util.List<int[]> getOutputShapes();
    
    public boolean isReady();
    
    public void close();
    
    @org.jetbrains.annotations.NotNull()
    public int[] getInputShape();
    
    @org.jetbrains.annotations.NotNull()
    public int[] getOutputShape();
    
    public static final class Companion {
        public static final Companion INSTANCE = new Companion();
        
        /**
         * Chooses a backend from the model file extension.
         */
        @org.jetbrains.annotations.NotNull()
        public final com.quavanex.yolo.ObjectDetector create(@org.jetbrains.annotations.NotNull()
        android.content.Context context, @org.jetbrains.annotations.NotNull()
        java.lang.String modelPath, boolean isGpu, @org.jetbrains.annotations.NotNull()
        java.lang.String tag) {
            // Lowercasing with Locale.ROOT makes the checks below case-insensitive on any device
            // locale, so "Model.ONNX" is still treated as ONNX.
            String lowerPath = modelPath.toLowerCase(Locale.ROOT);
            // Any path not ending in .onnx goes to the TFLite backend, including paths with no
            // extension at all.
            if (!StringsKt.endsWith(lowerPath, ".onnx", false)) {
                return new TfliteObjectDetector(context, modelPath, isGpu, tag);
            }
            // Among ONNX paths only the _qnn.onnx suffix is accepted: model.onnx throws here,
            // while model_qnn.onnx goes on to the QNN backend.
            if (!StringsKt.endsWith(lowerPath, "_qnn.onnx", false)) {
                throw new IllegalArgumentException("Generic ONNX models are not supported; use an Quavanex QNN context-binary export (*_qnn.onnx) or a .tflite model");
            }
            // If constructing the QNN backend raises a LinkageError, it is rethrown as an
            // IllegalStateException that keeps the original error as its cause.
            try {
                return new QnnObjectDetector(context, modelPath, tag);
            } catch (LinkageError e) {
                throw new IllegalStateException("QNN (*_qnn.onnx) models require the optional 'com.microsoft.onnxruntime:onnxruntime-android-qnn' dependency in your app's build.gradle and an arm64 device",
                        e);
            }
        }
    }
}
