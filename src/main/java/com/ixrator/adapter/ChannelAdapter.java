/*
 * Fills row_channel for each ChannelItem with its number, name and logo. The base ArrayAdapter
 * inflates or recycles the row. getView then sets every field again, so a recycled row never keeps
 * the previous channel's values. The kind argument is accepted but does not change the row.
 */
package com.ixrator.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.model.ArrayChannelItem;
import com.ixrator.model.ChannelItem;
import com.ixrator.utils.Utils;

/**
 * Channel row: number, logo and name. kind names the caller's list ("GROUP_CHANNEL" for the
 * sports/PPV groups); every kind shows the same row.
 */
public class ChannelAdapter extends ArrayAdapter<ChannelItem> {

    public ChannelAdapter(Context context, ArrayChannelItem list, String kind) {
        // The base binds toString into text_channel_name, and getView replaces that text with
        // m_sTvName.
        super(context, R.layout.row_channel, R.id.text_channel_name, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ChannelItem item = getItem(position);
        ((TextView) view.findViewById(R.id.text_channel_num)).setText(item.m_sTvNum);
        ((TextView) view.findViewById(R.id.text_channel_name)).setText(item.m_sTvName);
        // Goes through ThumbAdapter.loadImage, so an empty m_sStreamIcon shows no_image and
        // cancels a recycled row's older load; the logo is loaded with the fill transform.
        ThumbAdapter.loadImage(view.findViewById(R.id.img_channel_logo), item.m_sStreamIcon, Utils.IMG_TRANSFORM_FILL);
        return view;
    }
}
