/*
 * Movie tiles for the on-demand grid. ThumbAdapter draws each tile, taking its image from
 * stream_icon and its title from name.
 */
package com.ixrator.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.ixrator.model.DemandItem;

import java.util.ArrayList;

public class DemandAdapter extends ThumbAdapter<DemandItem> {

    public DemandAdapter(Context context, ArrayList<DemandItem> list) {
        super(context, list);
    }

    @Override
    String imageUrl(DemandItem item) {
        return item.stream_icon;
    }

    @Override
    String title(DemandItem item) {
        return item.name;
    }

    @Override
    void holdViews(DemandItem item, ImageView image, ImageView overlay) {
        // Both views of the tile the movie was last bound to stay in the item; DemandActivity
        // shows and hides itrans to mark the selection.
        item.iv = image;
        item.itrans = overlay;
    }
}
