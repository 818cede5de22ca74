package com.mitarel.randomringtonesmanager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager with swiping disabled (ie. swipe gestures will not move the
 * ViewPager either forward or back)
 * 
 */
public class SwipingDisabledViewPager extends ViewPager {
	/**
	 * This defaults to false, so a new pager does not swipe until setSwipingEnabled(true) is
	 * called.
	 */
	private boolean swipingEnabled;

	public SwipingDisabledViewPager(Context context) {
		super(context);
	}
	
	public SwipingDisabledViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setSwipingEnabled(boolean swipingEnabled){
		this.swipingEnabled = swipingEnabled;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	    //if the swipingEnabled flag is set to false, swipe events will not be intercepted, thus no movement
	    //will occur
		if(swipingEnabled){
			return super.onInterceptTouchEvent(event);
		} else {
			// Returning false leaves the touch with the child views; onTouchEvent below drops
			// what no child takes.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no child consumed would otherwise still drag the pages.
		return swipingEnabled && super.onTouchEvent(event);
	}

}
