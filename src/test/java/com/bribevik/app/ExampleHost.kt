/*
 * Parses each command-line call into a module, a method and text arguments. It finds the method by
 * reflection and converts each text to that method's parameter type before invoking it. Once the
 * call is made, it approves any activity started for a result, waits for the promise, and then
 * starts or destroys the services that the call asked for. Service controllers are kept by class
 * name, so a second start of the same service reuses its controller. After the last call, the main
 * looper keeps running for the hold time.
 */
package com.bribevik.app

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/**
 * The start: hosts MeshCapturePackage as the app does (see JsHost), prints each module's JS name
 * with its methods, makes the JS calls given as -Dcalls="Module.method(arg, ...); ..." and keeps
 * the host up for -Dhold=SECONDS. Like the phone, it accepts each activity started for a result
 * (the screen-capture consent) and runs the services that the app starts and stops. Run it with
 * `mvn test -Dtest=ExampleHost -Dcalls=...`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = JsHost(log = true)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val services = mutableMapOf<String, ServiceController<out Service>>()
        host.modules.values.forEach { m -> println("${m.name}: ${host.reactMethods(m).joinToString { it.name }}") }
        // A missing property gives no calls, and blank entries between semicolons are skipped.
        for (call in System.getProperty("calls").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            // For example, "GoProMedia.start(1935, 640, 360, 30)" splits at the first parenthesis
            // into target "GoProMedia.start" and argText "1935, 640, 360, 30".
            val (target, argText) = call.removeSuffix(")").split('(', limit = 2)
            val (module, method) = target.trim().split('.')
            // single() fails if the name is missing or overloaded, so each called method must be
            // unique in its module.
            val types = host.reactMethods(host.modules.getValue(module)).single { it.name == method }.parameterTypes
            // zip pairs the texts with the leading parameter types. The trailing Promise therefore
            // gets no text, and extra texts are dropped.
            val args: List<Any> = argText.split(',').map { it.trim() }.filter { it.isNotEmpty() }.zip(types) { text, type ->
                when (type) {
                    Int::class.javaPrimitiveType -> text.toInt()
                    Boolean::class.javaPrimitiveType -> text.toBoolean()
                    Double::class.javaPrimitiveType -> text.toDouble()
                    else -> text.trim('"')
                }
            }
            val reply = host.call(module, method, *args.toTypedArray())
            // Consent is answered before await, because a permission promise settles only once the
            // activity result arrives.
            shadowOf(host.activity).nextStartedActivityForResult?.let {
                println("answered ${it.intent.component?.className ?: it.intent.action} with RESULT_OK")
                host.context.onActivityResult(host.activity, it.requestCode, Activity.RESULT_OK, Intent())
            }
            reply.await()
            println("$call -> " + (reply.code?.let { "reject $it: ${reply.message}" } ?: "resolve ${reply.value}"))
            // Every queued start is drained. The controller is created once per class name, and
            // each intent then gets its own startCommand.
            generateSequence { app.nextStartedService }.forEach { intent ->
                val name = intent.component!!.className
                val service = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
                }.withIntent(intent).startCommand(0, 1).get()
                println("$name started, foreground channel ${shadowOf(service).lastForegroundNotification?.channelId}")
            }
            generateSequence { app.nextStoppedService }.forEach { intent ->
                val name = intent.component!!.className
                // A stop only destroys a service that this loop started.
                services.remove(name)?.let { it.destroy(); println("$name destroyed") }
            }
        }
        // Without -Dhold the end time is now, and the loop below never runs.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("hold")?.toLong() ?: 0L)
        while (System.currentTimeMillis() < end) {
            // Idling the main looper lets work that the modules posted to it run during the hold.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }
}
