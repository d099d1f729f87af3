/*
 * Subclasses ViewPager with only the two-argument constructor that layout inflation uses, and adds
 * no behaviour of its own.
 */
package com.talrera.freeplayer.videoplayer.Utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager of the Video and Folder tabs.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
