/*
 * A public-field holder for one video entry's number, name, id and icon, plus two ImageView
 * fields.
 */
package com.ixrator.model;

import android.widget.ImageView;

public class YoutubeItem {
	public int num;
	public String name;
	public String stream_id;
	public String icon;
	public String item;
	public ImageView iv,itrans ;
	
}
