package com.bribevik.app

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: hosts MeshCapturePackage as the app does (see JsHost), prints each module's JS name
 * with its methods, makes the JS calls given as -Dcalls="Module.method(arg, ...); ..." and keeps
 * the host up for -Dhold=SECONDS. Run it with `mvn test -Dtest=ExampleHost -Dcalls=...`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = JsHost(log = true)
        host.modules.values.forEach { m -> println("${m.name}: ${host.reactMethods(m).joinToString { it.name }}") }
        for (call in System.getProperty("calls").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (target, argText) = call.removeSuffix(")").split('(', limit = 2)
            val (module, method) = target.trim().split('.')
            val types = host.reactMethods(host.modules.getValue(module)).single { it.name == method }.parameterTypes
            val args: List<Any> = argText.split(',').map { it.trim() }.filter { it.isNotEmpty() }.zip(types) { text, type ->
                when (type) {
                    Int::class.javaPrimitiveType -> text.toInt()
                    Boolean::class.javaPrimitiveType -> text.toBoolean()
                    Double::class.javaPrimitiveType -> text.toDouble()
                    else -> text.trim('"')
                }
            }
            val reply = host.call(module, method, *args.toTypedArray()).await()
            println("$call -> " + (reply.code?.let { "reject $it: ${reply.message}" } ?: "resolve ${reply.value}"))
        }
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("hold")?.toLong() ?: 0L)
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }
}
