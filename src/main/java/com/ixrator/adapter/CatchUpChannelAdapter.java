/*
 * Catch-up screen's channel list: the same row as ChannelAdapter, built with the kind
 * "CATCH_UP_CHANNEL".
 */
package com.ixrator.adapter;

import android.content.Context;

import com.ixrator.model.ArrayChannelItem;

/**
 * CatchUpTVActivity's channel list, in ChannelAdapter's row.
 */
public class CatchUpChannelAdapter extends ChannelAdapter {

    public CatchUpChannelAdapter(Context context, ArrayChannelItem list) {
        super(context, list, "CATCH_UP_CHANNEL");
    }
}
