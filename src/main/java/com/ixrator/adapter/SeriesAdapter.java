/*
 * Series tiles on the ThumbAdapter grid, with the image from cover and the title from name.
 */
package com.ixrator.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.ixrator.model.SeriesItem;

import java.util.ArrayList;

public class SeriesAdapter extends ThumbAdapter<SeriesItem> {

    public SeriesAdapter(Context context, ArrayList<SeriesItem> list) {
        super(context, list);
    }

    @Override
    String imageUrl(SeriesItem item) {
        return item.cover;
    }

    @Override
    String title(SeriesItem item) {
        return item.name;
    }

    @Override
    void holdViews(SeriesItem item, ImageView image, ImageView overlay) {
        // The item keeps both the image and the overlay of the tile it was last bound to.
        item.iv = image;
        item.itrans = overlay;
    }
}
