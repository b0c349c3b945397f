/*
 * Shows a dialog for editing a polygon's fill color, stroke color and stroke width. The start
 * values come in through the fragment arguments. Each color has four channel seek bars, matching
 * number fields, a hex text field and a preview view. The stroke width has one seek bar and one
 * number field. The seek bars hold the values the getters read, and each listener copies the
 * edited control into the others, detaching the receiving text watcher around its setText so the
 * update does not echo back. When OK is pressed, the three values are read from the seek bars and
 * passed to the registered listener, if any.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.at.ewalk.R;
import com.at.gmkl.utils.Utils;

/**
 * Must be created through newInstance, because onCreateDialog reads all three start values from
 * the arguments bundle, and getArguments() is null for a fragment built without one.
 */
public class PolygonAttributesEditionDialog extends DialogFragment
{
	/**
	 * Receives the chosen values when OK is tapped. Colors are ints packed by Color.argb, and the
	 * width is the stroke seek bar's progress, from 0 to 50.
	 */
	public interface PolygonAttributesEditionDialogListener
	{
		public void onPositiveButtonClicked(int fillColor, int strokeColor, int strokeWidth);
	}

	/**
	 * Each color has a preview view, a hex field, and per-channel seek bars and number fields; the
	 * fill set comes first and the stroke set starts at _strokeColorPreviewView. All are looked up
	 * in onCreateDialog and are null before it runs.
	 */
	private View _colorPreviewView;
	private EditText _hexadecimalColorEditText;
	private SeekBar _alphaSeekBar;
	private SeekBar _redSeekBar;
	private SeekBar _greenSeekBar;
	private SeekBar _blueSeekBar;
	private EditText _alphaEditText;
	private EditText _redEditText;
	private EditText _greenEditText;
	private EditText _blueEditText;
	private EditText strokeWidthEditText;
	private SeekBar strokeWidthSeekBar;
	/**
	 * Watchers are kept in fields rather than locals because other listeners and the update
	 * helpers must detach and reattach the very same instance around their setText calls.
	 */
	private TextWatcher _arbgEditTextOnTextChangeListener;
	private TextWatcher _arbgStrokeEditTextOnTextChangeListener;
	private TextWatcher _hexadecimalColorEditTextOnTextChangeListener;
	private TextWatcher _hexadecimalStrokeColorEditTextOnTextChangeListener;
	private TextWatcher _strokeWidthEditTextOnTextChangeListener;
	private View _strokeColorPreviewView;
	private EditText _hexadecimalStrokeColorEditText;
	private SeekBar _strokeAlphaSeekBar;
	private SeekBar _strokeRedSeekBar;
	private SeekBar _strokeGreenSeekBar;
	private SeekBar _strokeBlueSeekBar;
	private EditText _strokeAlphaEditText;
	private EditText _strokeRedEditText;

	private EditText _strokeGreenEditText;
	private EditText _strokeBlueEditText;
	/**
	 * Optional; when it is null, the OK button just closes the dialog.
	 */
	private PolygonAttributesEditionDialogListener _listener;

	/**
	 * Bundle keys for the three start values, written by newInstance and read back in
	 * onCreateDialog.
	 */
	public static String EXTRA_FILL_COLOR   = "EXTRA_FILL_COLOR";
	public static String EXTRA_STROKE_COLOR = "EXTRA_STROKE_COLOR";
	public static String EXTRA_STROKE_WIDTH = "EXTRA_STROKE_WIDTH";

	public static PolygonAttributesEditionDialog newInstance(int fillColor, int strokeColor, int strokeWidth)
	{
		PolygonAttributesEditionDialog fragment = new PolygonAttributesEditionDialog();
		// Capacity 3 matches the three ints stored. Fragment arguments survive recreation, so the
		// start values come back after, for example, a rotation.
		Bundle bundle = new Bundle(3);
		bundle.putInt(EXTRA_FILL_COLOR, fillColor);
		bundle.putInt(EXTRA_STROKE_COLOR, strokeColor);
		bundle.putInt(EXTRA_STROKE_WIDTH, strokeWidth);
		fragment.setArguments(bundle);
		return fragment;
	}

	public void setListener(PolygonAttributesEditionDialogListener listener)
	{
		_listener = listener;
	}

	/**
	 * Reads the seek bars, not the text fields, so a half-typed or out-of-range number never
	 * reaches the result; each bar is capped at 255, giving a valid channel. Example: bars 255, 0,
	 * 128, 0 give 0xFF008000. Calling this before onCreateDialog dereferences null fields.
	 */
	public int getFillColor()
	{
		return Color.argb(_alphaSeekBar.getProgress(), _redSeekBar.getProgress(),
				_greenSeekBar.getProgress(), _blueSeekBar.getProgress());
	}

	/**
	 * Same packing as getFillColor, but from the four stroke bars.
	 */
	public int getStrokeColor()
	{
		return Color.argb(_strokeAlphaSeekBar.getProgress(), _strokeRedSeekBar.getProgress(),
				_strokeGreenSeekBar.getProgress(), _strokeBlueSeekBar.getProgress());
	}

	/**
	 * Always in 0..50, the seek bar's max, even if the number field shows a larger typed value.
	 */
	public int getStrokeWidth()
	{
		return strokeWidthSeekBar.getProgress();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// getInt returns 0 for a missing key, but the bundle itself must exist.
		final int fillColor = getArguments().getInt(EXTRA_FILL_COLOR);
		final int strokeColor = getArguments().getInt(EXTRA_STROKE_COLOR);
		final int strokeWidth = getArguments().getInt(EXTRA_STROKE_WIDTH);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// inflate with a root attaches the layout inside this LinearLayout, so the views below are
		// found through contentView.
		LinearLayout contentView = new LinearLayout(getActivity());
		getActivity().getLayoutInflater().inflate(R.layout.alertdialog_polygon_attributes_edition, contentView);
		builder.setView(contentView);
		builder.setTitle(R.string.main_activity_polygon_attributes_edition_dialog_title);
		// The getters run at click time, so the result reflects the bar positions when OK is
		// pressed.
		builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (_listener != null)
					_listener.onPositiveButtonClicked(getFillColor(), getStrokeColor(), getStrokeWidth());
			}
		});
		// A null click listener still lets Cancel dismiss the dialog, and _listener is not called.
		builder.setNegativeButton(R.string.common_cancel, null);

		_colorPreviewView = contentView.findViewById(R.id.view_color_preview);
		_hexadecimalColorEditText = (EditText) contentView.findViewById(R.id.edittext_hexadecimal_color);
		_alphaSeekBar = (SeekBar) contentView.findViewById(R.id.seekbar_alpha);
		_alphaEditText = (EditText) contentView.findViewById(R.id.edittext_alpha);
		_redSeekBar = (SeekBar) contentView.findViewById(R.id.seekbar_red);
		_redEditText = (EditText) contentView.findViewById(R.id.edittext_red);
		_greenSeekBar = (SeekBar) contentView.findViewById(R.id.seekbar_green);
		_greenEditText = (EditText) contentView.findViewById(R.id.edittext_green);
		_blueSeekBar = (SeekBar) contentView.findViewById(R.id.seekbar_blue);
		_blueEditText = (EditText) contentView.findViewById(R.id.edittext_blue);
		strokeWidthSeekBar = (SeekBar) contentView.findViewById(R.id.seekbar_stroke_width);
		strokeWidthEditText = (EditText) contentView.findViewById(R.id.edittext_stroke_width);

		_strokeColorPreviewView = contentView.findViewById(R.id.view_stroke_color_preview);
		_hexadecimalStrokeColorEditText = (EditText) contentView.findViewById(R.id.edittext_hexadecimal_stroke_color);
		_strokeAlphaSeekBar = (SeekBar) contentView.findViewById(R.id.seekbar_stroke_alpha);
		_strokeAlphaEditText = (EditText) contentView.findViewById(R.id.edittext_stroke_alpha);
		_strokeRedSeekBar = (SeekBar) contentView.findViewById(R.id.seekbar_stroke_red);
		_strokeRedEditText = (EditText) contentView.findViewById(R.id.edittext_stroke_red);
		_strokeGreenSeekBar = (SeekBar) contentView.findViewById(R.id.seekbar_stroke_green);
		_strokeGreenEditText = (EditText) contentView.findViewById(R.id.edittext_stroke_green);
		_strokeBlueSeekBar = (SeekBar) contentView.findViewById(R.id.seekbar_stroke_blue);
		_strokeBlueEditText = (EditText) contentView.findViewById(R.id.edittext_stroke_blue);

		// Channel bars span 0 to 255, one byte each. setMax must run before setProgress below,
		// otherwise start values above the default max of 100 would be cut to 100.
		_alphaSeekBar.setMax(255);
		_redSeekBar.setMax(255);
		_greenSeekBar.setMax(255);
		_blueSeekBar.setMax(255);
		_strokeAlphaSeekBar.setMax(255);
		_strokeRedSeekBar.setMax(255);
		_strokeGreenSeekBar.setMax(255);
		_strokeBlueSeekBar.setMax(255);
		// Stroke width is limited to 0..50; setProgress here and in the width watcher clamps
		// larger values to 50.
		strokeWidthSeekBar.setMax(50);

		// Start values are written before any listener is attached at the end of this method, so
		// these setText and setProgress calls trigger no cross-updates.
		_colorPreviewView.setBackgroundColor(fillColor);
		_hexadecimalColorEditText.setText("#" + Utils.androidColorToArgb(fillColor));
		_alphaSeekBar.setProgress(Color.alpha(fillColor));
		_redSeekBar.setProgress(Color.red(fillColor));
		_greenSeekBar.setProgress(Color.green(fillColor));
		_blueSeekBar.setProgress(Color.blue(fillColor));
		_alphaEditText.setText("" + Color.alpha(fillColor));
		_redEditText.setText("" + Color.red(fillColor));
		_greenEditText.setText("" + Color.green(fillColor));
		_blueEditText.setText("" + Color.blue(fillColor));

		// Stroke controls are filled the same way as the fill controls above.
		_strokeColorPreviewView.setBackgroundColor(strokeColor);
		_hexadecimalStrokeColorEditText.setText("#" + Utils.androidColorToArgb(strokeColor));
		_strokeAlphaSeekBar.setProgress(Color.alpha(strokeColor));
		_strokeRedSeekBar.setProgress(Color.red(strokeColor));
		_strokeGreenSeekBar.setProgress(Color.green(strokeColor));
		_strokeBlueSeekBar.setProgress(Color.blue(strokeColor));
		_strokeAlphaEditText.setText("" + Color.alpha(strokeColor));
		_strokeRedEditText.setText("" + Color.red(strokeColor));
		_strokeGreenEditText.setText("" + Color.green(strokeColor));
		_strokeBlueEditText.setText("" + Color.blue(strokeColor));

		strokeWidthSeekBar.setProgress(strokeWidth);
		strokeWidthEditText.setText("" + strokeWidth);

		// Hex field to channels: parses the text and, on success, moves the four bars, repaints
		// the preview and rewrites the number fields. Color.parseColor accepts forms such as
		// #RRGGBB, where alpha becomes 255, or #AARRGGBB.
		_hexadecimalColorEditTextOnTextChangeListener = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable textField)
			{
				// Partial input such as "#12" while typing, or an emptied field, throws. The catch
				// then leaves every other fill control as it was until the text parses.
				try
				{
					int color = Color.parseColor(textField.toString());
					// setProgress from code reports fromUser false, so the seek bar listener does
					// not fire back into the number fields here.
					_alphaSeekBar.setProgress(Color.alpha(color));
					_redSeekBar.setProgress(Color.red(color));
					_greenSeekBar.setProgress(Color.green(color));
					_blueSeekBar.setProgress(Color.blue(color));

					_colorPreviewView.setBackgroundColor(color);
					// The number watcher is detached while the fields are rewritten. Otherwise
					// each setText would run it, and it would rewrite the hex field the user is
					// typing in from a mix of new and old channel values.
					_alphaEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
					_redEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
					_greenEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
					_blueEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
					_alphaEditText.setText("" + _alphaSeekBar.getProgress());
					_redEditText.setText("" + _redSeekBar.getProgress());
					_greenEditText.setText("" + _greenSeekBar.getProgress());
					_blueEditText.setText("" + _blueSeekBar.getProgress());
					_alphaEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
					_redEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
					_greenEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
					_blueEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
				}
				catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {} // Nothing to do, the entered color does not form a valid one
			}
		};

		// When the hex field gains or loses focus, rewrites the number fields and hex text from
		// the bars, so hex text that never parsed is replaced by the color currently held.
		View.OnFocusChangeListener hexadecimalColorEditTextFocusChangeListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				updateColorEditTextsFromARGBSeekbars();
			}
		};


		// Number fields to bars: reads all four fields rather than just the edited one, so one
		// watcher instance can serve all four fields.
		_arbgEditTextOnTextChangeListener = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s)
			{


				int a, r, g, b;
				try
				{
					// An emptied field counts as 0, so clearing the red field while typing sets
					// the red bar to 0 at once.
					a = Integer.parseInt(_alphaEditText.getText().toString().isEmpty() ? "0" : _alphaEditText.getText().toString());
					r = Integer.parseInt(_redEditText.getText().toString().isEmpty() ? "0" : _redEditText.getText().toString());
					g = Integer.parseInt(_greenEditText.getText().toString().isEmpty() ? "0" : _greenEditText.getText().toString());
					b = Integer.parseInt(_blueEditText.getText().toString().isEmpty() ? "0" : _blueEditText.getText().toString());
					// Clamps to the byte range: typing 300 sets the bar to 255 and -5 sets it to
					// 0. The field keeps the typed text until focus changes.
					if (a < 0) a = 0;
					if (r < 0) r = 0;
					if (g < 0) g = 0;
					if (b < 0) b = 0;
					if (a > 255) a = 255;
					if (r > 255) r = 255;
					if (g > 255) g = 255;
					if (b > 255) b = 255;
					_alphaSeekBar.setProgress(a);
					_redSeekBar.setProgress(r);
					_greenSeekBar.setProgress(g);
					_blueSeekBar.setProgress(b);
				}
				catch (NumberFormatException e)
				{
					// Text that is not an int, such as a number beyond the int range, falls back
					// to the current bar values, so the preview and hex still show a valid color.
					a = _alphaSeekBar.getProgress();
					r = _redSeekBar.getProgress();
					g = _greenSeekBar.getProgress();
					b = _blueSeekBar.getProgress();
				}

				int color = Color.argb(a, r, g, b);
				_colorPreviewView.setBackgroundColor(color);

				// The hex watcher is detached so this rewrite is not parsed back into the bars and
				// number fields while the user is typing in one of them.
				_hexadecimalColorEditText.removeTextChangedListener(_hexadecimalColorEditTextOnTextChangeListener);
				_hexadecimalColorEditText.setText("#" + Utils.androidColorToArgb(color));
				_hexadecimalColorEditText.addTextChangedListener(_hexadecimalColorEditTextOnTextChangeListener);
			}
		};

		// Only user drags update the text. Bars moved by code in the watchers report fromUser
		// false, which stops an update loop.
		SeekBar.OnSeekBarChangeListener argbSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser) updateColorEditTextsFromARGBSeekbars();
			}
		};

		// On focus gain or loss, rewrites all four fields from the bars, turning leftover text
		// such as an empty field or 300 into 0 or 255.
		View.OnFocusChangeListener arbgEditTextFocusChangeListener = new View.OnFocusChangeListener()
		{
			@Override
			public void	onFocusChange(View v, boolean hasFocus)
			{
				updateColorEditTextsFromARGBSeekbars();
			}
		};

		// Stroke counterpart of the fill hex watcher, acting on the stroke bars, number fields and
		// preview.
		_hexadecimalStrokeColorEditTextOnTextChangeListener = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable textField)
			{
				try
				{
					// Parsing comes first, so a bad entry throws before any stroke bar moves.
					int color = Color.parseColor(textField.toString());
					_strokeAlphaSeekBar.setProgress(Color.alpha(color));
					_strokeRedSeekBar.setProgress(Color.red(color));
					_strokeGreenSeekBar.setProgress(Color.green(color));
					_strokeBlueSeekBar.setProgress(Color.blue(color));

					_strokeColorPreviewView.setBackgroundColor(color);
					// The stroke number watcher is detached during the rewrite, for the same
					// reason as in the fill hex watcher.
					_strokeAlphaEditText.removeTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
					_strokeRedEditText.removeTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
					_strokeGreenEditText.removeTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
					_strokeBlueEditText.removeTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
					_strokeAlphaEditText.setText("" + _strokeAlphaSeekBar.getProgress());
					_strokeRedEditText.setText("" + _strokeRedSeekBar.getProgress());
					_strokeGreenEditText.setText("" + _strokeGreenSeekBar.getProgress());
					_strokeBlueEditText.setText("" + _strokeBlueSeekBar.getProgress());
					_strokeAlphaEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
					_strokeRedEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
					_strokeGreenEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
					_strokeBlueEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
				}
				catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {} // Nothing to do, the entered color does not form a valid one
			}
		};

		View.OnFocusChangeListener hexadecimalStrokeColorEditTextFocusChangeListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				updateStrokeColorEditTextsFromARGBSeekbars();
			}
		};


		// Stroke counterpart of the fill number watcher: an empty field counts as 0, values clamp
		// to 0..255, and unparseable text keeps the current bars.
		_arbgStrokeEditTextOnTextChangeListener = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s)
			{


				int a, r, g, b;
				try
				{
					a = Integer.parseInt(_strokeAlphaEditText.getText().toString().isEmpty() ? "0" : _strokeAlphaEditText.getText().toString());
					r = Integer.parseInt(_strokeRedEditText.getText().toString().isEmpty() ? "0" : _strokeRedEditText.getText().toString());
					g = Integer.parseInt(_strokeGreenEditText.getText().toString().isEmpty() ? "0" : _strokeGreenEditText.getText().toString());
					b = Integer.parseInt(_strokeBlueEditText.getText().toString().isEmpty() ? "0" : _strokeBlueEditText.getText().toString());
					if (a < 0) a = 0;
					if (r < 0) r = 0;
					if (g < 0) g = 0;
					if (b < 0) b = 0;
					if (a > 255) a = 255;
					if (r > 255) r = 255;
					if (g > 255) g = 255;
					if (b > 255) b = 255;
					_strokeAlphaSeekBar.setProgress(a);
					_strokeRedSeekBar.setProgress(r);
					_strokeGreenSeekBar.setProgress(g);
					_strokeBlueSeekBar.setProgress(b);
				}
				catch (NumberFormatException e)
				{
					// Falling back to the bars keeps the stroke preview and hex on the last valid
					// color.
					a = _strokeAlphaSeekBar.getProgress();
					r = _strokeRedSeekBar.getProgress();
					g = _strokeGreenSeekBar.getProgress();
					b = _strokeBlueSeekBar.getProgress();
				}

				int color = Color.argb(a, r, g, b);
				_strokeColorPreviewView.setBackgroundColor(color);

				_hexadecimalStrokeColorEditText.removeTextChangedListener(_hexadecimalStrokeColorEditTextOnTextChangeListener);
				_hexadecimalStrokeColorEditText.setText("#" + Utils.androidColorToArgb(color));
				_hexadecimalStrokeColorEditText.addTextChangedListener(_hexadecimalStrokeColorEditTextOnTextChangeListener);
			}
		};

		// Like the fill bar listener, this reacts only to user drags.
		SeekBar.OnSeekBarChangeListener argbStrokeSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser) updateStrokeColorEditTextsFromARGBSeekbars();
			}
		};

		View.OnFocusChangeListener arbgStrokeEditTextFocusChangeListener = new View.OnFocusChangeListener()
		{
			@Override
			public void	onFocusChange(View v, boolean hasFocus)
			{
				updateStrokeColorEditTextsFromARGBSeekbars();
			}
		};

		// Width field to bar: an empty field counts as 0, and setProgress clamps to 0..50, so
		// typing 80 moves the bar to 50 while the field still reads 80. Unparseable text is
		// ignored and the bar keeps its value.
		_strokeWidthEditTextOnTextChangeListener = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable textField)
			{
				try
				{
					int width = Integer.parseInt(strokeWidthEditText.getText().toString().isEmpty() ? "0" : strokeWidthEditText.getText().toString());
					strokeWidthSeekBar.setProgress(width);
				}
				catch (NumberFormatException e) {}
			}
		};

		// Writes a dragged width into the field with its watcher detached, so the text change is
		// not parsed back into the bar.
		SeekBar.OnSeekBarChangeListener strokeWidthSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					strokeWidthEditText.removeTextChangedListener(_strokeWidthEditTextOnTextChangeListener);
					strokeWidthEditText.setText("" + progress);
					strokeWidthEditText.addTextChangedListener(_strokeWidthEditTextOnTextChangeListener);
				}
			}
		};

		// On focus gain or loss, replaces the field text with the bar value; for example, 80
		// becomes 50 and an emptied field becomes 0.
		View.OnFocusChangeListener strokeWidthEditTextFocusChangeListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				strokeWidthEditText.removeTextChangedListener(_strokeWidthEditTextOnTextChangeListener);
				strokeWidthEditText.setText("" + strokeWidthSeekBar.getProgress());
				strokeWidthEditText.addTextChangedListener(_strokeWidthEditTextOnTextChangeListener);
			}
		};


		// Listeners are attached last, after all fields hold their start values and every watcher
		// field is assigned. The hex watchers refer to the number watcher fields, which are no
		// longer null by then.
		_hexadecimalColorEditText.addTextChangedListener(_hexadecimalColorEditTextOnTextChangeListener);
		_hexadecimalColorEditText.setOnFocusChangeListener(hexadecimalColorEditTextFocusChangeListener);

		_alphaSeekBar.setOnSeekBarChangeListener(argbSeekbarChangeListener);
		_redSeekBar.setOnSeekBarChangeListener(argbSeekbarChangeListener);
		_greenSeekBar.setOnSeekBarChangeListener(argbSeekbarChangeListener);
		_blueSeekBar.setOnSeekBarChangeListener(argbSeekbarChangeListener);

		// One watcher is shared by the four fill number fields; the update helpers remove it from
		// each field through this same reference.
		_alphaEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
		_redEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
		_greenEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
		_blueEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);

		_alphaEditText.setOnFocusChangeListener(arbgEditTextFocusChangeListener);
		_redEditText.setOnFocusChangeListener(arbgEditTextFocusChangeListener);
		_greenEditText.setOnFocusChangeListener(arbgEditTextFocusChangeListener);
		_blueEditText.setOnFocusChangeListener(arbgEditTextFocusChangeListener);

		_hexadecimalStrokeColorEditText.addTextChangedListener(_hexadecimalStrokeColorEditTextOnTextChangeListener);
		_hexadecimalStrokeColorEditText.setOnFocusChangeListener(hexadecimalStrokeColorEditTextFocusChangeListener);

		_strokeAlphaSeekBar.setOnSeekBarChangeListener(argbStrokeSeekbarChangeListener);
		_strokeRedSeekBar.setOnSeekBarChangeListener(argbStrokeSeekbarChangeListener);
		_strokeGreenSeekBar.setOnSeekBarChangeListener(argbStrokeSeekbarChangeListener);
		_strokeBlueSeekBar.setOnSeekBarChangeListener(argbStrokeSeekbarChangeListener);

		_strokeAlphaEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
		_strokeRedEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
		_strokeGreenEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
		_strokeBlueEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);

		_strokeAlphaEditText.setOnFocusChangeListener(arbgStrokeEditTextFocusChangeListener);
		_strokeRedEditText.setOnFocusChangeListener(arbgStrokeEditTextFocusChangeListener);
		_strokeGreenEditText.setOnFocusChangeListener(arbgStrokeEditTextFocusChangeListener);
		_strokeBlueEditText.setOnFocusChangeListener(arbgStrokeEditTextFocusChangeListener);


		// The width field and bar are wired together last; the width setText near the top ran
		// before this and triggered nothing.
		strokeWidthEditText.setOnFocusChangeListener(strokeWidthEditTextFocusChangeListener);
		strokeWidthEditText.addTextChangedListener(_strokeWidthEditTextOnTextChangeListener);
		strokeWidthSeekBar.setOnSeekBarChangeListener(strokeWidthSeekBarChangeListener);

		return builder.create();
	}

	/**
	 * Copies the fill bars into the four number fields, the preview and the hex field, writing
	 * each text with its watcher detached. It is called from seek bar drags and focus changes and
	 * makes the bars the single source every fill control shows. For example, bars 128, 255, 0, 0
	 * give fields 128, 255, 0, 0 and a half-transparent red preview.
	 */
	private void updateColorEditTextsFromARGBSeekbars()
	{
		int a = _alphaSeekBar.getProgress();
		int r = _redSeekBar.getProgress();
		int g = _greenSeekBar.getProgress();
		int b = _blueSeekBar.getProgress();
		int color = Color.argb(a, r, g, b);

		// Without detaching, the first setText would run the number watcher while the other three
		// fields still held old text. That would push the old values back onto the bars and undo
		// the drag.
		_alphaEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
		_redEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
		_greenEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
		_blueEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
		_alphaEditText.setText("" + a);
		_redEditText.setText("" + r);
		_greenEditText.setText("" + g);
		_blueEditText.setText("" + b);
		_alphaEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
		_redEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
		_greenEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
		_blueEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);

		_colorPreviewView.setBackgroundColor(color);
		// The hex text is rewritten last, from the packed color, with its watcher detached so it
		// is not parsed back into the bars.
		_hexadecimalColorEditText.removeTextChangedListener(_hexadecimalColorEditTextOnTextChangeListener);
		_hexadecimalColorEditText.setText("#" + Utils.androidColorToArgb(color));
		_hexadecimalColorEditText.addTextChangedListener(_hexadecimalColorEditTextOnTextChangeListener);
	}

	/**
	 * Stroke counterpart of updateColorEditTextsFromARGBSeekbars, driving the stroke number
	 * fields, preview and hex field from the stroke bars.
	 */
	private void updateStrokeColorEditTextsFromARGBSeekbars()
	{
		int a = _strokeAlphaSeekBar.getProgress();
		int r = _strokeRedSeekBar.getProgress();
		int g = _strokeGreenSeekBar.getProgress();
		int b = _strokeBlueSeekBar.getProgress();
		int color = Color.argb(a, r, g, b);

		// Detaching matters here too: a live watcher would read still-old text from the other
		// fields and move the stroke bars back.
		_strokeAlphaEditText.removeTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
		_strokeRedEditText.removeTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
		_strokeGreenEditText.removeTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
		_strokeBlueEditText.removeTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
		_strokeAlphaEditText.setText("" + a);
		_strokeRedEditText.setText("" + r);
		_strokeGreenEditText.setText("" + g);
		_strokeBlueEditText.setText("" + b);
		_strokeAlphaEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
		_strokeRedEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
		_strokeGreenEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);
		_strokeBlueEditText.addTextChangedListener(_arbgStrokeEditTextOnTextChangeListener);

		// The preview and hex text follow the fields, both derived from the same packed color.
		_strokeColorPreviewView.setBackgroundColor(color);
		_hexadecimalStrokeColorEditText.removeTextChangedListener(_hexadecimalStrokeColorEditTextOnTextChangeListener);
		_hexadecimalStrokeColorEditText.setText("#" + Utils.androidColorToArgb(color));
		_hexadecimalStrokeColorEditText.addTextChangedListener(_hexadecimalStrokeColorEditTextOnTextChangeListener);
	}
}
