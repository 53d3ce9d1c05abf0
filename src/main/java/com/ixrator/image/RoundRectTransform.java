/*
 * Picasso transformation that cuts an image to a rounded rectangle of the same size. It draws the
 * source through a clamped shader into a new ARGB bitmap and then recycles the source.
 */
package com.ixrator.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundRectTransform implements Transformation {
    /**
     * Measured in pixels of the bitmap, not in dp, and used as both the x and the y radius.
     */
    public static final int CORNER_RADIUS = 16;
    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        // Same size as the source; the corners outside the rounded rectangle stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // CLAMP edges make the shader map each source pixel to the same coordinate of the output.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // anti-aliasing is what keeps the curved edges smooth instead of stepped.
        canvas.drawRoundRect(new RectF(0, 0, width, height), CORNER_RADIUS, CORNER_RADIUS, paint);

        // A Picasso transformation that returns a new bitmap must recycle its input.
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // Picasso adds this key to the cache key, so a url cached with this transform and one
        // cached without it are kept apart.
        return "roundrect";
    }
}
