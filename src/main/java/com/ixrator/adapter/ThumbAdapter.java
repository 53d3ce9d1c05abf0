/*
 * Base of the poster grids. A subclass says where an item's image url and title come from and
 * which views the item keeps. getView resets a recycled tile to unselected, sets its title and
 * image, and finally hands the views to holdViews. Because of that, the screen can later mark the
 * selected tile through the item. loadImage is shared with ChannelAdapter.
 */
package com.ixrator.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid tile of activity_ondemand: image, title (R.id.text_title) and the selection overlay
 * (R.id.img_sviewtrans) that the screens show on the selected tile.
 */
abstract class ThumbAdapter<T> extends ArrayAdapter<T> {

    ThumbAdapter(Context context, ArrayList<T> list) {
        // item_thumb is inflated by the base, which binds toString into text_title before getView
        // replaces it.
        super(context, R.layout.item_thumb, R.id.text_title, list);
    }

    /**
     * The url may be empty or null, and the tile then shows no_image.
     */
    abstract String imageUrl(T item);

    abstract String title(T item);

    /** Stores the tile's views into the item. */
    abstract void holdViews(T item, ImageView image, ImageView overlay);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView may be a tile of another item, so every view that varies is set again below.
        View view = super.getView(position, convertView, parent);
        T item = getItem(position);
        ImageView image = view.findViewById(R.id.img_thumb);
        ImageView overlay = view.findViewById(R.id.img_sviewtrans);
        TextView title = view.findViewById(R.id.text_title);
        // A rebound tile starts unselected; the screen marks the selected one.
        overlay.setVisibility(View.GONE);
        // Titles are always reset to grey here; nothing in this adapter changes the colour.
        title.setTextColor(Color.parseColor("#AAAAAA"));
        title.setText(title(item));
        loadImage(image, imageUrl(item), Utils.IMG_TRANSFORM_ROUND);
        // Called last, so the item points at views that already show its own title and image.
        holdViews(item, image, overlay);
        return view;
    }

    /**
     * Picasso throws on an empty path, so an empty url shows no_image at once; the cancel keeps a
     * recycled view's older load from landing later.
     */
    static void loadImage(ImageView view, String url, int transform) {
        // TextUtils.isEmpty is true for both null and "".
        if (TextUtils.isEmpty(url)) {
            Picasso.get().cancelRequest(view);
            view.setImageResource(R.drawable.no_image);
        } else {
            // Loads through Utils.setNetworkImage, with no_image given and the tag "thumb".
            Utils.setNetworkImage(view, url, R.drawable.no_image, transform, "thumb");
        }
    }
}
