/*
 * Runs on the main thread after a cover download. If its downloadId is still current, it caches
 * the bitmap and applies it to the session metadata, using the title, artist, album and duration
 * saved for that download, and to the notification cover.
 */
package uts.sdk.modules.androidMediaSession

import android.graphics.Bitmap
import io.dcloud.uts.console

open class UpdateMediaRunnable(private val bitmap: Bitmap, private val downloadId: Number) : Runnable {

	override fun run() {
		// Checked again here because a newer download can start between the post and this run.
		if (downloadId == currentDownloadId) {
			// 缓存 bitmap
			currentCoverBitmap = bitmap
			updateMediaMetadataWithBitmap(currentDownloadTitle, currentDownloadArtist, currentDownloadAlbum, currentDownloadDuration, bitmap)
			console.log("[MediaSession] 更新媒体信息成功, downloadId:", downloadId)
			// 同时更新通知栏封面
			updateNotificationCover(bitmap)
		} else {
			console.log("[MediaSession] 忽略旧的更新任务, downloadId:", downloadId, "currentId:", currentDownloadId)
		}
	}
}
