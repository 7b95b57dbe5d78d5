/*
 * Drives the battery-optimization functions, MusicForegroundService and the media-session module
 * in turn under Robolectric, printing each result instead of asserting it. Robolectric only
 * records started activities and services, so the service is built and started by hand. A local
 * HTTP server on a free port serves PNG covers whose edge length comes from the request path. The
 * now-playing part follows the module's call order: initMediaSession, then updateMetadata and
 * updatePlaybackState, then waiting for the background cover before reading the notification, with
 * releaseMediaSession last.
 */
package com.pelvelin.phg

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.media.session.MediaSession
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.androidBatteryOptimization.isIgnoringBatteryOptimizationByJs
import uts.sdk.modules.androidBatteryOptimization.requestIgnoreBatteryOptimizationByJs
import uts.sdk.modules.androidMediaSession.*

/**
 * 示例：代替宿主 App，在 Robolectric 下调用各模块与服务并打印结果。
 * 运行：mvn -B -q test -Dtest=PhgExample
 */
@RunWith(RobolectricTestRunner::class)
class PhgExample {
	private val app = RuntimeEnvironment.getApplication()
	private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	@Test
	fun run() = runBlocking {
		println("== 电池优化")
		println("是否在白名单: " + isIgnoringBatteryOptimizationByJs().await())
		println("请求忽略电池优化: " + requestIgnoreBatteryOptimizationByJs().await())
		val request = shadowOf(app).nextStartedActivity
		println("启动的页面: ${request.action} ${request.data}")

		println("== 后台播放")
		MusicForegroundService.start(app)
		val serviceIntent = shadowOf(app).nextStartedService
		// The recorded start is not run, so the service is created from that intent and
		// onStartCommand is called directly with flags 0 and startId 1.
		val service = Robolectric.buildService(MusicForegroundService::class.java, serviceIntent).create().get()
		println("onStartCommand: " + service.onStartCommand(serviceIntent, 0, 1))
		val foreground = shadowOf(service).lastForegroundNotification
		println("前台通知: ${foreground.channelId} / ${foreground.extras.getString(Notification.EXTRA_TITLE)} / ${foreground.extras.getString(Notification.EXTRA_TEXT)}")
		MusicForegroundService.stop(app)
		println("服务已停止: " + shadowOf(app).nextStoppedService.component?.className)

		println("== 正在播放")
		// Port 0 lets the system pick a free port, which is read back to build base.
		val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/") { exchange ->
			// 封面边长取自路径，如 /cover/16
			val png = cover(exchange.requestURI.path.substringAfterLast('/').toInt())
			exchange.sendResponseHeaders(200, png.size.toLong())
			exchange.responseBody.use { it.write(png) }
		}
		server.start()
		val base = "http://127.0.0.1:${server.address.port}/cover"
		initMediaSession({ println("回调: 播放") }, { println("回调: 暂停") }, { println("回调: 下一首") },
			{ println("回调: 上一首") }, { println("回调: 停止") }, { println("回调: 跳转到 $it%") })
		updateMetadata("第一首", "歌手甲", "专辑甲", 180, "$base/16")
		updatePlaybackState(true, 0)
		printNotification(awaitCover())
		// updateMetadata clears currentCoverBitmap, so awaitCover waits for the 32 px cover
		// instead of returning the 16 px one.
		updateMetadata("第二首", "歌手乙", "专辑乙", 180, "$base/32")
		val notification = printNotification(awaitCover())

		println("== 控制")
		for (action in notification.actions) {
			// Each send only queues a broadcast to MediaButtonReceiver; the broadcasts are
			// delivered when the main looper next idles.
			action.actionIntent.send()
		}
		shadowOf(Looper.getMainLooper()).idle()
		// Reads private framework fields to reach the MediaSessionCallback passed to setCallback,
		// so its methods can be called as the system would.
		val handler = ReflectionHelpers.getField<Any>(mediaSession, "mCallback")
		val callback = ReflectionHelpers.getField<MediaSession.Callback>(handler, "mCallback")
		callback.onPlay()
		callback.onPause()
		callback.onSkipToNext()
		callback.onSkipToPrevious()
		callback.onStop()
		// This is 90000 ms into the 180-second track; PhgModulesTest expects the seek callback to
		// receive 50 for it.
		callback.onSeekTo(90000)

		println("== 释放")
		releaseMediaSession()
		println("媒体通知已取消: " + (shadowOf(notificationManager).getNotification(MEDIA_NOTIFICATION_ID) == null))
		server.stop(0)
	}

	private fun cover(size: Int): ByteArray {
		val out = ByteArrayOutputStream()
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
		return out.toByteArray()
	}

	// 等待后台下载的封面经主线程应用
	private fun awaitCover(): Bitmap? {
		// At most 100 rounds of 50 ms, about five seconds; null means no cover arrived in that
		// time.
		repeat(100) {
			shadowOf(Looper.getMainLooper()).idle()
			if (currentCoverBitmap != null) {
				return currentCoverBitmap
			}
			Thread.sleep(50)
		}
		return null
	}

	private fun printNotification(cover: Bitmap?): Notification {
		val notification = shadowOf(notificationManager).getNotification(MEDIA_NOTIFICATION_ID)
		println("媒体通知: ${notification.extras.getString(Notification.EXTRA_TITLE)} / ${notification.extras.getString(Notification.EXTRA_TEXT)}"
			+ " / 封面: ${notification.getLargeIcon() != null} (${cover?.width}px)"
			+ " / 按钮: ${notification.actions.joinToString { it.title }}")
		return notification
	}
}
