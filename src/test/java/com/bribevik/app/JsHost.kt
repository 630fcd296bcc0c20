package com.bribevik.app

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.oney.WebRTCModule.WebRTCModule
import java.io.File
import java.lang.reflect.Method
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The part that React Native plays as host of MeshCapturePackage, on Robolectric's application
 * and a started Activity: the context, the registered modules, JS calls by name and JS events.
 */
class JsHost(withWebRtc: Boolean = true, private val log: Boolean = false) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val events = CopyOnWriteArrayList<String>()
    val modules: Map<String, NativeModule>

    init {
        context.applicationInfo.nativeLibraryDir = File("stubs/mediamtx").absolutePath
        context.onHostResume(activity)
        context.registerJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
            DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
                events.add(name)
                if (log) println("event $name ${data ?: ""}")
            },
        )
        if (withWebRtc) context.addNativeModule(WebRTCModule(context))
        modules = MeshCapturePackage().createNativeModules(context)
            .onEach { context.addNativeModule(it) }
            .associateBy { it.name }
    }

    fun reactMethods(module: NativeModule): List<Method> =
        module.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }

    /** A JS call: the module and method by name, then the arguments; the promise comes last. */
    fun call(module: String, method: String, vararg args: Any?): Reply {
        val target = modules.getValue(module)
        return Reply().also { reactMethods(target).single { it.name == method }.invoke(target, *args, it) }
    }
}

class Reply : Promise {
    private val settled = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String?, message: String?) {
        this.code = code
        this.message = message
        settled.countDown()
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)

    /** Waits up to 10 s, running the main looper meanwhile. */
    fun await(): Reply = apply { waitFor { settled.count == 0L } }

    fun map(): Map<String, Any?> = (value as WritableMap).toHashMap()
}

/** Polls the condition for up to 10 s, running the main looper meanwhile. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }
