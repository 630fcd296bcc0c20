// Stand-in for React Native's NativeModule.
package com.facebook.react.bridge;

/** A module that JS reaches under the name getName returns. */
public interface NativeModule {
    String getName();
}
