/*
 * Holds one setting entry; visible defaults to true, while index and flag are package-private.
 */
package com.ixrator.model;

import android.widget.ImageView;

public class SettingItem {
    public boolean visible=true;
    public String label;
    public ImageView img_title;
    int index;
    int flag;
}
