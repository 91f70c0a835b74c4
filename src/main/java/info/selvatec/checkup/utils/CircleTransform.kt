/*
 * Turns a picture into a round avatar for Picasso. transform crops the centre square and paints
 * it, through a shader, as a circle on a new transparent bitmap. It can also draw a border ring.
 * key gives Picasso a cache key that keeps bordered and plain results apart.
 */
package info.selvatec.checkup.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the picture to a centred circle; mBorder adds a white ring of 2dp around it.
 */
class CircleTransform(val mContext: Context, val mBorder: Boolean) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // A 300x200 source gives a side of 200 and a crop starting at x 50, y 0.
        val mSize = Math.min(source.width, source.height)
        val mSquared = Bitmap.createBitmap(source, (source.width - mSize) / 2, (source.height - mSize) / 2, mSize, mSize)
        // Picasso requires the input to be recycled when another bitmap is returned.
        if (mSquared != source) source.recycle()

        // ARGB_8888 keeps the corners outside the circle transparent.
        val mResult = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888)
        val mCanvas = Canvas(mResult)
        val mRadius = mSize / 2f
        val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(mSquared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        mCanvas.drawCircle(mRadius, mRadius, mRadius, mPaint)

        if (mBorder) {
            // 2dp in pixels, for example 6 at density 3.
            val mStroke = 2 * mContext.resources.displayMetrics.density
            val mBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = Color.WHITE
                strokeWidth = mStroke
            }
            // A stroke is centred on its path, so the radius is cut by half the width to keep the
            // whole ring inside the bitmap.
            mCanvas.drawCircle(mRadius, mRadius, mRadius - mStroke / 2, mBorderPaint)
        }
        // The circle is already painted from it, so the cropped square is no longer needed.
        mSquared.recycle()
        return mResult
    }

    override fun key(): String = "circle(border=$mBorder)"
}
