/*
 * Registers five native modules with React Native, one per bridge class, each built with the
 * shared application context, and supplies no view managers.
 */
package com.bribevik.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MeshCapturePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            MeshCaptureModule(reactContext),
            MeshHotspotModule(reactContext),
            MediaMtxModule(reactContext),
            GoProMediaModule(reactContext),
            AtakRtspModule(reactContext)
        )
    }

    /**
     * No custom native views; the package contributes only modules.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
