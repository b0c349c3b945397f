// Stand-in for MPAndroidChart 2.x's MarkerView (the view drawn at the highlighted point).
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /**
     * Called with the highlighted entry before the marker is drawn.
     */
    public abstract void refreshContent(Entry e, Highlight highlight);

    /**
     * Offsets added to the highlighted point's position to place the marker's top left corner.
     */
    public abstract int getXOffset(float xpos);

    public abstract int getYOffset(float ypos);
}
