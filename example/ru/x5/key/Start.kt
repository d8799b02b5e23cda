// The start, run as the README says.
package ru.x5.key

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val method = System.getProperty("call")
        val arguments = HashMap<String, Any>()
        for (key in listOf("name", "pfx", "cert", "certs", "privateKey")) System.getProperty(key)?.let { value ->
            arguments[key] = when (key) {
                "name" -> value
                "pfx" -> File(value).readBytes()
                "certs" -> ArrayList(value.split(",").map { File(it).readText() })
                else -> File(value).readText()
            }
        }
        val channel = if (method.endsWith("Biometry")) "x5.key/customBiometryChannel" else "x5.key/customCertInstallChannel"
        activity.flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(value: Any?) = println("reply: $value")
            override fun notImplemented() = println("reply: notImplemented")
        })
        val started = shadowOf(activity).nextStartedActivityForResult ?: return println("no installer started")
        val extras = started.intent.extras!!
        for (key in extras.keySet()) println("$key: " + extras.get(key).let { if (it is ByteArray) "${it.size} bytes" else it })
        shadowOf(activity).receiveResult(started.intent, System.getProperty("result").toInt(), null)
    }
}
