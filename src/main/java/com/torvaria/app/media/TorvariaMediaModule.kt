/*
 * Serves JS as the native module TorvariaMedia. It forwards the privacy blur switch, companion
 * notifications and diary alarms, binds and checks a fingerprint-gated AES key, writes speech
 * audio to a file, and finds a MediaStore row by name and size. It also pushes two events through
 * the device event emitter: memory trim levels from a callback registered when the module is
 * built, and intents handed to the companion's dispatchIntent, which reaches only the live module.
 * Promise methods settle the promise directly or pass it to the callback objects they create.
 */
package com.torvaria.app.media

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentCallbacks2
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.BaseColumns
import android.provider.MediaStore
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.speech.tts.TextToSpeech
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.torvaria.app.MainActivity
import com.torvaria.app.diary.DiaryAlarmService
import com.torvaria.app.im.ImNotificationHelper
import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

private const val ANDROID_KEY_STORE = "AndroidKeyStore"
/**
 * This is the one key slot: enrolling writes it, verifying reads it and
 * deleteBiometricKeyAliasQuietly clears it.
 */
private const val BIOMETRIC_KEY_ALIAS = "torvaria_biometric_key"

class TorvariaMediaModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  private val memoryCallbacks =
    object : ComponentCallbacks2 {
      override fun onTrimMemory(level: Int) {
        // Levels below TRIM_MEMORY_RUNNING_LOW are ignored. Of 80, 10 and 5, only 80 and 10 go on,
        // and only 80, being at least TRIM_MEMORY_COMPLETE, is marked critical.
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) return
        val data = Arguments.createMap()
        data.putInt("level", level)
        data.putBoolean("critical", level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        emit("TorvariaMemoryPressure", data)
      }

      override fun onConfigurationChanged(newConfig: Configuration) = Unit

      @Deprecated("Deprecated in Java")
      override fun onLowMemory() = Unit
    }

  init {
    context.applicationContext.registerComponentCallbacks(memoryCallbacks)
    // The newest module replaces any earlier one, so intents reach the last module built until
    // that module is invalidated.
    liveModule = this
  }

  override fun getName(): String = "TorvariaMedia"

  private fun emit(eventName: String, data: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, data)
  }

  @ReactMethod
  fun setPersonalRecentsBlurEnabled(enabled: Boolean) {
    (reactApplicationContext.currentActivity as? MainActivity)?.setPersonalRecentsBlurEnabled(enabled)
  }

  @ReactMethod
  fun postCompanionNotification(threadId: String, title: String, content: String, promise: Promise) {
    promise.resolve(ImNotificationHelper.postCompanionNotification(reactApplicationContext, threadId, title, content))
  }

  @ReactMethod
  fun cancelCompanionNotification() {
    ImNotificationHelper.cancelNotification(reactApplicationContext)
  }

  @ReactMethod
  fun scheduleDiaryAlarm(jobId: String, triggerAtMillis: Double) {
    val context = reactApplicationContext
    val intent = Intent(context, DiaryAlarmService::class.java).putExtra("jobId", jobId)
    // The request code comes from the jobId, so a new time for the same job replaces its alarm.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val operation = PendingIntent.getService(context, jobId.hashCode(), intent, flags)
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // The JS number is cut to whole milliseconds, so 5000.0 becomes 5000. RTC_WAKEUP wakes the
    // device, and setAndAllowWhileIdle may fire in Doze but not at an exact time.
    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis.toLong(), operation)
  }

  @ReactMethod
  fun enrollBiometricKey(promise: Promise) {
    val activity = currentFragmentActivity(promise) ?: return
    val cipher =
      try {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        // The AES-GCM key can be used only after the user authenticates, which is why its cipher
        // goes through the prompt.
        generator.init(
          KeyGenParameterSpec.Builder(BIOMETRIC_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .build(),
        )
        encryptCipher(generator.generateKey())
      } catch (e: Exception) {
        // Removes a key made before the failure, so no unconfirmed key stays under the alias.
        deleteBiometricKeyAliasQuietly()
        promise.reject("BIOMETRIC_BIND_FAILED", e.message ?: "生物识别密钥创建失败。", e)
        return
      }
    // The callback also gets this module. In the tests a cancelled prompt rejects with
    // BIOMETRIC_CANCELLED and leaves no key, and success resolves true.
    authenticate(activity, "绑定指纹解锁", cipher, EnrollBiometricKeyCallback(AtomicBoolean(false), promise, this))
  }

  @ReactMethod
  fun verifyBiometricKey(promise: Promise) {
    val activity = currentFragmentActivity(promise) ?: return
    val cipher =
      try {
        val key = keyStore().getKey(BIOMETRIC_KEY_ALIAS, null) as? SecretKey
        if (key == null) {
          promise.reject("BIOMETRIC_KEY_MISSING", "尚未绑定指纹，请改用隐私密码解锁。")
          return
        }
        encryptCipher(key)
      } catch (e: Exception) {
        // A key invalidated by a change of enrolled fingerprints fails here.
        promise.reject("BIOMETRIC_KEY_INVALID", "指纹密钥已失效，请改用隐私密码解锁。", e)
        return
      }
    // Unlike enrollment, the callback gets no module. In the tests a lockout rejects with
    // BIOMETRIC_LOCKOUT and the key stays.
    authenticate(activity, "指纹解锁", cipher, VerifyBiometricKeyCallback(AtomicBoolean(false), promise))
  }

  fun deleteBiometricKeyAliasQuietly() {
    try {
      keyStore().deleteEntry(BIOMETRIC_KEY_ALIAS)
    } catch (_: Exception) {
      // ignore
    }
  }

  private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

  private fun encryptCipher(key: SecretKey): Cipher =
    Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }

  /**
   * Rejects with NO_ACTIVITY itself when the current activity is missing or is not a
   * FragmentActivity, which BiometricPrompt needs; callers only return on null.
   */
  private fun currentFragmentActivity(promise: Promise): FragmentActivity? {
    val activity = reactApplicationContext.currentActivity as? FragmentActivity
    if (activity == null) promise.reject("NO_ACTIVITY", "当前没有可显示指纹验证的界面。")
    return activity
  }

  private fun authenticate(activity: FragmentActivity, title: String, cipher: Cipher, callback: BiometricPrompt.AuthenticationCallback) {
    // The prompt is built and shown on the UI thread, and the callback then runs on the main
    // executor.
    activity.runOnUiThread {
      val promptInfo = BiometricPrompt.PromptInfo.Builder().setTitle(title).setNegativeButtonText("取消").build()
      BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
        .authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }
  }

  @ReactMethod
  fun synthesizeSpeechToFile(text: String, targetFilePath: String, promise: Promise) {
    val file = File(if (targetFilePath.startsWith("file://")) Uri.parse(targetFilePath).path!! else targetFilePath)
    file.parentFile?.mkdirs()
    val utteranceId = UUID.randomUUID().toString()
    val completed = AtomicBoolean()
    lateinit var tts: TextToSpeech
    tts =
      TextToSpeech(reactApplicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
          tts.setOnUtteranceProgressListener(SynthesizeTtsUtteranceListener(utteranceId, completed, promise, targetFilePath, file))
          // On SUCCESS the utterance listener settles the promise; in the tests it resolves with
          // filePath as passed and the written byteSize.
          if (tts.synthesizeToFile(text, Bundle(), file, utteranceId) == TextToSpeech.SUCCESS) {
            return@TextToSpeech
          }
        }
        // Reached when the engine failed to start or refused the text; the shared flag lets only
        // one settlement through.
        if (completed.compareAndSet(false, true)) {
          promise.reject("TTS_SYNTHESIS_FAILED", "本地语音引擎不可用。")
        }
        tts.shutdown()
      }
  }

  @ReactMethod
  fun findMatchingMediaStoreUri(displayName: String, byteSize: Double, promise: Promise) {
    try {
      val collection = MediaStore.Files.getContentUri("external")
      val candidates = mutableListOf<Pair<Uri, Boolean>>()
      val columns = arrayOf(BaseColumns._ID, MediaStore.MediaColumns.SIZE)
      val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ?"
      reactApplicationContext.contentResolver.query(collection, columns, selection, arrayOf(displayName), null)
        ?.use { cursor ->
          while (cursor.moveToNext()) {
            val uri = ContentUris.withAppendedId(collection, cursor.getLong(0))
            // Pairs each row's URI with whether its size equals byteSize as a Long: a.m4a rows of
            // 10 and 20 bytes against 20.0 give (…/1, false) and (…/2, true).
            candidates += uri to (cursor.getLong(1) == byteSize.toLong())
          }
        }
      val best = candidates.sortedWith(FindMatchingMediaStoreUriComparator()).firstOrNull()
      promise.resolve(best?.first?.toString())
    } catch (e: Exception) {
      promise.reject("MEDIA_STORE_QUERY_FAILED", e.message ?: "媒体库查询失败。", e)
    }
  }

  override fun invalidate() {
    reactApplicationContext.applicationContext.unregisterComponentCallbacks(memoryCallbacks)
    // Only the live instance clears the reference, so invalidating an older module leaves a newer
    // one reachable.
    if (liveModule === this) liveModule = null
    super.invalidate()
  }

  companion object {
    @Volatile private var liveModule: TorvariaMediaModule? = null

    /** Hands a new intent to the live module, which emits it to JS. */
    fun dispatchIntent(intent: Intent) {
      val data = Arguments.createMap()
      data.putString("action", intent.action)
      data.putString("data", intent.dataString)
      data.putString("type", intent.type)
      data.putString("text", intent.getStringExtra(Intent.EXTRA_TEXT))
      // With no live module the event is dropped. Missing fields go as null, such as data for a
      // share that has no URI.
      liveModule?.emit("TorvariaMediaIntent", data)
    }
  }
}
