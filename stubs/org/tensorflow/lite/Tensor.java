// Stand-in for TensorFlow Lite's Tensor (see Interpreter): the shape of the arrays last run.
package org.tensorflow.lite;

public final class Tensor {
    int[] shape = new int[0];

    public int[] shape() {
        return shape.clone();
    }
}
