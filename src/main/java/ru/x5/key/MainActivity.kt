/*
 * Connects two Flutter method channels to Android. One answers biometric queries. The other starts
 * the system KeyChain installer for a PKCS#12 bundle, for a certificate chain with its private
 * key, or for a single certificate. Each install call stores its channel reply in _result and
 * starts the installer with request code 1. onActivityResult then replies true or false once the
 * installer closes, so a started install is answered only after the system screen finishes, and just
 * one reply is held at a time.
 */
package ru.x5.key

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.security.KeyChain
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

class MainActivity: FlutterFragmentActivity() {


    private val channel = "x5.key/customBiometryChannel"
    private val certChannel = "x5.key/customCertInstallChannel"
    /**
     * Reply for the latest install call, kept until onActivityResult answers it; a new install
     * call made before then replaces it.
     */
    private var _result : Result? = null

    @RequiresApi(Build.VERSION_CODES.O)
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channel).setMethodCallHandler { call, result ->
            val biometricStatus = ""
            when (call.method) {

                "hasEnrolledBiometry" -> {
                    // Replies with a Boolean that is true only when BiometricManager reports
                    // success for weak-class biometrics.
                    result.success(BiometricUtilities.isFingerprintAvailable(applicationContext))
                }
                "isDeviceSupportBiometry" -> {
                    result.success(biometricStatus)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, certChannel).setMethodCallHandler { call, result ->
            when (call.method) {

                "pkcs12" -> {
                    try {
                         // The reply is stored before the intent is built. Dart must send a map
                         // holding pfx bytes and a name String, or a cast below throws.
                         _result = result
                        val arguments = call.arguments as HashMap<String, Any>
                        val installIntent = KeyChain.createInstallIntent()
                        installIntent.putExtra("PKCS12", arguments["pfx"] as ByteArray)
                        installIntent.putExtra(KeyChain.EXTRA_NAME, arguments["name"] as String)
                        // Every install path uses request code 1, which onActivityResult checks.
                        ActivityCompat.startActivityForResult(this,installIntent,1,null)
                    } catch (value: IOException) {
                        value.printStackTrace()
                    }

                }
                "chain" -> {
                    try {
                        val arguments = call.arguments as HashMap<String, Any>
                        val certs = arguments["certs"] as ArrayList<String>
                        val key = arguments["privateKey"] as String
                        val name = arguments["name"] as String
                        // The certificate strings, key string and name go to JcePKCS12.prepare,
                        // and its return value becomes the PKCS12 extra. An exception here is
                        // printed and answered false by the catches, and no intent is started.
                        val pfx = JcePKCS12.prepare(certs,key,name)
                        val installIntent = KeyChain.createInstallIntent()
                        installIntent.putExtra("PKCS12", pfx)
                        installIntent.putExtra(KeyChain.EXTRA_NAME,name)
                        // The alias is set to the same value as the display name.
                        installIntent.putExtra("android.security.extra.KEY_ALIAS",name)
                        ActivityCompat.startActivityForResult(this,installIntent,1,null)
                        _result = result
                    } catch (value: IOException) {
                        value.printStackTrace()
                        result.success(false)
                    } catch (value: InvalidKeySpecException) {
                        value.printStackTrace()
                        result.success(false)
                    } catch (value: NoSuchAlgorithmException) {
                        value.printStackTrace()
                        result.success(false)
                    }
                    catch (value: Exception) {
                        value.printStackTrace()
                        result.success(false)
                    }


                }
                "root_cert" -> {
                    try {
                        _result = result
                        val arguments = call.arguments as HashMap<String, Any>
                        val installIntent = KeyChain.createInstallIntent()
                        // The certificate text is encoded with the platform default charset, which
                        // is UTF-8 on Android, and sent as the CERT extra.
                        val cert = (arguments["cert"] as String).toByteArray()
                        installIntent.putExtra("CERT", cert)
                        installIntent.putExtra("name", arguments["name"] as String)
                        ActivityCompat.startActivityForResult(this,installIntent,1,null)
                    } catch (value: IOException) {
                        value.printStackTrace()
                    }

                }
                "testcert" -> {
                     _result = result
                    // Reads the chain stored under the alias x5testKey off the main thread, logs the
                    // serial number of its last certificate in hexadecimal and replies whether it could.
                    Thread {
                        val read = runCatching {
                            val cert = KeyChain.getCertificateChain(applicationContext,"x5testKey")
                            Log.d("cert", cert!!.last().serialNumber.toString(16))
                        }
                        runOnUiThread { result.success(read.isSuccess) }
                    }.start()
                }

                else -> result.notImplemented()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, result: Int, intent: Intent?) {
        super.onActivityResult(requestCode,result, intent)
        if (requestCode != 1) return
        // The installer's result answers the stored reply: true for RESULT_OK and false for any
        // other code.
        _result?.success(result == Activity.RESULT_OK)
        // Clearing the field stops a later activity result from replying to the same call twice,
        // which Flutter rejects.
        _result = null
    }
}
