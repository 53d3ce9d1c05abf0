/*
 * A public-field holder for one season's values, all Strings, plus one ImageView reference.
 */
package com.ixrator.model;

import android.widget.ImageView;

public class SeasonItem {
    public String air_date;
    public String episode_count;
    public String id;
    public String name;
    public String overview;
    public String cover;
    public String cover_big;
    public String season_number;
    public ImageView itrans ;
}
