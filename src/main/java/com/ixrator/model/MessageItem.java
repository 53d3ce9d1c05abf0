/*
 * Estimates the pixel height of a message row by measuring the username and message text with a
 * Paint sized from dimension resources.
 */
package com.ixrator.model;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixrator.R;

public class MessageItem {
    public String username;
    public String time;
    public String message;

    public int getHeight(Context context, boolean isTitle) {
        int height=context.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);

        Paint paint = new Paint();
        // The username is measured at 20sp for a title and 12sp otherwise, and is followed by a
        // 15dp or 5dp gap respectively.
        if(isTitle)
            paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_20sp));
        else
            paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_12sp));
        Rect bounds = new Rect();
        paint.getTextBounds(username,0,username.length(),bounds);
        if(isTitle) {
            height += bounds.height() + context.getResources().getDimensionPixelOffset(R.dimen.margin_15dp);
        }
        else {
            height += bounds.height() + context.getResources().getDimensionPixelOffset(R.dimen.margin_5dp);
        }

        // The message is always measured at 12sp, and getTextBounds overwrites bounds; username
        // and message must be non-null.
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_12sp));
        paint.getTextBounds(message,0,message.length(), bounds);
        // Line count is the text width divided by navigation_width, plus one: 450px over 200px
        // gives 2 + 1 = 3 lines, and each line adds the text height and a 5dp gap.
        int height_add = bounds.width() / (context.getResources().getDimensionPixelOffset(R.dimen.navigation_width)) + 1;
        height += height_add * (bounds.height() + context.getResources().getDimensionPixelOffset(R.dimen.margin_5dp));
        return height ;
    }
}
