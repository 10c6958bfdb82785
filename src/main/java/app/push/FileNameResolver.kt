package app.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.random.ThreadLocalRandomSource
import java.io.File
import java.net.URL

class FileNameResolver {

    /**
     * The app's download folder, inside the FileProvider's paths. It is created when missing.
     */
    fun getSaveDir(context: Context): String {
        val dir = File(context.filesDir, "downloads")
        dir.mkdirs()
        return dir.path
    }

    /**
     * The last segment of the URL's path, without its query.
     */
    fun resolveFileName(url: String): String = URL(url).path.substringAfterLast('/')

    /**
     * A random code of the given length, made of letters and digits.
     */
    fun randomToken(length: Int): String {
        val random = ThreadLocalRandomSource().createRandom()
        return (1..length).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
    }

    fun randomNumber(bound: Int): Int = ThreadLocalRandomSource().createRandom().nextInt(bound)

    /**
     * Returns null when the image can't be had.
     */
    fun loadBitmap(url: String): Bitmap? {
        return try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
