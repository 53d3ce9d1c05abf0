/*
 * Crops the centre square out of the incoming bitmap, scales it to 300×300 and paints it through a
 * clamped shader into a fresh bitmap, so only an anti-aliased disc is drawn and the corners stay
 * empty. Each intermediate bitmap is recycled once it is no longer needed. The returned bitmap is
 * the only one left alive.
 */
package com.ixrator.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {
    public static final int CIRCLE_SIZE = 300;
    public static final int BORDER_SIZE = 2;
    @Override 
    public Bitmap transform(Bitmap source) {
        // The offsets centre the crop on the longer side: a 400×600 source gives size 400, x 0, y
        // 100.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        int dstSize = CIRCLE_SIZE;
          
        
        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap result = Bitmap.createScaledBitmap(squaredBitmap, dstSize, dstSize, false);
        if(result != squaredBitmap) {
            squaredBitmap.recycle();
        }
        
        Bitmap bitmap = Bitmap.createBitmap(dstSize, dstSize, result.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        BitmapShader shader = new BitmapShader(result, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        
        float r = dstSize / 2f;
        canvas.drawCircle(r, r, r, paint);

        result.recycle();
        return bitmap;
    }

    /**
     * Picasso uses this key to tell transformed results apart in its cache.
     */
    @Override 
    public String key() { 
        return "circle"; 
    }
}
