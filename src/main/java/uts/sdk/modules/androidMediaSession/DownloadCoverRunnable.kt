/*
 * Downloads a cover image, writes it to a temporary file in the cache directory, and decodes it
 * into a Bitmap. The result is posted to the main thread as an UpdateMediaRunnable. Each task
 * carries the downloadId it was started with. If the shared currentDownloadId has moved on by the
 * time decoding finishes, the bitmap is discarded. The temporary file is deleted on success and on
 * exception. The finally block closes the streams and disconnects.
 */
package uts.sdk.modules.androidMediaSession

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * run does blocking network I/O and must execute off the main thread. On the main thread, Android
 * throws NetworkOnMainThreadException.
 */
open class DownloadCoverRunnable(private val coverUrl: String, private val downloadId: Number) : Runnable {

	override fun run() {
		var connection: HttpURLConnection? = null
		var input: InputStream? = null
		var output: FileOutputStream? = null
		var tempFile: File? = null

		try {
			connection = URL(coverUrl).openConnection() as HttpURLConnection
			// A 10-second connect or read timeout throws, ending in the catch block.
			connection.setConnectTimeout(10000)
			connection.setReadTimeout(10000)
			connection.setRequestMethod("GET")
			connection.setDoInput(true)
			connection.connect()

			val responseCode = connection.getResponseCode()
			// Any status other than 200, for example 404, ends the task silently. The early return
			// still runs the finally block.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				console.log("[MediaSession] 下载封面图片失败, responseCode:", responseCode)
				return
			}

			input = connection.getInputStream()

			// 保存到临时文件
			val context = UTSAndroid.getAppContext()
			if (context == null) {
				console.error("[MediaSession] 获取上下文失败")
				return
			}
			tempFile = File.createTempFile("cover_", ".jpg", context.cacheDir)
			output = FileOutputStream(tempFile)

			// Copies the body in 4096-byte chunks until read returns -1 at end of stream.
			val buffer = ByteArray(4096)
			var bytesRead: Int
			while (true) {
				bytesRead = input.read(buffer)
				if (bytesRead == -1) {
					break
				}
				output.write(buffer, 0, bytesRead)
			}
			output.flush()

			// decodeFile returns null when the bytes are not a decodable image, such as an HTML
			// error page.
			val bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath())
			if (bitmap != null) {
				console.log("[MediaSession] 封面图片下载并解码成功, downloadId:", downloadId, "currentId:", currentDownloadId)

				// 检查是否是最新的下载任务
				if (downloadId == currentDownloadId) {
					Handler(Looper.getMainLooper()).post(UpdateMediaRunnable(bitmap, downloadId))
				} else {
					console.log("[MediaSession] 忽略旧的下载任务, downloadId:", downloadId, "currentId:", currentDownloadId)
				}
			} else {
				console.log("[MediaSession] 封面图片解码失败")
			}

			// 删除临时文件
			tempFile.delete()
		} catch (e: Exception) {
			console.error("[MediaSession] 下载封面图片异常:", e.message)
			// 读取中断时也删除临时文件
			tempFile?.delete()
			e.printStackTrace()
		} finally {
			try {
				if (input != null) {
					input.close()
				}
				if (output != null) {
					output.close()
				}
				if (connection != null) {
					connection.disconnect()
				}
			} catch (e: IOException) {
				e.printStackTrace()
			}
		}
	}
}
