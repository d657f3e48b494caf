/*
 * Offers a Fresco-backed ReactImageView to JavaScript under the name RNCameraView.
 */
package us.melsavo.rnbridge

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.image.ReactImageView

class RNCameraView(context: ReactApplicationContext) : SimpleViewManager<ReactImageView>() {
    var reactContext: ReactApplicationContext? = null
    protected override fun createViewInstance(reactContext: ThemedReactContext): ReactImageView {
        // The themed context builds the view, and the application context saved at construction
        // goes in as the last argument. No global image-load listener is given, and each view gets
        // a new controller builder.
        return ReactImageView(reactContext, Fresco.newDraweeControllerBuilder(), null, this.reactContext)
    }

    override fun getName(): String {
        return "RNCameraView"
    }

    init {
        this.reactContext = context
    }
}
