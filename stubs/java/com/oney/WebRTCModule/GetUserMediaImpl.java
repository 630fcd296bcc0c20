// Stand-in for react-native-webrtc's GetUserMediaImpl: only its callback type.
package com.oney.WebRTCModule;

public class GetUserMediaImpl {
    public interface BiConsumer<T, U> {
        void accept(T t, U u);
    }
}
