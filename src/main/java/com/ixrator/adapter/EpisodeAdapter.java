/*
 * Episode tiles on the ThumbAdapter grid, with the image from movie_image and the title from
 * title.
 */
package com.ixrator.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.ixrator.model.EpisodeItem;

import java.util.ArrayList;

public class EpisodeAdapter extends ThumbAdapter<EpisodeItem> {

    public EpisodeAdapter(Context context, ArrayList<EpisodeItem> list) {
        super(context, list);
    }

    @Override
    String imageUrl(EpisodeItem item) {
        return item.movie_image;
    }

    @Override
    String title(EpisodeItem item) {
        return item.title;
    }

    @Override
    void holdViews(EpisodeItem item, ImageView image, ImageView overlay) {
        // Only the selection overlay is stored; the image view is not kept in the item.
        item.itrans = overlay;
    }
}
