/*
 * Binds SettingItem rows into a layout chosen by the caller. The caller's layout must hold a
 * row_label TextView and a row_switch image. On each bind getView sets the label, decides whether
 * the mark is shown and picks its image, and it stores the mark view in the item.
 */
package com.ixrator.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.model.SettingItem;

import java.util.ArrayList;

/**
 * Label and, on the switch rows 0 and 1 (see SettingActivity.DoAction), an on/off mark from
 * visible; the other rows hide the mark.
 */
public class SettingAdapter extends ArrayAdapter<SettingItem> {

    /**
     * The caller's resource must contain row_label, the view the base binds toString into, and
     * row_switch.
     */
    public SettingAdapter(Context context, int resource, ArrayList<SettingItem> list) {
        super(context, resource, R.id.row_label, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        SettingItem item = getItem(position);
        ((TextView) view.findViewById(R.id.row_label)).setText(item.label);
        // A recycled row can move between items, so the item's mark view is reassigned on every
        // bind to the view it currently shows in.
        item.img_title = view.findViewById(R.id.row_switch);
        item.img_title.setVisibility(position < 2 ? View.VISIBLE : View.GONE);
        // retro_start_f stands for on and retro_start for off. The image is set on hidden rows
        // too, but it does not show there.
        item.img_title.setImageResource(item.visible ? R.drawable.retro_start_f : R.drawable.retro_start);
        return view;
    }
}
