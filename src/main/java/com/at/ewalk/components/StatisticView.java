/*
 * Compound widget that inflates a layout holding an icon, a value, a unit and a label, and fills
 * them from four custom XML attributes when built from a layout file. Afterwards the setters write
 * straight into the child views and the getters read the displayed text back, so the child views
 * hold all of its state.
 */
package com.at.ewalk.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.at.ewalk.R;

public class StatisticView extends LinearLayout {

	private ImageView _imageView;
	private TextView _valueTextView;
	private TextView _unitTextView;
	private TextView _labelTextView;

	public StatisticView(Context context, AttributeSet attrs) {

		super(context, attrs);
		// Must run before the attributes are applied, because it creates the child views that the
		// lines below write to.
		init();

		// Get custom attributes
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StatisticView, 0, 0);
		Drawable imageSrc = ta.getDrawable(R.styleable.StatisticView_imageSrc);
		String value = ta.getString(R.styleable.StatisticView_value);
		String unit = ta.getString(R.styleable.StatisticView_unit);
		String label = ta.getString(R.styleable.StatisticView_label);
		ta.recycle();

		// Set custom attributes values
		_imageView.setImageDrawable(imageSrc);
		_valueTextView.setText(value);
		_unitTextView.setText(unit);
		// Text is set directly here, so a missing value attribute leaves the value empty with the
		// unit still shown, unlike setValue(null).
		_labelTextView.setText(label);
	}

	private void init() {
		inflate(getContext(), R.layout.component_statistic_view, this);
		_imageView = (ImageView) findViewById(R.id.imageview);
		_valueTextView = (TextView) findViewById(R.id.value_textview);
		_unitTextView = (TextView) findViewById(R.id.unit_textview);
		_labelTextView = (TextView) findViewById(R.id.label_textview);
	}

	public void setImageDrawable(Drawable drawable) {
		_imageView.setImageDrawable(drawable);
	}

	public void setValue(String value) {
		// A null value shows "-" and hides the unit; any non-null value makes the unit visible
		// again.
		if (value == null) {
			_valueTextView.setText("-");
			_unitTextView.setVisibility(GONE);
		} else {
			_valueTextView.setText(value);
			_unitTextView.setVisibility(VISIBLE);
		}
	}

	public void setUnit(String unit) {
		_unitTextView.setText(unit);
	}

	public void setLabel(String label) {
		_labelTextView.setText(label);
	}

	public String getValue() {
		// Returns the displayed text, so after setValue(null) this gives "-" rather than null.
		return _valueTextView.getText().toString();
	}

	public String getUnit() {
		return _unitTextView.getText().toString();
	}

	public String getLabel() {
		return _labelTextView.getText().toString();
	}
}
