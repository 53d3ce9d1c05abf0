/*
 * A public-field holder for one episode's text values plus one ImageView reference.
 */
package com.ixrator.model;

import android.widget.ImageView;

public class EpisodeItem {
	public String id;
	public String title;
	public String container_extension;
	public String plot;
	public String releasedate;
	public String movie_image;
	public String episode_num;

	public ImageView itrans ;
}
