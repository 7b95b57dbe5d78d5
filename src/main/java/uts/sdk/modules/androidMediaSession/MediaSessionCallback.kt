/*
 * Forwards the system media session's transport commands to package-level callback properties.
 * Each callback is invoked only if it has been set. Seek positions are converted from milliseconds
 * into a percentage of currentDuration before forwarding.
 */
package uts.sdk.modules.androidMediaSession

import android.media.session.MediaSession
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.times

open class MediaSessionCallback : MediaSession.Callback() {
	override fun onPlay() {
		console.log("[MediaSession] 系统触发 onPlay")
		onPlayCallback?.invoke()
	}

	override fun onPause() {
		console.log("[MediaSession] 系统触发 onPause")
		onPauseCallback?.invoke()
	}

	override fun onSkipToNext() {
		console.log("[MediaSession] 系统触发 onSkipToNext")
		onSkipToNextCallback?.invoke()
	}

	override fun onSkipToPrevious() {
		console.log("[MediaSession] 系统触发 onSkipToPrevious")
		onSkipToPreviousCallback?.invoke()
	}

	override fun onStop() {
		console.log("[MediaSession] 系统触发 onStop")
		onStopCallback?.invoke()
	}

	override fun onSeekTo(pos: Long) {
		// pos 是毫秒，需要转换为百分比
		console.log("[MediaSession] 系统触发 onSeekTo:", pos, "当前时长:", currentDuration)
		// A seek is dropped when no callback is set or currentDuration is not positive, which also
		// avoids dividing by zero.
		if (onSeekToCallback != null && currentDuration > 0) {
			// 假设 currentDuration 是秒，pos 是毫秒
			val posInSeconds: Number = pos / 1000
			val percentage: Number = (posInSeconds / currentDuration) * 100
			console.log("[MediaSession] seek百分比:", percentage)
			onSeekToCallback?.invoke(percentage)
		}
	}
}
