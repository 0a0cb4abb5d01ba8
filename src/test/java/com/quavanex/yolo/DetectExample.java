/*
 * Loads an image and a model named by the image, model and gpu system properties, prepares the
 * image the way an app would, and prints what one predict call returns. The input shape fixes both
 * the target size and the float layout, so the same code serves channels-first and channels-last
 * models.
 */
package com.quavanex.yolo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a model on an image file as an app would, with Robolectric as the Android host. It is not
 * part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectExample {
    @Test
    public void detect() throws IOException {
        // decodeByteArray, as decodeFile needs file descriptor access that Robolectric lacks on Java 17.
        byte[] file = Files.readAllBytes(Paths.get(System.getProperty("image")));
        Bitmap image = BitmapFactory.decodeByteArray(file, 0, file.length);
        ObjectDetector detector = ObjectDetector.Companion.create(RuntimeEnvironment.getApplication(),
                System.getProperty("model"), Boolean.getBoolean("gpu"), "DetectExample");
        int[] shape = detector.getInputShape();
        // An input shaped [1, 3, H, W] takes planar floats, and [1, H, W, 3] interleaved ones.
        boolean planar = shape[1] == 3;
        int height = planar ? shape[2] : shape[1];
        int width = planar ? shape[3] : shape[2];
        Bitmap input = ImageUtils.drawLetterboxedBitmap(image,
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), false, false, false, null, false);
        // Three floats per pixel, e.g. 1,228,800 for a 640x640 input.
        float[] floats = new float[3 * width * height];
        // 0 and 255 map channel values 0..255 onto 0..1.
        ImageUtils.bitmapToNormalizedArray(input, floats, new int[width * height], 0, 255, planar);
        List<float[]> outputs = detector.predict(floats);
        System.out.println("Backend: " + detector.getBackendName());
        System.out.println("Input shape: " + Arrays.toString(shape));
        for (int i = 0; i < outputs.size(); i++) {
            float[] values = outputs.get(i);
            System.out.println("Output " + i + " " + Arrays.toString(detector.getOutputShapes().get(i)) + ": "
                    + Arrays.toString(Arrays.copyOf(values, Math.min(8, values.length))) + " ...");
        }
        detector.close();
    }
}
