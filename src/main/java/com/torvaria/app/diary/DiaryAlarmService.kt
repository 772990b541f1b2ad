/*
 * Starts the diary alarm headless JS task for an intent with a non-blank jobId. It passes the
 * trimmed id, an 8-minute (480000 ms) timeout and permission to run in the foreground. With a
 * missing or blank id it returns null, so no task starts.
 */
package com.torvaria.app.diary

import android.content.Intent

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/** 无 UI 后台 JS 任务（TorvariaDiaryAlarm） */
class DiaryAlarmService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val jobId = intent?.getStringExtra("jobId")?.trim().orEmpty()
    if (jobId.isEmpty()) return null
    val data =
      Arguments.createMap().apply {
        putString("jobId", jobId)
      }
    return HeadlessJsTaskConfig(
      "TorvariaDiaryAlarm",
      data,
      8 * 60 * 1000L,
      true,
    )
  }
}
