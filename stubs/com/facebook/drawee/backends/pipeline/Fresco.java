// Stand-in for Fresco (React Native's image pipeline, which can't run here): hands out the
// controller builder that image views take.
package com.facebook.drawee.backends.pipeline;

public class Fresco {
    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
