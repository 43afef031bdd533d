package plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri

/**
 * Cuts rect, given in pixels of the upright image, out of the source, turns it upright by the EXIF
 * orientation and writes it to targetUri.
 */
class CropProcessor(
    private val context: Context,
    private val sourceUri: Uri,
    private val rect: RectF,
    private val targetUri: Uri,
    private val format: Bitmap.CompressFormat,
    private val quality: Int
) {
    fun process(): Outcome = try {
        val bitmap = decodeBitmap(context, sourceUri)
        val orientation = context.contentResolver.openInputStream(sourceUri)!!.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        val fullRect = if (degrees % 180 == 0) RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            else RectF(0f, 0f, bitmap.height.toFloat(), bitmap.width.toFloat())
        val stored = RectF(rect)
        RectRotator.normalizeRects(degrees, fullRect, stored)
        val region = Rect()
        stored.round(region)
        if (region.isEmpty || !Rect(0, 0, bitmap.width, bitmap.height).contains(region)) {
            throw IllegalArgumentException("Rect $rect reaches outside the image")
        }
        val matrix = Matrix().apply { setRotate(degrees.toFloat()) }
        val cropped = Bitmap.createBitmap(bitmap, region.left, region.top, region.width(), region.height(), matrix, true)
        context.contentResolver.openOutputStream(targetUri)!!.use { cropped.compress(format, quality, it) }
        Outcome(targetUri.path)
    } catch (e: Exception) {
        Outcome(null, e)
    }
}
