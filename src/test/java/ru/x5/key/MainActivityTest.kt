package ru.x5.key

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.biometrics.BiometricManager
import android.os.Binder
import android.os.Looper
import android.os.Process
import android.os.UserManager
import android.security.IKeyChainService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.lang.reflect.Proxy
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val replies = ArrayList<Any?>()

    private fun call(method: String, arguments: Any? = null, channel: String = "x5.key/customCertInstallChannel") =
        activity.flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(value: Any?) { replies.add(value) }
            override fun notImplemented() { replies.add("notImplemented") }
        })

    private fun install(method: String, arguments: HashMap<String, Any>, code: Int): Intent {
        call(method, arguments)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        repeat(2) { shadowOf(activity).receiveResult(started.intent, code, null) }
        return started.intent
    }

    private fun text(name: String) = javaClass.getResource("/$name")!!.readText()

    @Test
    fun biometry() {
        val biometry = "x5.key/customBiometryChannel"
        val manager = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        for (can in listOf(true, false)) {
            manager.setCanAuthenticate(can)
            call("hasEnrolledBiometry", null, biometry)
        }
        call("isDeviceSupportBiometry", null, biometry)
        call("other", null, biometry)
        assertEquals(listOf(true, false, "", "notImplemented"), replies)
    }

    @Test
    fun pkcs12AndRootCert() {
        val pkcs12 = install("pkcs12", hashMapOf("pfx" to byteArrayOf(1), "name" to "p"), Activity.RESULT_OK)
        assertArrayEquals(byteArrayOf(1), pkcs12.getByteArrayExtra("PKCS12"))
        assertEquals("p", pkcs12.getStringExtra("name"))
        val root = install("root_cert", hashMapOf("cert" to "pem", "name" to "r"), Activity.RESULT_CANCELED)
        assertArrayEquals("pem".toByteArray(), root.getByteArrayExtra("CERT"))
        assertEquals("r", root.getStringExtra("name"))
        call("other")
        assertEquals(listOf(true, false, "notImplemented"), replies)
    }

    @Test
    fun chain() {
        val certs = arrayListOf(text("leaf.pem"), text("ca.pem"))
        val intent = install("chain", hashMapOf("certs" to certs, "privateKey" to text("leaf.key"), "name" to "c"), Activity.RESULT_OK)
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(intent.getByteArrayExtra("PKCS12")!!.inputStream(), CharArray(0))
        assertEquals(2, keyStore.getCertificateChain("c").size)
        call("chain", hashMapOf("certs" to certs, "privateKey" to "garbled", "name" to "c"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(listOf("c", "c", true, false), listOf(intent.getStringExtra("name"), intent.getStringExtra("android.security.extra.KEY_ALIAS")) + replies)
    }

    @Test
    fun testcert() {
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IKeyChainService::class.java)) { _, method, _ ->
            text(if (method.name == "getCertificate") "leaf.pem" else "ca.pem").toByteArray()
        } as IKeyChainService
        val system = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(IKeyChainService::class.java.name),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "k"; name = "k"; applicationInfo = system } })
        shadowOf(activity.application).setComponentNameAndServiceForBindService(ComponentName("k", "k"), Binder().apply { attachInterface(service, IKeyChainService::class.java.name) })
        shadowOf(activity.getSystemService(UserManager::class.java)).setUserState(Process.myUserHandle(), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED)
        call("testcert")
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf("1", true), listOf(ShadowLog.getLogsForTag("cert").single().msg) + replies)
    }
}
