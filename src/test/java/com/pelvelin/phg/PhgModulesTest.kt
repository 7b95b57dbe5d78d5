/*
 * Checks the same modules with assertions under Robolectric. The battery results follow the shadow
 * PowerManager and activity resolution, and the foreground service reports START_STICKY with a
 * media-playback type. The media notification tracks the latest metadata, play state and cover.
 * init() installs callbacks that append to calls, so the button and system-control tests compare
 * that list with the expected order. Queued main-looper tasks and broadcasts run only on idle(),
 * so the cover tests either run DownloadCoverRunnable synchronously or poll while idling.
 */
package com.pelvelin.phg

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.session.MediaSession
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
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

@RunWith(RobolectricTestRunner::class)
class PhgModulesTest {
	private val app = RuntimeEnvironment.getApplication()
	private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	// Seek callbacks add the number they receive; the others add a fixed string.
	private val calls = mutableListOf<Any>()

	private fun init() = initMediaSession({ calls += "play" }, { calls += "pause" }, { calls += "next" },
		{ calls += "previous" }, { calls += "stop" }, { calls += it })

	// Null when no media notification is posted, for example after releaseMediaSession cancels it.
	private fun notification(): Notification? = shadowOf(notificationManager).getNotification(MEDIA_NOTIFICATION_ID)

	private fun buttons() = notification()!!.actions.map { it.title.toString() }

	private fun idle() = shadowOf(Looper.getMainLooper()).idle()

	@Test
	fun batteryStatusFollowsThePowerManager() = runBlocking {
		// Reported as not ignored until the shadow PowerManager says so for this package.
		assertFalse(isIgnoringBatteryOptimizationByJs().await())
		shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
		assertTrue(isIgnoringBatteryOptimizationByJs().await())
	}

	@Test
	fun batteryRequestStartsTheSystemScreen() = runBlocking {
		assertTrue(requestIgnoreBatteryOptimizationByJs().await())
		val intent = shadowOf(app).nextStartedActivity
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
		assertEquals("package:com.pelvelin.phg", intent.dataString)
		// The flag is required because the activity is started from the application context rather
		// than from an Activity.
		assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

		// With activity checking on, Robolectric throws when no activity resolves the intent, and
		// the function then yields false.
		shadowOf(app).checkActivities(true)
		assertFalse(requestIgnoreBatteryOptimizationByJs().await())
	}

	@Test
	fun foregroundServiceStartsAndStops() {
		MusicForegroundService.start(app)
		val intent = shadowOf(app).nextStartedService
		assertEquals(MusicForegroundService::class.java.name, intent.component!!.className)
		val service = Robolectric.buildService(MusicForegroundService::class.java, intent).create().get()
		assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1))
		assertEquals("phg_music_foreground", shadowOf(service).lastForegroundNotification.channelId)
		assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.foregroundServiceType)
		assertNotEquals(0, shadowOf(service).lastForegroundNotification.smallIcon.resId)

		MusicForegroundService.stop(app)
		assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
	}

	@Test
	fun nowPlayingNotificationFollowsTrackAndState() {
		init()
		updateMetadata("晴空", "歌手甲", "专辑甲", 180, null)
		updatePlaybackState(true, 0)
		assertEquals("晴空", notification()!!.extras.getString(Notification.EXTRA_TITLE))
		assertEquals("歌手甲", notification()!!.extras.getString(Notification.EXTRA_TEXT))
		assertEquals(listOf("上一首", "暂停", "下一首"), buttons())

		// Paused at 30 s, only the middle button changes, to play.
		updatePlaybackState(false, 30)
		assertEquals(listOf("上一首", "播放", "下一首"), buttons())

		releaseMediaSession()
		assertNull(notification())
	}

	@Test
	fun onlyTheNewestTracksServedCoverIsShown() {
		val out = ByteArrayOutputStream()
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
		val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/") { exchange ->
			// /203 送出同样的图片，但状态码不是 200
			exchange.sendResponseHeaders(if (exchange.requestURI.path == "/203") 203 else 200, out.size().toLong())
			exchange.responseBody.use { it.write(out.toByteArray()) }
		}
		server.start()
		val base = "http://127.0.0.1:${server.address.port}"
		try {
			init()
			updateMetadata("一", "甲", "", 180, null)
			// Runs on the test thread with the current id; the 203 response leaves the cover null,
			// so only a 200 counts.
			DownloadCoverRunnable("$base/203", currentDownloadId).run()
			idle()
			assertNull(currentCoverBitmap)

			// 下载完成前已换成下一首
			val replacedId = currentDownloadId
			updateMetadata("二", "乙", "", 180, null)
			DownloadCoverRunnable("$base/200", replacedId).run()
			idle()
			// updatePlaybackState reposts with currentCoverBitmap, so a stale cover would show
			// here if it had been kept.
			updatePlaybackState(true, 0)
			assertNull(notification()!!.getLargeIcon())

			updateMetadata("三", "丙", "", 180, "$base/200")
			// This download runs on a background thread, so the loop polls up to 100 × 50 ms and
			// idles so its main-thread result is applied.
			for (i in 1..100) {
				idle()
				if (notification()!!.getLargeIcon() != null) break
				Thread.sleep(50)
			}
			assertNotNull(notification()!!.getLargeIcon())
		} finally {
			server.stop(0)
		}
	}

	@Test
	fun notificationButtonsReachTheCallbacks() {
		init()
		updateMetadata("一", "甲", "", 180, null)
		updatePlaybackState(false, 0)
		// While paused the buttons are previous, play and next, which give the first three
		// expected calls.
		notification()!!.actions.forEach { it.actionIntent.send() }
		updatePlaybackState(true, 0)
		// Now that it is playing, index 1 is the pause button.
		notification()!!.actions[1].actionIntent.send()
		// An action the receiver does not handle adds nothing to calls.
		app.sendBroadcast(Intent("com.phg.music.action.SHUFFLE").setClass(app, MediaButtonReceiver::class.java))
		idle()
		assertEquals(listOf("previous", "play", "next", "pause"), calls)
	}

	@Test
	fun systemControlsReachTheCallbacks() {
		init()
		// Private framework fields lead to the MediaSessionCallback instance, used here in place
		// of the system's transport controls.
		val handler = ReflectionHelpers.getField<Any>(mediaSession, "mCallback")
		val callback = ReflectionHelpers.getField<MediaSession.Callback>(handler, "mCallback")
		updateMetadata("一", "甲", "", 0, null)
		// With a zero duration this seek adds nothing to calls.
		callback.onSeekTo(90000)
		updateMetadata("一", "甲", "", 180, null)
		callback.onPlay()
		callback.onPause()
		callback.onSkipToNext()
		callback.onSkipToPrevious()
		callback.onStop()
		// 90000 ms of a 180 s track is 0.5 of it, recorded as 50.
		callback.onSeekTo(90000)
		assertEquals(listOf("play", "pause", "next", "previous", "stop", 50), calls)
	}
}
