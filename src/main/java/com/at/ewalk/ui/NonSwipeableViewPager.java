/*
 * A ViewPager whose swiping by the user can be turned on and off with setPagingEnabled. While it
 * is off, both touch handlers return false without calling ViewPager, so touches are neither
 * intercepted nor used for paging.
 */
package com.at.ewalk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeableViewPager extends ViewPager
{
  /**
   * Starts as true, so the pager swipes normally until setPagingEnabled(false) is called.
   */
  private boolean _canSwipe = true;

  public NonSwipeableViewPager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent ev)
  {
    return this._canSwipe && super.onTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
    return this._canSwipe && super.onInterceptTouchEvent(ev);
  }

  public void setPagingEnabled(boolean canSwipe)
  {
    _canSwipe = canSwipe;
  }
}
