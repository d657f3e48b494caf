// Stand-in for TensorFlow Lite's Interpreter, whose runtime is native code for Android devices only.
// It runs a one-layer model: the model buffer holds little-endian float32 weights, one row per
// output score over the flattened input; run writes each score as that row's dot product with the
// input. A model whose size doesn't fit the tensors is refused.
package org.tensorflow.lite;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Interpreter {
    private final float[] weights;

    public Interpreter(ByteBuffer model) {
        ByteBuffer bytes = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        bytes.rewind();
        if (bytes.remaining() % Float.BYTES != 0) {
            throw new IllegalArgumentException("The model is not a whole number of float32 weights");
        }
        FloatBuffer floats = bytes.asFloatBuffer();
        weights = new float[floats.remaining()];
        floats.get(weights);
    }

    /** The stand-in's tensors take their sizes from the arrays given to run. */
    public void allocateTensors() {
    }

    public void run(Object inputArray, Object outputArray) {
        List<float[]> in = new ArrayList<>();
        leaves(inputArray, in);
        List<float[]> rows = new ArrayList<>();
        leaves(outputArray, rows);
        int inputs = in.stream().mapToInt(part -> part.length).sum();
        int scores = rows.stream().mapToInt(row -> row.length).sum();
        if (weights.length != inputs * scores) {
            throw new IllegalArgumentException("A model of " + weights.length + " weights does not fit "
                    + inputs + " inputs and " + scores + " outputs");
        }
        int w = 0;
        for (float[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                float score = 0f;
                for (float[] part : in) {
                    for (float value : part) {
                        score += weights[w++] * value;
                    }
                }
                row[i] = score;
            }
        }
    }

    private static void leaves(Object array, List<float[]> into) {
        if (array instanceof float[]) {
            into.add((float[]) array);
        } else {
            // Leaves must be float[]; an int or byte array throws here, though TensorFlow Lite
            // takes those types.
            for (int i = 0; i < Array.getLength(array); i++) {
                leaves(Array.get(array, i), into);
            }
        }
    }
}
