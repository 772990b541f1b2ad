// Stand-in for Expo's splash screen (Expo's modules build only with Gradle): shows no splash.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
