// Stand-in for React Native's DeviceEventManagerModule: only its JS module interface.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** Delivers an event to the JS listeners of that name. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
