/*
 * Season tiles on the ThumbAdapter grid, with the image from cover and the title from name.
 */
package com.ixrator.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.ixrator.model.SeasonItem;

import java.util.ArrayList;

public class SeasonAdapter extends ThumbAdapter<SeasonItem> {

    public SeasonAdapter(Context context, ArrayList<SeasonItem> list) {
        super(context, list);
    }

    @Override
    String imageUrl(SeasonItem item) {
        return item.cover;
    }

    @Override
    String title(SeasonItem item) {
        return item.name;
    }

    @Override
    void holdViews(SeasonItem item, ImageView image, ImageView overlay) {
        // Only the overlay is kept in the item; SeasonItem receives no image view.
        item.itrans = overlay;
    }
}
