/*
 * Shows CategoryItem entries as single-line rows of row_menu. The base ArrayAdapter inflates or
 * recycles each row, and getView then puts the category's name in place of the text the base
 * wrote.
 */
package com.ixrator.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.model.CategoryItem;

import java.util.ArrayList;

public class CatMenuAdapter extends ArrayAdapter<CategoryItem> {

    public CatMenuAdapter(Context context, ArrayList<CategoryItem> list) {
        super(context, R.layout.row_menu, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // row_menu must be a lone TextView for the cast above. The base filled it from toString,
        // which is overwritten here with category_name.
        view.setText(getItem(position).category_name);
        return view;
    }
}
