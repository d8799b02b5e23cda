/*
 * Reports whether the device can currently authenticate the user with any biometric of at least
 * weak class.
 */
package ru.x5.key

import android.content.Context
import androidx.biometric.BiometricManager

object BiometricUtilities {



    fun isFingerprintAvailable(context: Context): Boolean {
        val biometricManager = BiometricManager.from(context)
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK
        return biometricManager.canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS
    }

}
