// Stand-in for React Native's NativeModule (the host, which can't run here).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
