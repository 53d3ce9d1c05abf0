/*
 * A public-field holder for one stream entry with no behavior. Apart from the int num and the
 * ImageView fields iv and itrans, every value is a String.
 */
package com.ixrator.model;

import android.widget.ImageView;

public class DemandItem {
	public int num;
	public String name;
	public String stream_type;
	public String stream_id;
	public String stream_icon;
	public String added;
	public String category_id;
	public String container_extension;
	public String custom_sid;
	public String direct_source;
	public String item;
	public ImageView iv,itrans ;
	public String rating;
	public String rating_5based;
	
}
