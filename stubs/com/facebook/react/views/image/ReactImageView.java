// Stand-in for React Native's ReactImageView (the host's image renderer, which can't run here): a
// plain ImageView.
package com.facebook.react.views.image;

import android.content.Context;
import android.widget.ImageView;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;

public class ReactImageView extends ImageView {
    public ReactImageView(
            Context context,
            PipelineDraweeControllerBuilder draweeControllerBuilder,
            Object globalImageLoadListener,
            Object callerContext) {
        super(context);
    }
}
