// Stand-in for React Native's host classes (its runtime cannot load on a JVM): the host creates the
// React context and its packages' modules once; the delegate shows a plain root view where JS would
// render the main component; a headless task service hands its task to the JS side.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

fun interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(private val application: Application) {
  protected abstract fun getPackages(): List<ReactPackage>

  val reactContext: ReactApplicationContext by lazy {
    ReactApplicationContext(application).also { context ->
      context.nativeModules = getPackages().flatMap { it.createNativeModules(context) }
    }
  }
}

open class ReactActivityDelegate(protected val activity: Activity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactNativeHost.reactContext.currentActivity = activity
    activity.setContentView(FrameLayout(activity))
  }
}

abstract class HeadlessJsTaskService : Service() {
  protected abstract fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig?

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Runs the task at once and stops right away, ignoring the timeout; React Native's service
   * returns START_REDELIVER_INTENT for a started task and stops once JS finishes.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    getTaskConfig(intent)?.let { config ->
      val context = (application as ReactApplication).reactNativeHost.reactContext
      context.headlessTasks[config.taskKey]?.invoke(config.data)
    }
    stopSelf(startId)
    return START_NOT_STICKY
  }
}
