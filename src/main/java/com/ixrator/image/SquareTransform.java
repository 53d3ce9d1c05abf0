/*
 * Scales the incoming bitmap down to at most 800 px wide, keeping its aspect ratio, then copies it
 * into a mutable ARGB_8888 bitmap so a black rectangular border can be stroked along its edges.
 */
package com.ixrator.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class SquareTransform implements Transformation {
    /**
     * Not final, so any code can change the width cap for every later transform.
     */
    public static int SQUARE_WIDTH = 800;
    public static final int BORDER_SIZE = 2;
    @Override 
    public Bitmap transform(Bitmap source) {
          
        int squareWidth = Math.min(source.getWidth(), SQUARE_WIDTH);
        // Height follows the source ratio: 1600×900 gives width 800 and height 450.
        int squareHeight = (int) (squareWidth * ((double) source.getHeight() / (double) source.getWidth()));
        
        Bitmap result = Bitmap.createScaledBitmap(source, squareWidth, squareHeight, false);
        if(result != source) {
            source.recycle();
        }
        
        
        // The scaled bitmap may be immutable, and a Canvas needs a mutable one, so it is copied
        // before drawing.
        Bitmap mutableBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
        
        result.recycle();
        
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(BORDER_SIZE * 2);
        
        // The 4 px stroke is centred on a line inset by 2 px, so it covers the outermost 4 px of
        // the image.
        canvas.drawRect(BORDER_SIZE, BORDER_SIZE, squareWidth - BORDER_SIZE, squareHeight - BORDER_SIZE, paint);

        return mutableBitmap;
    }

    @Override 
    public String key() { 
        return "square"; 
    }
}
