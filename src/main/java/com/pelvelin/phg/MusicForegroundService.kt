/*
 * Keeps the app in the foreground with an ongoing, low-importance notification so music keeps
 * playing after the app goes to the background. Callers use the companion's start and stop. On O
 * and later, start uses startForegroundService, which obliges onStartCommand to call
 * startForeground promptly. onCreate registers the channel first, because the builder refers to it
 * by CHANNEL_ID. The service cannot be bound, and its only job is owning that notification.
 */
package com.pelvelin.phg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * 音乐播放前台服务
 * 用于在应用进入后台时保持音乐播放
 */
class MusicForegroundService : Service() {

	/**
	 * CHANNEL_ID must be the same in createNotificationChannel and the O+ builder. NOTIFICATION_ID
	 * is the id each startForeground call posts under, so repeated starts replace one
	 * notification.
	 */
	companion object {
		private const val TAG = "MusicForegroundService"
		private const val CHANNEL_ID = "phg_music_foreground"
		private const val NOTIFICATION_ID = 1001

		/**
		 * 启动前台服务
		 */
		fun start(context: Context) {
			// Any exception thrown while starting is only logged, so the caller gets no signal
			// that the service failed to start.
			try {
				val intent = Intent(context, MusicForegroundService::class.java)
				// From O, startForegroundService is required for a service that will go
				// foreground, and the system expects startForeground soon after.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(intent)
				} else {
					context.startService(intent)
				}
				Log.d(TAG, "前台服务已启动")
			} catch (e: Exception) {
				Log.e(TAG, "启动前台服务失败: ${e.message}", e)
			}
		}

		/**
		 * 停止前台服务
		 */
		fun stop(context: Context) {
			try {
				val intent = Intent(context, MusicForegroundService::class.java)
				context.stopService(intent)
				Log.d(TAG, "前台服务已停止")
			} catch (e: Exception) {
				Log.e(TAG, "停止前台服务失败: ${e.message}", e)
			}
		}
	}

	/**
	 * Returning null means binding is refused, so the service runs only through startService or
	 * startForegroundService.
	 */
	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	override fun onCreate() {
		super.onCreate()
		Log.d(TAG, "Service onCreate")
		// Creating a channel again with the same id is harmless, so running this on every onCreate
		// is fine.
		createNotificationChannel()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		Log.d(TAG, "Service onStartCommand")
		try {
			// 先创建通知
			val notification = buildForegroundNotification()
			// 必须立即调用 startForeground，否则会 ANR
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
			} else {
				startForeground(NOTIFICATION_ID, notification)
			}
			Log.d(TAG, "已调用 startForeground()")
		} catch (e: Exception) {
			Log.e(TAG, "startForeground 失败: ${e.message}", e)
		}
		// START_STICKY 表示服务被杀死后尝试重新创建
		return START_STICKY
	}

	override fun onDestroy() {
		super.onDestroy()
		Log.d(TAG, "Service onDestroy")
	}

	/**
	 * This only logs and defers to super. Nothing here stops the service when the task is removed.
	 */
	override fun onTaskRemoved(rootIntent: Intent?) {
		Log.d(TAG, "onTaskRemoved, 保持服务运行")
		super.onTaskRemoved(rootIntent)
	}

	/**
	 * 创建通知渠道
	 */
	private fun createNotificationChannel() {
		// Notification channels exist only from O. Below that, nothing is created and the builder
		// uses the deprecated constructor without a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel(
				CHANNEL_ID,
				"音乐播放服务",
				NotificationManager.IMPORTANCE_LOW  // 低重要性，不发出声音
			).apply {
				description = "保持音乐后台播放"
				setShowBadge(false)
			}
			val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.createNotificationChannel(channel)
		}
	}

	/**
	 * 构建前台服务通知
	 */
	private fun buildForegroundNotification(): Notification {
		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder(this, CHANNEL_ID)
		} else {
			@Suppress("DEPRECATION")
			Notification.Builder(this)
		}

		builder.setSmallIcon(applicationInfo.icon)
			.setContentTitle("拼好歌")
			.setContentText("正在播放音乐")
			.setOngoing(true)
			.setShowWhen(false)
			.setVisibility(Notification.VISIBILITY_PUBLIC)

		// 点击通知时打开应用
		val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
		if (launchIntent != null) {
			// FLAG_IMMUTABLE exists from M onward. On S and later, every PendingIntent must state
			// mutable or immutable.
			val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			} else {
				PendingIntent.FLAG_UPDATE_CURRENT
			}
			// Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse and update the same
			// PendingIntent instead of creating new ones.
			val pendingIntent = PendingIntent.getActivity(
				this, 0, launchIntent, pendingIntentFlags
			)
			builder.setContentIntent(pendingIntent)
		}

		return builder.build()
	}
}
