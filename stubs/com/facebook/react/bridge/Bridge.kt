// Stand-in for React Native's bridge (its runtime cannot load on a JVM). The React context also
// plays the JS side: its event listeners and its headless task handlers, as JS registers them.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

annotation class ReactMethod

interface NativeModule

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

class WritableMap {
  private val values = HashMap<String, Any?>()

  fun putString(key: String, value: String?) { values[key] = value }

  fun putDouble(key: String, value: Double) { values[key] = value }

  fun putInt(key: String, value: Int) { values[key] = value }

  fun putBoolean(key: String, value: Boolean) { values[key] = value }

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

object Arguments {
  fun createMap() = WritableMap()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  @Volatile var currentActivity: Activity? = null
  var nativeModules: List<NativeModule> = emptyList()
  val jsEventListeners = mutableListOf<RCTDeviceEventEmitter>()
  val headlessTasks = HashMap<String, (WritableMap) -> Unit>()

  /**
   * Only the emitter type casts, and events reach listeners at once; React Native proxies any JS
   * module and sends calls to the JS thread.
   */
  fun <T> getJSModule(type: Class<T>): T =
    type.cast(RCTDeviceEventEmitter { name, data -> jsEventListeners.forEach { it.emit(name, data) } })
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  abstract fun getName(): String

  open fun invalidate() = Unit
}
