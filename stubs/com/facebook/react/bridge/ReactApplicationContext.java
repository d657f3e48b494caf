// Stand-in for React Native's ReactApplicationContext (the host, which can't run here). The host
// gives it the JavaScript side that receives the emitted events, and its current activity, through
// which activities are started for a result.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

public class ReactApplicationContext extends ContextWrapper {
    private final RCTDeviceEventEmitter javaScript;
    private Activity currentActivity;

    public ReactApplicationContext(Context base, RCTDeviceEventEmitter javaScript) {
        super(base);
        this.javaScript = javaScript;
    }

    /**
     * Every interface is cast to the one emitter, unlike React Native's proxies.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(javaScript);
    }

    /** Called by the host when its activity comes to the foreground. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        if (currentActivity == null) {
            throw new IllegalStateException("No current activity");
        }
        currentActivity.startActivityForResult(intent, code, bundle);
        return true;
    }
}
