// Stand-in for Fresco's PipelineDraweeControllerBuilder (React Native's image pipeline, which
// can't run here).
package com.facebook.drawee.backends.pipeline;

public class PipelineDraweeControllerBuilder {
}
