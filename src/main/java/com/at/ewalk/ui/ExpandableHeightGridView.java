package com.at.ewalk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that, once expanded, takes the full height of its content instead of scrolling, so it
 * can sit inside a scrolling parent.
 */
public class ExpandableHeightGridView extends GridView
{
  private boolean _expanded = false;

  public ExpandableHeightGridView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setExpanded(boolean expanded)
  {
    _expanded = expanded;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (_expanded)
    {
      // The largest size a MeasureSpec holds lets the grid measure every row.
      super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
      getLayoutParams().height = getMeasuredHeight();
    }
    else
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
