/*
 * Exposes a React method that collects memory figures for this process and resolves them as a map.
 * On Android R and later the map also carries the latest recorded exit of the app's own process.
 * The work runs on a private single-thread executor, so requests are answered one at a time, off
 * the calling thread. invalidate shuts that executor down.
 */
package com.torvaria.app.media

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.Executors

class TorvariaDiagnosticsModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  private val executor = Executors.newSingleThreadExecutor()

  override fun getName(): String = "TorvariaDiagnostics"

  @ReactMethod
  fun getRuntimeEvidence(promise: Promise) {
    try {
      executor.execute {
        try {
          val activityManager =
            reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
          val map = Arguments.createMap()
          val processMemory =
            activityManager.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid())).firstOrNull()
          // Java heap in use is total minus free memory; for example, 48 MB total and 12 MB free
          // gives 36 MB.
          map.putDouble(
            "heapBytes",
            (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).toDouble(),
          )
          map.putDouble("nativeHeapBytes", Debug.getNativeHeapAllocatedSize().toDouble())
          if (processMemory != null) {
            map.putDouble("pssKb", processMemory.totalPss.toDouble())
          }
          // available starts false and turns true only when an exit record is found, so older
          // releases and empty histories both report false.
          map.putBoolean("available", false)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val exitInfo =
              activityManager
                .getHistoricalProcessExitReasons(reactApplicationContext.packageName, 0, 3)
                .firstOrNull { it.processName == reactApplicationContext.packageName }
            if (exitInfo != null) {
              map.putBoolean("available", true)
              map.putDouble("exitTimestamp", exitInfo.timestamp.toDouble())
              map.putInt("exitReason", exitInfo.reason)
              map.putInt("exitStatus", exitInfo.status)
              map.putDouble("rssKb", exitInfo.rss.toDouble())
              map.putInt("importance", exitInfo.importance)
            }
          }
          promise.resolve(map)
        } catch (_: Exception) {
          promise.reject("ERR_DIAGNOSTIC_EVIDENCE", "System evidence unavailable")
        }
      }
    } catch (_: Exception) {
      // The executor rejects work once the module has been invalidated.
      promise.reject("ERR_DIAGNOSTIC_CLOSED", "Diagnostic observer closed")
    }
  }

  override fun invalidate() {
    executor.shutdownNow()
    super.invalidate()
  }
}
