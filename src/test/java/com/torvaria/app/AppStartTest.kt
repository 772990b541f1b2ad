/*
 * Robolectric tests that launch MainActivity through the manifest and check app-wide wiring: the
 * application class and module order, the privacy blur overlay, intents reaching JS, and back
 * handling on API 30. Tests that change static state restore it in a finally block so later tests
 * are unaffected.
 */
package com.torvaria.app

import android.content.Intent
import android.os.Build
import android.view.View
import com.torvaria.app.media.TorvariaDiagnosticsModule
import com.torvaria.app.media.TorvariaMediaModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsThroughManifestWithBothModules() {
    val activity = launchMain().get()
    assertEquals(MainApplication::class.java, RuntimeEnvironment.getApplication().javaClass)
    // ReactActivityDelegate's onCreate sets the current activity, so it is already set right after
    // setup.
    assertEquals(activity, reactContext().currentActivity)
    val modules = listOf(TorvariaMediaModule::class.java, TorvariaDiagnosticsModule::class.java)
    assertEquals(modules, reactContext().nativeModules.map { it.javaClass })
  }

  @Test
  fun privacyBlurCoversPausedOrUnfocusedMainActivityOnly() {
    val controller = launchMain()
    val activity = controller.get()
    // Counts the views in the window that show the overlay's text.
    fun overlays(of: MainActivity) =
      ArrayList<View>().also { of.window.decorView.findViewsWithText(it, "隐私空间已保护", View.FIND_VIEWS_WITH_TEXT) }.size
    mediaModule().setPersonalRecentsBlurEnabled(true)
    try {
      activity.onWindowFocusChanged(true)
      assertEquals(0, overlays(activity))
      controller.pause()
      activity.onWindowFocusChanged(false)
      assertEquals(1, overlays(activity))
      controller.resume()
      activity.onWindowFocusChanged(true)
      assertEquals(0, overlays(activity))
      // A paused TorvariaShareActivity gets no overlay, so the blur is limited to MainActivity.
      assertEquals(0, overlays(Robolectric.buildActivity(TorvariaShareActivity::class.java).setup().pause().get()))
    } finally {
      MainActivity.sPersonalRecentsBlurEnabled = false
    }
  }

  @Test
  fun newIntentReachesJs() {
    val controller = launchMain()
    val events = jsEvents()
    controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "晚安"))
    // data is null because the intent carries no URI.
    val data = mapOf("action" to Intent.ACTION_SEND, "data" to null, "type" to "text/plain", "text" to "晚安")
    assertEquals(listOf("TorvariaMediaIntent" to data), events)
  }

  @Test
  fun backOnApi30MovesTaskToBack() {
    val sdk = Build.VERSION.SDK_INT
    val activity = launchMain().get()
    // SDK_INT is changed only after launch, so only the back press runs as API 30.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // The task should move to the back while the activity stays unfinished.
    assertEquals(true to false, shadowOf(activity).isTaskMovedToBack to activity.isFinishing)
  }
}
