// Stand-in for React Native's headless task config (no runtime on a JVM).
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(val taskKey: String, val data: WritableMap, val timeout: Long, val isAllowedInForeground: Boolean)
