/*
 * Gives the JS side two promise-based calls: one checks whether the app is exempt from battery
 * optimization, the other opens the system prompt asking for that exemption. Both resolve true
 * below M, where the restriction does not exist. When the context is missing or an exception is
 * thrown, they resolve false. reject is never called, so callers see only a boolean. The ByJs
 * wrappers turn each promise into a Deferred for the bridge.
 */
package uts.sdk.modules.androidBatteryOptimization

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

/**
 * This is a public top-level value, so it is visible across the whole package, not just here.
 */
val TAG = "BatteryOptimization"

/**
 * 检查应用是否在电池优化白名单中
 * @returns Promise<boolean> true: 已在白名单中（不会被优化）；false: 不在白名单中（可能被优化）
 */
fun isIgnoringBatteryOptimization(): UTSPromise<Boolean> {
	return UTSPromise { resolve, reject ->
		try {
			// Android 6.0 以下不需要检查
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				Log.d(TAG, "Android 6.0 以下，无需检查电池优化")
				resolve(true)
				return@UTSPromise
			}

			val context = UTSAndroid.getAppContext()
			if (context == null) {
				Log.e(TAG, "获取上下文失败")
				resolve(false)
				return@UTSPromise
			}

			val packageName = context.packageName
			val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
			// Returns true when this package is on the system's battery optimization whitelist.
			val isIgnoring = pm.isIgnoringBatteryOptimizations(packageName)

			Log.d(TAG, "检查电池优化白名单结果: $isIgnoring")
			resolve(isIgnoring)
		} catch (e: Exception) {
			Log.e(TAG, "检查电池优化异常: ${e.message}")
			e.printStackTrace()
			resolve(false)
		}
	}
}

/**
 * 请求忽略电池优化
 * 会打开系统设置页面引导用户开启
 * @returns Promise<boolean> 是否成功打开设置页面
 */
fun requestIgnoreBatteryOptimization(): UTSPromise<Boolean> {
	return UTSPromise { resolve, reject ->
		try {
			// Android 6.0 以下不需要
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				Log.d(TAG, "Android 6.0 以下，无需请求电池优化")
				resolve(true)
				return@UTSPromise
			}

			val context = UTSAndroid.getAppContext()
			if (context == null) {
				Log.e(TAG, "获取上下文失败")
				resolve(false)
				return@UTSPromise
			}

			val packageName = context.packageName

			// 直接请求忽略电池优化（需要 REQUEST_IGNORE_BATTERY_OPTIMIZATIONS 权限）
			val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
				data = Uri.parse("package:$packageName")
				addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			}

			context.startActivity(intent)
			Log.d(TAG, "已打开电池优化设置页面")
			// Resolves true once the dialog is launched, not when the user approves. Call
			// isIgnoringBatteryOptimization again afterwards to learn the outcome.
			resolve(true)
		} catch (e: Exception) {
			Log.e(TAG, "请求电池优化异常: ${e.message}")
			e.printStackTrace()
			resolve(false)
		}
	}
}

// 供 JS 调用的封装函数
suspend fun isIgnoringBatteryOptimizationByJs(): Deferred<Boolean> {
	return isIgnoringBatteryOptimization().toDeferred()
}

suspend fun requestIgnoreBatteryOptimizationByJs(): Deferred<Boolean> {
	return requestIgnoreBatteryOptimization().toDeferred()
}
