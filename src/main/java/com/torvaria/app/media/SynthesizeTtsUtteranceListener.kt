/*
 * Reports the result of a text-to-speech file synthesis through a promise. Callbacks for other
 * utterance ids are ignored. The first matching done or error callback resolves or rejects, and
 * the shared completed flag guards against a second one.
 */
package com.torvaria.app.media

import android.speech.tts.UtteranceProgressListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class SynthesizeTtsUtteranceListener(
  private val utteranceId: String,
  private val completed: AtomicBoolean,
  private val promise: Promise,
  private val targetFilePath: String,
  private val file: File,
) : UtteranceProgressListener() {

  override fun onStart(id: String?) = Unit

  override fun onDone(id: String?) {
    if (id != utteranceId || !completed.compareAndSet(false, true)) {
      return
    }
    promise.resolve(
      Arguments.createMap().apply {
        putString("filePath", targetFilePath)
        // The size is read from the file object when synthesis completes. The reported path is
        // targetFilePath, which the caller passes in separately.
        putDouble("byteSize", file.length().toDouble())
      },
    )
  }

  @Deprecated("Deprecated in Java")
  override fun onError(id: String?) {
    if (id != utteranceId || !completed.compareAndSet(false, true)) {
      return
    }
    promise.reject("TTS_SYNTHESIS_FAILED", "本地语音合成失败。")
  }

  override fun onError(id: String?, errorCode: Int) {
    if (id != utteranceId || !completed.compareAndSet(false, true)) {
      return
    }
    promise.reject("TTS_SYNTHESIS_FAILED", "本地语音合成错误: $errorCode")
  }
}
