package plugin.common

import android.graphics.Matrix
import android.graphics.RectF

internal object RectRotator {
    // Rotates both rects back by the given degrees, then shifts them so that fullRect starts at the origin.
    @JvmStatic
    fun normalizeRects(degrees: Int, fullRect: RectF, rect: RectF?) {
        val matrix = Matrix()
        // The negative angle undoes a rotation by degrees; mapRect keeps the axis-aligned bounds.
        matrix.setRotate(-degrees.toFloat())
        matrix.mapRect(fullRect)
        matrix.mapRect(rect)
        matrix.reset()

        // At 90 degrees, fullRect (0,0,100,50) becomes (0,-100,50,0), then (0,0,50,100).
        matrix.setTranslate(-fullRect.left, -fullRect.top)
        matrix.mapRect(fullRect)
        matrix.mapRect(rect)
    }
}
