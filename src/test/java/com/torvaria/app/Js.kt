/*
 * Shared test helpers that launch MainActivity, reach the React context through the application's
 * host, and play the JS side by recording promise settlements and device events.
 */
package com.torvaria.app

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.torvaria.app.media.TorvariaMediaModule
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Plays JS in the tests: records each settlement, a value or a reject code. */
class RecordingPromise : Promise {
  val results = CopyOnWriteArrayList<Any?>()
  override fun resolve(value: Any?) {
    // Maps become plain HashMaps so tests can compare them with mapOf; other values, null
    // included, are kept as they are.
    results += (value as? WritableMap)?.toHashMap() ?: value
  }

  override fun reject(code: String, message: String?) {
    // Only the code is kept, so tests match reject codes, not messages.
    results += code
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}

fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun reactContext() = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactContext

/**
 * single() fails the test when the module is missing or present twice.
 */
fun mediaModule() = reactContext().nativeModules.filterIsInstance<TorvariaMediaModule>().single()

/** The events that reach JS's listeners. */
fun jsEvents() = mutableListOf<Pair<String, Map<String, Any?>>>().also { events ->
  reactContext().jsEventListeners += RCTDeviceEventEmitter { name, data -> events += name to (data as WritableMap).toHashMap() }
}
