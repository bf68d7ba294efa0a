/*
 * Gallery subclass for browsing large pictures; it only passes the XML inflation constructor
 * through to Gallery unchanged.
 */
package com.zenderen.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** 大图浏览用的 Gallery */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
