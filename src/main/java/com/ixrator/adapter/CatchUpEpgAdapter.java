/*
 * Lists a day's programmes as rows of row_programme, each with a title and a time span. The base
 * ArrayAdapter inflates or recycles the row and binds toString into the title view, which getView
 * then overwrites from the ItemTopic fields.
 */
package com.ixrator.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.model.ArrayItemTopic;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.Utils;

/**
 * The programmes of a day: "hh:mm a - hh:mm a" and the title. Both dates must be set.
 */
public class CatchUpEpgAdapter extends ArrayAdapter<ItemTopic> {

    public CatchUpEpgAdapter(Context context, ArrayItemTopic list) {
        // text_programme_title is the TextView the base binds into, so row_programme must contain
        // it.
        super(context, R.layout.row_programme, R.id.text_programme_title, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Both times are epoch milliseconds taken from the item's start and end dates, each
        // formatted by Utils.getShortTime and joined with " - ".
        ItemTopic item = getItem(position);
        ((TextView) view.findViewById(R.id.text_programme_title)).setText(item.m_sTitle);
        ((TextView) view.findViewById(R.id.text_programme_time)).setText(Utils.getShortTime(item.m_dateTopicStart.getTime())
                + " - " + Utils.getShortTime(item.m_dateTopicEnd.getTime()));
        return view;
    }
}
