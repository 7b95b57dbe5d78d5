/*
 * Publishes the current track to Android's media system: a MediaSession that holds metadata and
 * playback state, plus a media-style notification whose previous, play/pause and next buttons send
 * explicit broadcasts to MediaButtonReceiver. initMediaSession has to run first. Until it does,
 * and again after releaseMediaSession, the session is null, so the session and notification calls
 * in the update functions do nothing. updateMetadata records the track, clears the old cover and
 * starts a cover download tagged with a fresh id. updatePlaybackState records the play state and
 * reposts the notification with the last cover, and all of this state is shared through the
 * top-level variables.
 */
package uts.sdk.modules.androidMediaSession

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.times

// 媒体通知的渠道与 id（前台服务用的是 1001）
const val MEDIA_CHANNEL_ID = "phg_media_session"
const val MEDIA_NOTIFICATION_ID = 1002

// 宿主传入的回调，由 MediaSessionCallback 与 MediaButtonReceiver 调用
var onPlayCallback: (() -> Unit)? = null
var onPauseCallback: (() -> Unit)? = null
var onSkipToNextCallback: (() -> Unit)? = null
var onSkipToPreviousCallback: (() -> Unit)? = null
var onStopCallback: (() -> Unit)? = null
var onSeekToCallback: ((Number) -> Unit)? = null

// 当前曲目时长（秒）
var currentDuration: Number = 0
// 每换一首曲目加一，只有最新曲目的封面才会被使用
var currentDownloadId: Number = 0
/**
 * Cover of the current track once its download arrives; every updateMetadata resets it, and
 * updatePlaybackState reposts the notification with it.
 */
var currentCoverBitmap: Bitmap? = null
var currentDownloadTitle: String = ""
var currentDownloadArtist: String = ""
var currentDownloadAlbum: String = ""
var currentDownloadDuration: Number = 0

/**
 * Null before initMediaSession and after releaseMediaSession; every use goes through ?. or a null
 * check, so those calls then do nothing.
 */
var mediaSession: MediaSession? = null
/**
 * Picks the middle notification button: pause while playing, play while paused.
 */
var currentIsPlaying: Boolean = false

/**
 * 初始化 MediaSession 并保存宿主的回调
 * @returns 是否初始化成功
 */
fun initMediaSession(onPlay: () -> Unit, onPause: () -> Unit, onSkipToNext: () -> Unit, onSkipToPrevious: () -> Unit, onStop: () -> Unit, onSeekTo: (Number) -> Unit): Boolean {
	val context = UTSAndroid.getAppContext()
	// Without an application context nothing is stored or created, and the caller gets false.
	if (context == null) {
		console.error("[MediaSession] 获取上下文失败")
		return false
	}
	onPlayCallback = onPlay
	onPauseCallback = onPause
	onSkipToNextCallback = onSkipToNext
	onSkipToPreviousCallback = onSkipToPrevious
	onStopCallback = onStop
	onSeekToCallback = onSeekTo

	// Releasing any earlier session first keeps a second init from leaving an old session active
	// alongside the new one.
	mediaSession?.release()
	val session = MediaSession(context, "PhgMediaSession")
	session.setCallback(MediaSessionCallback())
	// The session must be active to receive transport and media-button events from the system.
	session.setActive(true)
	mediaSession = session

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		// Creating a channel whose id already exists adds no second channel, so repeated init
		// still leaves one.
		val channel = NotificationChannel(MEDIA_CHANNEL_ID, "音乐播放控制", NotificationManager.IMPORTANCE_LOW)
		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		notificationManager.createNotificationChannel(channel)
	}
	console.log("[MediaSession] 初始化成功")
	return true
}

/**
 * 更新当前曲目：立即设置元数据，有封面地址时在后台线程下载封面
 * @param duration 时长（秒）
 */
fun updateMetadata(title: String, artist: String, album: String, duration: Number, coverUrl: String?) {
	currentDownloadTitle = title
	currentDownloadArtist = artist
	currentDownloadAlbum = album
	currentDownloadDuration = duration
	currentDuration = duration
	// Bumped before the download starts so the runnable carries the new id; a download still
	// running for the previous track then holds a stale id, e.g. 3 while currentDownloadId is 4.
	currentDownloadId = currentDownloadId.toInt() + 1
	// 上一首的封面不再显示
	currentCoverBitmap = null

	// Published at once without a cover, so the new title shows before any download finishes.
	updateMediaMetadataWithBitmap(title, artist, album, duration, null)
	updateNotificationCover(null)
	console.log("[MediaSession] 更新曲目:", title, "downloadId:", currentDownloadId)

	// A null or empty address skips the download, and the track keeps no cover.
	if (coverUrl != null && coverUrl != "") {
		Thread(DownloadCoverRunnable(coverUrl, currentDownloadId)).start()
	}
}

fun updateMediaMetadataWithBitmap(title: String, artist: String, album: String, duration: Number, bitmap: Bitmap?) {
	// The duration goes through the UTS times operator on Number: 180 s × 1000 = 180000 ms, and
	// 2.5 s gives 2500.
	val metadata = MediaMetadata.Builder()
		.putString(MediaMetadata.METADATA_KEY_TITLE, title)
		.putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
		.putString(MediaMetadata.METADATA_KEY_ALBUM, album)
		// MediaMetadata 的时长以毫秒计
		.putLong(MediaMetadata.METADATA_KEY_DURATION, (duration * 1000).toLong())
		.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap)
		.build()
	mediaSession?.setMetadata(metadata)
}

/**
 * 更新播放状态并刷新通知
 * @param position 当前位置（秒）
 */
fun updatePlaybackState(isPlaying: Boolean, position: Number) {
	// Set before the notification is rebuilt, because updateNotificationCover picks the play or
	// pause button from it.
	currentIsPlaying = isPlaying
	// All six transport actions are advertised whatever the state; the position goes in as
	// milliseconds (30 s → 30000) at normal speed 1.0.
	val state = PlaybackState.Builder()
		.setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_STOP or PlaybackState.ACTION_SEEK_TO)
		.setState(if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, (position * 1000).toLong(), 1.0f)
		.build()
	mediaSession?.setPlaybackState(state)
	// Reposting with the stored cover keeps artwork that is already shown when only the state
	// changes.
	updateNotificationCover(currentCoverBitmap)
}

/**
 * 发布媒体通知，bitmap 为封面（可为空）
 */
fun updateNotificationCover(bitmap: Bitmap?) {
	val context = UTSAndroid.getAppContext()
	val session = mediaSession
	// Before init or after release there is no session token for MediaStyle, so nothing is posted.
	if (context == null || session == null) {
		return
	}
	val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		Notification.Builder(context, MEDIA_CHANNEL_ID)
	} else {
		@Suppress("DEPRECATION")
		Notification.Builder(context)
	}
	val playOrPause = if (currentIsPlaying) {
		mediaAction(context, android.R.drawable.ic_media_pause, "暂停", "com.phg.music.action.PAUSE")
	} else {
		mediaAction(context, android.R.drawable.ic_media_play, "播放", "com.phg.music.action.PLAY")
	}
	// The compact-view indices 0, 1, 2 refer to the actions in the order they are added: previous,
	// play/pause, next.
	builder.setSmallIcon(context.applicationInfo.icon)
		.setContentTitle(currentDownloadTitle)
		.setContentText(currentDownloadArtist)
		.setLargeIcon(bitmap)
		.setShowWhen(false)
		.setVisibility(Notification.VISIBILITY_PUBLIC)
		.addAction(mediaAction(context, android.R.drawable.ic_media_previous, "上一首", "com.phg.music.action.PREVIOUS"))
		.addAction(playOrPause)
		.addAction(mediaAction(context, android.R.drawable.ic_media_next, "下一首", "com.phg.music.action.NEXT"))
		.setStyle(Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
	val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	notificationManager.notify(MEDIA_NOTIFICATION_ID, builder.build())
}

// 通知按钮：显式广播到 MediaButtonReceiver
@Suppress("DEPRECATION")
private fun mediaAction(context: Context, icon: Int, title: String, action: String): Notification.Action {
	// With an explicit component only MediaButtonReceiver gets the broadcast, and the action
	// string tells it which button was pressed.
	val intent = Intent(action).setClass(context, MediaButtonReceiver::class.java)
	val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
	// All buttons share request code 0 but differ in action, so each gets its own PendingIntent;
	// FLAG_IMMUTABLE is added from API 23.
	val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
	return Notification.Action.Builder(icon, title, pendingIntent).build()
}

/**
 * 释放 MediaSession 并取消媒体通知
 */
fun releaseMediaSession() {
	mediaSession?.release()
	// Clearing the reference makes later updates no-ops until initMediaSession runs again; the
	// stored callbacks are kept.
	mediaSession = null
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		notificationManager.cancel(MEDIA_NOTIFICATION_ID)
	}
	console.log("[MediaSession] 已释放")
}
