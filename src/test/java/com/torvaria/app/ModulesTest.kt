/*
 * Robolectric tests that call the two native modules as JS would and check the effects on shadowed
 * system services and on recorded promises and events. Before each test the JVM's AndroidKeyStore
 * provider is replaced by the in-memory AndroidKeyStoreProvider. MainActivity is then launched so
 * the React context and its modules exist, and the fingerprint key is deleted so no test starts
 * with one. The prompt and synthesize helpers run the asynchronous flows step by step, and
 * ProcessMemoryShadow and MediaRows supply process memory and MediaStore rows.
 */
package com.torvaria.app

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.ApplicationExitInfo.REASON_LOW_MEMORY
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Debug
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import androidx.biometric.BiometricPrompt
import com.facebook.react.bridge.Promise
import com.torvaria.app.diary.DiaryAlarmService
import com.torvaria.app.media.TorvariaDiagnosticsModule
import java.io.File
import java.security.KeyStore
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowTextToSpeech

/** The device's part that Robolectric lacks: one memory info per pid. */
@Implements(ActivityManager::class)
class ProcessMemoryShadow : ShadowActivityManager() {
  @Implementation
  protected fun getProcessMemoryInfo(pids: IntArray) = Array(pids.size) { Debug.MemoryInfo().apply { dalvikPss = 2048 } }
}

/** MediaStore's part: two rows named a.m4a, the second one 20 bytes long. */
class MediaRows : ContentProvider() {
  /**
   * Only the module's exact selection for a.m4a gets rows, and any other name gets an empty
   * cursor; the module reads the columns by position.
   */
  override fun query(uri: Uri, columns: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    MatrixCursor(arrayOf("_id", "_size")).apply {
      if (selection == "_display_name = ?" && args!!.single() == "a.m4a") addRow(arrayOf(1L, 10L)).also { addRow(arrayOf(2L, 20L)) }
    }

  override fun onCreate() = true
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The modules' jobs, driven as JS drives them. */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before
  fun launchWithDeviceKeyStore() {
    Security.removeProvider("AndroidKeyStore")
    // Robolectric has no AndroidKeyStore, so the in-memory provider is registered under that name
    // after any provider already there is removed.
    Security.addProvider(AndroidKeyStoreProvider())
    launchMain()
    mediaModule().deleteBiometricKeyAliasQuietly()
  }

  // Companion notification, diary alarm, diagnostics

  @Test
  fun companionNotificationIsPostedWithDeepLinkAndCancelled() {
    val promise = RecordingPromise()
    // Posting twice checks that the channel is not duplicated.
    repeat(2) { mediaModule().postCompanionNotification("t 1", "早安", "今天也要加油", promise) }
    val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
    assertEquals(listOf("torvaria_im_companion"), posted.notificationChannels.map { it.id })
    val link = shadowOf(posted.getNotification(1001).contentIntent).savedIntent
    // The space in the thread id is percent-encoded in the deep link.
    assertEquals("torvaria://im-chat?threadId=t%201", link.dataString)
    assertEquals(MainActivity::class.java.name, link.component!!.className)
    mediaModule().cancelCompanionNotification()
    assertEquals(listOf(true, true) to 0, promise.results to posted.size())
  }

  @Test
  fun diaryAlarmStartsHeadlessTaskWithItsJobId() {
    val tasks = mutableListOf<Map<String, Any?>>()
    // This handler stands in for the JS headless task.
    reactContext().headlessTasks["TorvariaDiaryAlarm"] = { tasks += it.toHashMap() }
    mediaModule().scheduleDiaryAlarm("job-7", 1000.0)
    // Scheduling job-7 again replaces its alarm, so only the 5000 trigger remains.
    mediaModule().scheduleDiaryAlarm("job-7", 5000.0)
    val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
    assertEquals(listOf(5000L), alarmManager.scheduledAlarms.map { it.triggerAtMs })
    alarmManager.fireAlarm(alarmManager.scheduledAlarms[0])
    // Robolectric only records the service start from the fired alarm, so the service is built
    // from that intent and started by hand.
    Robolectric.buildService(DiaryAlarmService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    // A blank jobId starts no task: the list holds only job-7's.
    Robolectric.buildService(DiaryAlarmService::class.java, Intent().putExtra("jobId", " ")).create().startCommand(0, 2)
    assertEquals(listOf(mapOf("jobId" to "job-7")), tasks)
  }

  @Test
  @Config(shadows = [ProcessMemoryShadow::class])
  fun runtimeEvidenceResolvesMemoryAndExitRecordThenClosesOnInvalidate() {
    // Adds a low-memory exit record for this process, which the evidence must report as
    // exitReason.
    shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(app.packageName, 42, REASON_LOW_MEMORY, 0)
    val diagnostics = reactContext().nativeModules.filterIsInstance<TorvariaDiagnosticsModule>().single()
    val promise = RecordingPromise().also { diagnostics.getRuntimeEvidence(it) }
    // The promise may settle later, so the test polls until it has a result.
    while (promise.results.isEmpty()) Thread.sleep(10)
    val evidence = promise.results.single() as Map<*, *>
    assertEquals(listOf(2048.0, true, REASON_LOW_MEMORY), listOf(evidence["pssKb"], evidence["available"], evidence["exitReason"]))
    assertEquals(true, evidence["heapBytes"] as Double > 0 && evidence.containsKey("nativeHeapBytes"))
    diagnostics.invalidate()
    // A call after invalidate is rejected at once with ERR_DIAGNOSTIC_CLOSED.
    assertEquals(listOf("ERR_DIAGNOSTIC_CLOSED"), RecordingPromise().also { diagnostics.getRuntimeEvidence(it) }.results)
  }

  // Fingerprint key

  private fun hasKey() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size() == 1

  /** Calls the method, then the sensor answers: success, or an error code. */
  private fun prompt(method: (Promise) -> Unit, error: Int? = null): List<Any?> {
    val promise = RecordingPromise()
    method(promise)
    // The first idle runs the UI-thread block that shows the prompt; after the sensor answers, the
    // second idle delivers the callback through the main executor.
    shadowOf(Looper.getMainLooper()).idle()
    if (error == null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    else ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "")
    shadowOf(Looper.getMainLooper()).idle()
    return promise.results
  }

  @Test
  fun enrollThenVerifySucceed() {
    assertEquals(listOf(true) to true, prompt(mediaModule()::enrollBiometricKey) to hasKey())
    assertEquals(listOf(true), prompt(mediaModule()::verifyBiometricKey))
  }

  @Test
  fun cancelledEnrollRejectsAndDeletesTheKey() {
    // A cancel during enrollment rejects, and the new key is deleted.
    val results = prompt(mediaModule()::enrollBiometricKey, BiometricPrompt.ERROR_USER_CANCELED)
    assertEquals(listOf("BIOMETRIC_CANCELLED") to false, results to hasKey())
  }

  @Test
  fun lockoutRejectsAndKeepsTheKey() {
    prompt(mediaModule()::enrollBiometricKey)
    // A lockout during verification rejects but keeps the key for later tries.
    val results = prompt(mediaModule()::verifyBiometricKey, BiometricPrompt.ERROR_LOCKOUT)
    assertEquals(listOf("BIOMETRIC_LOCKOUT") to true, results to hasKey())
  }

  @Test
  fun verifyWithoutKeyRejects() {
    // No prompt runs, because the missing key rejects before authenticate is reached.
    val promise = RecordingPromise().also { mediaModule().verifyBiometricKey(it) }
    assertEquals(listOf("BIOMETRIC_KEY_MISSING"), promise.results)
  }

  // Speech to file, MediaStore look-up, memory pressure

  /** Calls the method, then the speech engine starts and synthesizes with the given results. */
  private fun synthesize(path: String, initStatus: Int, synthesisResult: Int): List<Any?> {
    val promise = RecordingPromise()
    mediaModule().synthesizeSpeechToFile("你好", path, promise)
    val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // The synthesis result is fixed before init fires, since the init listener calls
    // synthesizeToFile at once.
    engine.simulateSynthesizeToFileResult(synthesisResult)
    engine.onInitListener.onInit(initStatus)
    return promise.results
  }

  @Test
  fun synthesisResolvesPathAndWrittenSize() {
    val path = "file://${app.cacheDir}/tts/a.wav"
    val results = synthesize(path, TextToSpeech.SUCCESS, TextToSpeech.SUCCESS)
    val written = File(app.cacheDir, "tts/a.wav").length()
    assertEquals(listOf(mapOf("filePath" to path, "byteSize" to written.toDouble())), results)
    assertEquals(true, written > 0)
  }

  @Test
  fun refusedSynthesisOrEngineRejectsOnce() {
    val path = "${app.cacheDir}/b.wav"
    // Here the engine refuses the text, and on the next line it fails to start; each call rejects
    // once.
    assertEquals(listOf("TTS_SYNTHESIS_FAILED"), synthesize(path, TextToSpeech.SUCCESS, TextToSpeech.ERROR))
    assertEquals(listOf("TTS_SYNTHESIS_FAILED"), synthesize(path, TextToSpeech.ERROR, TextToSpeech.SUCCESS))
  }

  @Test
  fun lookUpPrefersTheRowOfTheGivenSize() {
    // MediaRows is registered under the media authority, so MediaStore.Files URIs reach it.
    Robolectric.setupContentProvider(MediaRows::class.java, MediaStore.AUTHORITY)
    val promise = RecordingPromise()
    mediaModule().findMatchingMediaStoreUri("a.m4a", 20.0, promise)
    mediaModule().findMatchingMediaStoreUri("b.m4a", 20.0, promise)
    // 20.0 picks row 2 of a.m4a's two rows, while b.m4a has no rows and gives null.
    assertEquals(listOf("content://media/external/file/2", null), promise.results)
  }

  @Test
  fun trimAtRunningLowOrAboveReachesJs() {
    val events = jsEvents()
    // Application.onTrimMemory reaches the callbacks the module registered; 5 is below
    // TRIM_MEMORY_RUNNING_LOW and sends nothing.
    listOf(80, 10, 5).forEach(app::onTrimMemory)
    assertEquals(listOf(80 to true, 10 to false), events.map { it.second["level"] to it.second["critical"] })
  }
}
