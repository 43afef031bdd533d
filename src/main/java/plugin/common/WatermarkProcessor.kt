package plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri

/**
 * Draws the watermark, scaled to ratio times the source's width, at location, offset pixels in from
 * the two nearest edges, and writes the result to targetUri (PNG for a ".png" name, JPEG otherwise).
 */
class WatermarkProcessor(
    private val context: Context,
    private val srcUri: Uri,
    private val watermarkUri: Uri,
    private val ratio: Float,
    private val location: String,
    private val offset: Int,
    private val targetUri: Uri
) {
    fun process(): Outcome = try {
        val src = decodeBitmap(context, srcUri)
        val watermark = decodeBitmap(context, watermarkUri)
        val width = (src.width * ratio).toInt()
        val height = width * watermark.height / watermark.width
        val right = src.width - width - offset
        val bottom = src.height - height - offset
        val (left, top) = when (location) {
            "topLeft" -> offset to offset
            "topRight" -> right to offset
            "bottomLeft" -> offset to bottom
            "bottomRight" -> right to bottom
            "center" -> (src.width - width) / 2 to (src.height - height) / 2
            else -> throw IllegalArgumentException("Unknown location $location")
        }
        val marked = src.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(marked).drawBitmap(Bitmap.createScaledBitmap(watermark, width, height, true), left.toFloat(), top.toFloat(), null)
        val format = if (targetUri.path!!.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        context.contentResolver.openOutputStream(targetUri)!!.use { marked.compress(format, 100, it) }
        Outcome(targetUri.path)
    } catch (e: Exception) {
        Outcome(null, e)
    }
}
