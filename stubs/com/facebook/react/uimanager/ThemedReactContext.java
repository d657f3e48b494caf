// Stand-in for React Native's ThemedReactContext (the host, which can't run here): the context
// that views are created in.
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.bridge.ReactApplicationContext;

public class ThemedReactContext extends ContextWrapper {
    /**
     * The React context is dropped here, while React Native's keeps it.
     */
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base);
    }
}
