// Stand-in for MPAndroidChart 2.x's LineChart: draws each data set as a line scaled to the view.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Extends View directly rather than the library's chart base classes, so this stub offers only the
 * members shown here and none of the library's other chart settings or listeners.
 */
public class LineChart extends View {

    private static final int Y_LABEL_COUNT = 5;
    private static final int X_LABEL_COUNT = 5;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _density;
    private final XAxis _xAxis = new XAxis();
    private final YAxis _axisLeft = new YAxis();
    private final YAxis _axisRight = new YAxis();
    private final Legend _legend = new Legend();
    private final ViewPortHandler _viewPortHandler = new ViewPortHandler();
    private LineData _data = null;
    private String _description = "";
    private MarkerView _markerView = null;
    private Highlight[] _highlighted = null;
    private float _xMax;
    private float _yMin;
    private float _yMax;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        _density = context.getResources().getDisplayMetrics().density;
        _paint.setTextSize(10 * _density);
    }

    /**
     * The x range covers every x value and every entry's x index; the y range covers all entries.
     */
    public void setData(LineData data) {
        _data = data;
        _highlighted = null;
        _xMax = Math.max(1, data.getXVals().size() - 1);
        _yMin = Float.MAX_VALUE;
        _yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                _xMax = Math.max(_xMax, e.getXIndex());
                _yMin = Math.min(_yMin, e.getVal());
                _yMax = Math.max(_yMax, e.getVal());
            }
        }
        if (_yMin >= _yMax) {
            _yMin = _yMin == Float.MAX_VALUE ? 0 : _yMin - 1;
            _yMax = _yMin + 2;
        }
        invalidate();
    }

    public XAxis getXAxis() {
        return _xAxis;
    }

    public YAxis getAxisLeft() {
        return _axisLeft;
    }

    public YAxis getAxisRight() {
        return _axisRight;
    }

    public Legend getLegend() {
        return _legend;
    }

    public void setDescription(String description) {
        _description = description;
        invalidate();
    }

    public void setMarkerView(MarkerView markerView) {
        _markerView = markerView;
        invalidate();
    }

    /**
     * This chart does not zoom, so y scaling and double-tap zoom stay off whatever is set.
     */
    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /**
     * The chart is drawn at once, without animation.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /**
     * Null when nothing is highlighted.
     */
    public Highlight[] getHighlighted() {
        return _highlighted;
    }

    /**
     * Highlights the entry at xIndex in the given data set, or clears the highlight when there is
     * no such entry.
     */
    public void highlightValue(int xIndex, int dataSetIndex) {
        highlightValues(getEntry(xIndex, dataSetIndex) == null ? null : new Highlight[] { new Highlight(xIndex, dataSetIndex) });
    }

    public void highlightValues(Highlight[] highlights) {
        _highlighted = highlights;
        invalidate();
    }

    private Entry getEntry(int xIndex, int dataSetIndex) {
        if (_data != null && dataSetIndex >= 0 && dataSetIndex < _data.getDataSets().size()) {
            for (Entry e : _data.getDataSets().get(dataSetIndex).getEntries()) {
                if (e.getXIndex() == xIndex) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * A tap highlights the nearest entry, or clears the highlight when that entry is already
     * highlighted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a completed tap is acted on; unlike the library's chart, no drag, fling or pinch
        // gesture moves or zooms the view in this stub.
        if (_data == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            RectF content = _viewPortHandler.getContentRect();
            float xIndex = (event.getX() - content.left) / content.width() * _xMax;
            Highlight nearest = null;
            for (int i = 0; i < _data.getDataSets().size(); i++) {
                for (Entry e : _data.getDataSets().get(i).getEntries()) {
                    if (nearest == null || Math.abs(e.getXIndex() - xIndex) < Math.abs(nearest.getXIndex() - xIndex)) {
                        nearest = new Highlight(e.getXIndex(), i);
                    }
                }
            }
            if (nearest != null && _highlighted != null && _highlighted.length > 0
                    && _highlighted[0].getXIndex() == nearest.getXIndex()) {
                highlightValues(null);
            }
            else if (nearest != null) {
                highlightValue(nearest.getXIndex(), nearest.getDataSetIndex());
            }
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_data == null) {
            return;
        }
        float pad = 8 * _density;
        float textHeight = _paint.getTextSize();
        float leftWidth = _axisLeft.isDrawLabelsEnabled() ? Math.max(_paint.measureText(_axisLeft.getFormattedLabel(_yMin)),
                _paint.measureText(_axisLeft.getFormattedLabel(_yMax))) + pad : 0;
        float rightWidth = _axisRight.isDrawLabelsEnabled() ? Math.max(_paint.measureText(_axisRight.getFormattedLabel(_yMin)),
                _paint.measureText(_axisRight.getFormattedLabel(_yMax))) + pad : 0;
        boolean xAxisAtBottom = _xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float footerHeight = _legend.isEnabled() || !_description.isEmpty() ? textHeight + pad : 0;
        RectF content = _viewPortHandler.getContentRect();
        content.set(getPaddingLeft() + leftWidth + pad,
                getPaddingTop() + pad + (xAxisAtBottom ? 0 : textHeight + pad),
                getWidth() - getPaddingRight() - rightWidth - pad,
                getHeight() - getPaddingBottom() - pad - footerHeight - (xAxisAtBottom ? textHeight + pad : 0));

        // Axes and their labels
        _paint.setStyle(Paint.Style.FILL);
        _paint.setStrokeWidth(_density);
        _paint.setColor(Color.GRAY);
        // Only the two axis lines are drawn; the library's chart also draws grid lines by default,
        // which this stub never does.
        canvas.drawLine(content.left, content.top, content.left, content.bottom, _paint);
        float xAxisY = xAxisAtBottom ? content.bottom : content.top;
        canvas.drawLine(content.left, xAxisY, content.right, xAxisY, _paint);
        _paint.setColor(Color.DKGRAY);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            // Labels sit at five evenly spaced exact values from the data minimum to the data
            // maximum, with no extra space; the library's axis pads the range and rounds the label
            // steps.
            float value = _yMin + (_yMax - _yMin) * i / (Y_LABEL_COUNT - 1);
            float y = toY(value) + textHeight / 3;
            if (_axisLeft.isDrawLabelsEnabled()) {
                _paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(_axisLeft.getFormattedLabel(value), content.left - pad / 2, y, _paint);
            }
            if (_axisRight.isDrawLabelsEnabled()) {
                _paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(_axisRight.getFormattedLabel(value), content.right + pad / 2, y, _paint);
            }
        }
        List<String> xVals = _data.getXVals();
        int xLabelCount = Math.min(X_LABEL_COUNT, xVals.size());
        _paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xLabelCount; i++) {
            int index = xLabelCount == 1 ? 0 : (xVals.size() - 1) * i / (xLabelCount - 1);
            String label = _xAxis.getValueFormatter() == null ? xVals.get(index)
                    : _xAxis.getValueFormatter().getXValue(xVals.get(index), index, _viewPortHandler);
            float halfWidth = _paint.measureText(label) / 2;
            float x = Math.max(halfWidth, Math.min(getWidth() - halfWidth, toX(index)));
            canvas.drawText(label, x, xAxisAtBottom ? content.bottom + pad + textHeight : content.top - pad, _paint);
        }

        // Data sets, legend and description
        float legendX = content.left;
        for (ILineDataSet set : _data.getDataSets()) {
            Path path = new Path();
            for (Entry e : set.getEntries()) {
                if (path.isEmpty()) {
                    path.moveTo(toX(e.getXIndex()), toY(e.getVal()));
                }
                else {
                    path.lineTo(toX(e.getXIndex()), toY(e.getVal()));
                }
            }
            _paint.setColor(set.getColor());
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(2 * _density);
            canvas.drawPath(path, _paint);
            _paint.setStyle(Paint.Style.FILL);
            _paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : set.getEntries()) {
                if (set.isDrawCirclesEnabled()) {
                    canvas.drawCircle(toX(e.getXIndex()), toY(e.getVal()), 3 * _density, _paint);
                }
                if (_data.isDrawValuesEnabled()) {
                    canvas.drawText(String.format("%.1f", e.getVal()), toX(e.getXIndex()), toY(e.getVal()) - pad / 2, _paint);
                }
            }
            // Each legend entry here is the label text alone, in the set's color, without the
            // colored form that the library's legend draws beside each label.
            if (_legend.isEnabled() && set.getLabel() != null && !set.getLabel().isEmpty()) {
                _paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(set.getLabel(), legendX, getHeight() - getPaddingBottom() - pad, _paint);
                legendX += _paint.measureText(set.getLabel()) + pad;
            }
        }
        if (!_description.isEmpty()) {
            _paint.setColor(Color.DKGRAY);
            _paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(_description, content.right, getHeight() - getPaddingBottom() - pad, _paint);
        }

        // Highlight lines and the marker view at the highlighted point
        if (_highlighted != null) {
            for (Highlight h : _highlighted) {
                Entry e = getEntry(h.getXIndex(), h.getDataSetIndex());
                if (e == null) {
                    continue;
                }
                float x = toX(e.getXIndex());
                float y = toY(e.getVal());
                _paint.setColor(_data.getDataSets().get(h.getDataSetIndex()).getHighLightColor());
                _paint.setStrokeWidth(_density);
                canvas.drawLine(x, content.top, x, content.bottom, _paint);
                canvas.drawLine(content.left, y, content.right, y, _paint);
                if (_markerView != null) {
                    _markerView.refreshContent(e, h);
                    _markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    _markerView.layout(0, 0, _markerView.getMeasuredWidth(), _markerView.getMeasuredHeight());
                    canvas.save();
                    canvas.translate(x + _markerView.getXOffset(x), y + _markerView.getYOffset(y));
                    _markerView.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    private float toX(float xIndex) {
        RectF content = _viewPortHandler.getContentRect();
        return content.left + content.width() * xIndex / _xMax;
    }

    private float toY(float value) {
        RectF content = _viewPortHandler.getContentRect();
        return content.bottom - content.height() * (value - _yMin) / (_yMax - _yMin);
    }
}
