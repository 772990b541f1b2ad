/*
 * Settles one enrollment promise from a biometric prompt. On success it runs the returned cipher
 * over a fixed payload and resolves true. On a cipher failure or any prompt error it first calls
 * the module's deleteBiometricKeyAliasQuietly, then rejects. The shared settled flag lets only the
 * first callback touch the promise.
 */
package com.torvaria.app.media

import androidx.biometric.BiometricPrompt
import com.facebook.react.bridge.Promise
import java.util.concurrent.atomic.AtomicBoolean

internal class EnrollBiometricKeyCallback(
  private val settled: AtomicBoolean,
  private val promise: Promise,
  private val module: TorvariaMediaModule,
) : BiometricPrompt.AuthenticationCallback() {

  override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
    // compareAndSet turns any later success or error into a no-op once the promise has been
    // settled.
    if (!settled.compareAndSet(false, true)) return
    try {
      result.cryptoObject?.cipher?.doFinal("torvaria_bind".toByteArray(Charsets.UTF_8))
      promise.resolve(true)
    } catch (e: Exception) {
      module.deleteBiometricKeyAliasQuietly()
      promise.reject("BIOMETRIC_BIND_FAILED", e.message ?: "生物识别密钥校验失败。", e)
    }
  }

  override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
    if (!settled.compareAndSet(false, true)) return
    module.deleteBiometricKeyAliasQuietly()
    when (errorCode) {
      BiometricPrompt.ERROR_CANCELED,
      BiometricPrompt.ERROR_USER_CANCELED,
      BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
        promise.reject("BIOMETRIC_CANCELLED", "已取消指纹验证。")
      }
      else -> {
        promise.reject("BIOMETRIC_ERROR", errString.toString().ifBlank { "指纹验证失败。" })
      }
    }
  }
}
