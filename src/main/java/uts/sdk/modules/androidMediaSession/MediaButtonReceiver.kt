/*
 * Maps four custom broadcast actions onto the shared playback callbacks, the same ones
 * MediaSessionCallback invokes, so both entry points reach one set of handlers. Unknown actions
 * are ignored, and so are callbacks that are still null.
 */
package uts.sdk.modules.androidMediaSession

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.dcloud.uts.console

open class MediaButtonReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		val action = intent.getAction()
		console.log("[MediaButtonReceiver] 收到广播:", action)

		// Matching is exact string equality against the action the sender set on the intent.
		when (action) {
			"com.phg.music.action.PREVIOUS" -> {
				console.log("[MediaButtonReceiver] 触发上一首")
				onSkipToPreviousCallback?.invoke()
			}
			"com.phg.music.action.PLAY" -> {
				console.log("[MediaButtonReceiver] 触发播放")
				onPlayCallback?.invoke()
			}
			"com.phg.music.action.PAUSE" -> {
				console.log("[MediaButtonReceiver] 触发暂停")
				onPauseCallback?.invoke()
			}
			"com.phg.music.action.NEXT" -> {
				console.log("[MediaButtonReceiver] 触发下一首")
				onSkipToNextCallback?.invoke()
			}
		}
	}
}
