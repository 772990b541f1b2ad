/*
 * Makes the app a React Native application whose host holds one package, and that package gives
 * every React context it serves a TorvariaMediaModule and then a TorvariaDiagnosticsModule.
 */
package com.torvaria.app

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.torvaria.app.media.TorvariaDiagnosticsModule
import com.torvaria.app.media.TorvariaMediaModule

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : ReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        listOf(ReactPackage { context -> listOf(TorvariaMediaModule(context), TorvariaDiagnosticsModule(context)) })
    }
}
