/*
 * Posts high-importance notifications that reopen MainActivity on an im-chat deep link for one
 * thread. On API 26+ the notification channel is created first if it does not exist yet.
 * postCompanionNotification creates the channel before every post and reports success as a
 * Boolean. Post and cancel both default to id 1001, so posts without an id replace one another,
 * and cancel without an id removes them.
 */
package com.torvaria.app.im

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.torvaria.app.MainActivity

object ImNotificationHelper {
  const val CHANNEL_ID = "torvaria_im_companion"
  const val CHANNEL_NAME = "消息提醒"
  const val CHANNEL_DESC = "接收来自 AI 的主动问候与日常关怀"

  fun createNotificationChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    // Returns early when the channel exists, so the settings below apply only when the channel is
    // first created.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
      description = CHANNEL_DESC
      enableVibration(true)
      // Timings in milliseconds: no delay, vibrate 180, pause 80, vibrate 180.
      vibrationPattern = longArrayOf(0, 180, 80, 180)
      enableLights(true)
      lightColor = Color.argb(255, 0, 105, 72)
      setShowBadge(true)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    nm.createNotificationChannel(channel)
  }

  fun postCompanionNotification(
    context: Context,
    threadId: String,
    title: String,
    content: String,
    notificationId: Int = 1001,
  ): Boolean {
    createNotificationChannel(context)
    val intent =
      Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        // Encoding keeps characters such as spaces or & from breaking the query; for example, "a
        // b" becomes "a%20b".
        data = Uri.parse("torvaria://im-chat?threadId=${Uri.encode(threadId)}")
        // When MainActivity is already on top, these flags deliver the intent to onNewIntent
        // instead of creating a new activity.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      }
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // The request code comes from threadId, so each thread gets its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes it on repeat posts.
    val contentIntent = PendingIntent.getActivity(context, threadId.hashCode(), intent, flags)
    val iconId =
      if (context.applicationInfo.icon != 0) context.applicationInfo.icon else android.R.drawable.stat_notify_chat

    val builder =
      NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(iconId)
        .setContentTitle(title)
        .setContentText(content)
        .setStyle(NotificationCompat.BigTextStyle().bigText(content))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setAutoCancel(true)
        .setContentIntent(contentIntent)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

    // Any throwable gives false instead of propagating; true means only that notify returned.
    return try {
      NotificationManagerCompat.from(context).notify(notificationId, builder.build())
      true
    } catch (_: Throwable) {
      false
    }
  }

  fun cancelNotification(context: Context, notificationId: Int = 1001) {
    try {
      NotificationManagerCompat.from(context).cancel(notificationId)
    } catch (_: Throwable) {
      // ignore
    }
  }
}
