/*
 * Hosts the React Native screen and hides its content whenever the recents-blur flag is on and the
 * activity is paused or has lost window focus. The theme comes from an overridable method, and new
 * intents are passed on to the media module. onPause, onResume, onWindowFocusChanged and
 * setPersonalRecentsBlurEnabled all call updatePrivacyBlurOverlay. That method blurs the content
 * view and adds one overlay, or removes both. The flag is in the companion object, so every
 * instance shares it, but the share subclass never blurs.
 */
package com.torvaria.app

import android.content.Intent
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.torvaria.app.media.TorvariaMediaModule

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

open class MainActivity : ReactActivity() {
  /**
   * Kept separately from focus because shouldBlur ORs it with !hasFocus, so regaining focus while
   * still paused does not clear the blur.
   */
  private var isActivityPaused = false

  /**
   * Non-null only while the overlay is attached; this keeps it added at most once and lets the
   * clearing path find it again.
   */
  private var privacyBlurOverlay: FrameLayout? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate; saved instance state is not passed on.
    setTheme(getActivityThemeRes())
    SplashScreenManager.registerOnActivity(this)
    super.onCreate(null)
  }

  protected open fun getActivityThemeRes(): Int = R.style.AppTheme

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the launch intent so later getIntent calls see the newest one.
    setIntent(intent)
    TorvariaMediaModule.dispatchIntent(intent)
  }

  override fun onPause() {
    super.onPause()
    isActivityPaused = true
    // Pausing forces the blur even if the window still reports focus.
    updatePrivacyBlurOverlay(hasFocus = false)
  }

  override fun onResume() {
    super.onResume()
    isActivityPaused = false
    // If the window has not regained focus yet, the blur stays until onWindowFocusChanged reports
    // true.
    updatePrivacyBlurOverlay(hasFocus = hasWindowFocus())
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    updatePrivacyBlurOverlay(hasFocus)
  }

  /**
   * May be called from any thread: the volatile flag is written at once, and the view update is
   * posted to the UI thread.
   */
  fun setPersonalRecentsBlurEnabled(enabled: Boolean) {
    sPersonalRecentsBlurEnabled = enabled
    runOnUiThread {
      updatePrivacyBlurOverlay(hasWindowFocus())
    }
  }

  private fun updatePrivacyBlurOverlay(hasFocus: Boolean) {
    // Checks the runtime type, so the share subclass never gets the blur or the overlay.
    if (this is TorvariaShareActivity) {
      return
    }
    // Example: flag on, resumed, focus lost gives true and blurs; with the flag off it is always
    // false and the clearing path runs.
    val shouldBlur = sPersonalRecentsBlurEnabled && (isActivityPaused || !hasFocus)
    val contentView = findViewById<View>(android.R.id.content)
    val rootView = window?.decorView as? ViewGroup
    if (shouldBlur) {
      // RenderEffect exists only from API 31, so older devices rely on the overlay alone, which is
      // why its background alpha there is 245 instead of 130.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        contentView?.setRenderEffect(
          RenderEffect.createBlurEffect(48f, 48f, Shader.TileMode.CLAMP)
        )
      }
      // Repeated pause and focus events reapply the blur effect but never stack a second overlay.
      if (rootView != null && privacyBlurOverlay == null) {
        val overlay = FrameLayout(this).apply {
          setBackgroundColor(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              Color.argb(130, 245, 247, 250)
            } else {
              Color.argb(245, 245, 247, 250)
            }
          )
          // Not clickable, so the overlay does not consume touches itself.
          isClickable = false
          isFocusable = false
          addView(
            TextView(context).apply {
              text = "Torvaria 隐私空间已保护"
              textSize = 15f
              setTextColor(Color.rgb(60, 68, 82))
              gravity = Gravity.CENTER
            },
            FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT,
              Gravity.CENTER
            )
          )
        }
        // Added to the decor view, a parent of the blurred content view, so the overlay and its
        // text stay sharp.
        rootView.addView(
          overlay,
          ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
        )
        privacyBlurOverlay = overlay
      }
      return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      contentView?.setRenderEffect(null)
    }
    // Detaches the overlay from whatever parent holds it and resets the field so the next blur
    // builds a new one.
    privacyBlurOverlay?.let {
      (it.parent as? ViewGroup)?.removeView(it)
      privacyBlurOverlay = null
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
          ) {}
    )

  /** On API 30 and below, move the task to the back instead of finishing the root activity. */
  override fun invokeDefaultOnBackPressed() {
    // moveTaskToBack returns false when the task could not be moved; the default back handling
    // then runs instead.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }

  companion object {
    /**
     * Volatile because it is written on the caller's thread and read on the UI thread.
     */
    @Volatile
    var sPersonalRecentsBlurEnabled: Boolean = false
  }
}
