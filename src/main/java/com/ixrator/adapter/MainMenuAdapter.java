/*
 * Plain string menu: ArrayAdapter shows each string's text in row_menu with no extra binding.
 */
package com.ixrator.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ixrator.R;

import java.util.ArrayList;

/**
 * One text row per entry; row_menu is a single TextView, so ArrayAdapter binds it.
 */
public class MainMenuAdapter extends ArrayAdapter<String> {

    public MainMenuAdapter(Context context, ArrayList<String> list) {
        super(context, R.layout.row_menu, list);
    }
}
