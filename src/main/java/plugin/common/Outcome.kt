package plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

/**
 * What a processor hands back: the file's path or the saved item's value on success, or the error
 * that stopped it.
 */
class Outcome(val value: String?, val error: Exception? = null) {
    val isSuccess get() = error == null
    val path get() = value
}

internal fun decodeBitmap(context: Context, uri: Uri): Bitmap =
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("Can't read image $uri")
