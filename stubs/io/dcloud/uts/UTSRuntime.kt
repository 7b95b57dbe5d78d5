// 替身：UTS 运行时 io.dcloud.uts 由宿主 App 提供，任何仓库都不提供它。
// 这里只写本项目调用到的成员，按其调用处的用法真实实现，供构建与 Robolectric 下运行。
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

object UTSAndroid {
	// 当前运行的应用上下文
	fun getAppContext(): Context? = ActivityThread.currentApplication()
}

// 与 JS Promise 一样：立即执行 executor，只落定一次，executor 抛出即拒绝
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val deferred = CompletableDeferred<T>()

	init {
		try {
			executor({ deferred.complete(it) }, ::rejectWith)
		} catch (e: Throwable) {
			rejectWith(e)
		}
	}

	private fun rejectWith(reason: Any?) {
		deferred.completeExceptionally(reason as? Throwable ?: Exception(reason.toString()))
	}
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

// JS 数字语义：按双精度计算，整数值仍以整数表示（90 / 180 得 0.5，0.5 * 100 得 50）
private fun jsNumber(value: Double): Number = if (value % 1.0 == 0.0 && Math.abs(value) <= Int.MAX_VALUE) value.toInt() else value

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
operator fun Number.div(other: Number): Number = jsNumber(toDouble() / other.toDouble())
operator fun Number.times(other: Number): Number = jsNumber(toDouble() * other.toDouble())
