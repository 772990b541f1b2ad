/*
 * Settles one verification promise from a biometric prompt. On success it runs the returned cipher
 * over a fixed payload and resolves true. Failures are sorted into cancellation, lockout and
 * general error codes. Unlike the enrollment callback, it deletes no key on failure, and the
 * shared settled flag lets only the first callback reach the promise.
 */
package com.torvaria.app.media

import androidx.biometric.BiometricPrompt
import com.facebook.react.bridge.Promise
import java.util.concurrent.atomic.AtomicBoolean

internal class VerifyBiometricKeyCallback(
  private val settled: AtomicBoolean,
  private val promise: Promise,
) : BiometricPrompt.AuthenticationCallback() {

  override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
    if (!settled.compareAndSet(false, true)) return
    try {
      result.cryptoObject?.cipher?.doFinal("torvaria_auth".toByteArray(Charsets.UTF_8))
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("BIOMETRIC_AUTH_FAILED", e.message ?: "指纹验证未通过。", e)
    }
  }

  override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
    if (!settled.compareAndSet(false, true)) return
    when (errorCode) {
      BiometricPrompt.ERROR_CANCELED,
      BiometricPrompt.ERROR_USER_CANCELED,
      BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
        promise.reject("BIOMETRIC_CANCELLED", "已取消指纹验证。")
      }
      // Temporary and permanent lockout share the BIOMETRIC_LOCKOUT code, kept apart from the
      // general error case.
      BiometricPrompt.ERROR_LOCKOUT,
      BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
        promise.reject("BIOMETRIC_LOCKOUT", "系统指纹失败次数过多，请改用隐私密码解锁。")
      }
      else -> {
        promise.reject("BIOMETRIC_ERROR", errString.toString().ifBlank { "指纹验证失败。" })
      }
    }
  }
}
