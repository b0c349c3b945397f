/*
 * Lets the user edit a polyline's color and width in an alert dialog and passes both to a listener
 * when OK is pressed. The four ARGB seekbars (0 to 255) and the width seekbar hold the values that
 * getColor and getWidth read. The hex field, the four channel fields, the width field and the
 * color preview are kept in step with those seekbars by text watchers, seekbar listeners and focus
 * listeners built in onCreateDialog. Each handler that writes into a field first detaches that
 * field's own watcher and reattaches it afterwards, so one edit does not bounce back through the
 * other fields.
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

public class PolylineAttributesEditionDialog extends DialogFragment
{
    /**
     * Argument keys under which newInstance stores the initial color and width that onCreateDialog
     * reads back.
     */
    public static String EXTRA_COLOR = "EXTRA_COLOR";
    public static String EXTRA_WIDTH = "EXTRA_WIDTH";

    /**
     * Receives the final color as a packed ARGB int and the width in the range 1..50 when OK is
     * pressed; Cancel calls nothing.
     */
    public interface PolylineAttributesEditionDialogListener
    {
        void onPositiveButtonClicked(int color, int width);
    }

    /**
     * A plain field that is not stored in the arguments, so a dialog recreated by the system has
     * no listener until setListener is called again; when it is null, OK just closes the dialog.
     */
    private PolylineAttributesEditionDialogListener _listener;

    private View _colorPreviewView;

    private EditText _hexadecimalColorEditText;
    private SeekBar _alphaSeekBar;
    private EditText _alphaEditText;
    private SeekBar _redSeekBar;
    private EditText _redEditText;
    private SeekBar _greenSeekBar;
    private EditText _greenEditText;
    private SeekBar _blueSeekBar;
    private EditText _blueEditText;

    /**
     * These watchers are kept in fields so the handlers can remove and re-add them around
     * programmatic setText calls; the ARGB watcher is shared by all four channel fields.
     */
    private TextWatcher _hexadecimalColorEditTextOnTextChangeListener;
    private TextWatcher _arbgEditTextOnTextChangeListener;

    private SeekBar _widthSeekBar;
    private EditText _widthEditText;
    private TextWatcher _widthEditTextOnTextChangeListener;


    /**
     * The initial values go into the fragment arguments, which survive fragment recreation, rather
     * than into a constructor. width should be in 1..50 to match the seekbar range.
     */
    public static PolylineAttributesEditionDialog newInstance(int color, int width)
    {
        PolylineAttributesEditionDialog fragment = new PolylineAttributesEditionDialog();
        Bundle args = new Bundle(2);
        args.putInt(EXTRA_COLOR, color);
        args.putInt(EXTRA_WIDTH, width);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PolylineAttributesEditionDialogListener listener)
    {
        _listener = listener;
    }

    /**
     * Width is stored as seekbar progress minus one, so progress 0..49 gives widths 1..50; for
     * example, progress 4 returns 5.
     */
    public int getWidth()
    {
        return _widthSeekBar.getProgress() + 1;
    }

    /**
     * The color is built from the seekbars rather than the text fields, so a half-typed or invalid
     * field never reaches the result.
     */
    public int getColor()
    {
        return Color.argb(_alphaSeekBar.getProgress(),
                          _redSeekBar.getProgress(),
                          _greenSeekBar.getProgress(),
                          _blueSeekBar.getProgress());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A missing argument reads as 0. For the color this is fully transparent black; for the
        // width, setProgress(-1) is clamped to 0, so getWidth returns 1 although the field first
        // shows 0.
        int color = getArguments().getInt(EXTRA_COLOR);
        int width = getArguments().getInt(EXTRA_WIDTH);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout contentView = new LinearLayout(getActivity());
        this.getActivity().getLayoutInflater().inflate(R.layout.alertdialog_polyline_attributes_edition, contentView);
        builder.setView(contentView);
        builder.setTitle(R.string.main_activity_polyline_attributes_edition_dialog_title);
        // The positive handler reads the seekbar state at click time, and AlertDialog dismisses
        // itself after the handler runs.
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (_listener != null)
                {
                    _listener.onPositiveButtonClicked(getColor(), getWidth());
                }
            }
        });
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

        _widthSeekBar = (SeekBar) contentView.findViewById(R.id.seekbar_width);
        _widthEditText = (EditText) contentView.findViewById(R.id.edittext_width);

        // The ranges must be set before the setProgress calls below, because progress is clamped
        // to the current max (100 by default) and 255 would otherwise be cut down.
        _alphaSeekBar.setMax(255);
        _redSeekBar.setMax(255);
        _greenSeekBar.setMax(255);
        _blueSeekBar.setMax(255);

        // A max of 49 combined with the +1 offset gives widths 1..50.
        _widthSeekBar.setMax(49);

        // Update views
        _colorPreviewView.setBackgroundColor(color);
        // Initial values are written before any listener is attached at the end of this method, so
        // these setText and setProgress calls trigger no syncing.
        _hexadecimalColorEditText.setText("#" + Utils.androidColorToArgb(color));

        _alphaSeekBar.setProgress(Color.alpha(color));
        _redSeekBar.setProgress(Color.red(color));
        _greenSeekBar.setProgress(Color.green(color));
        _blueSeekBar.setProgress(Color.blue(color));

        _alphaEditText.setText("" + Color.alpha(color));
        _redEditText.setText("" + Color.red(color));
        _greenEditText.setText("" + Color.green(color));
        _blueEditText.setText("" + Color.blue(color));

        // For example, width 5 sets progress 4 and field text "5".
        _widthSeekBar.setProgress(width - 1);
        _widthEditText.setText("" + width);

        // ~~~~ Color edition ~~~~
        // Hexadecimal color listener
        _hexadecimalColorEditTextOnTextChangeListener = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and color names.
                    // If parsing fails, every other view is left untouched, so the user can keep
                    // typing through partial input.
                    int color = Color.parseColor(s.toString());
                    // Programmatic setProgress reports fromUser false, so
                    // argbSeekbarChangeListener ignores these calls and does not rewrite the hex
                    // text being typed.
                    _alphaSeekBar.setProgress(Color.alpha(color));
                    _redSeekBar.setProgress(Color.red(color));
                    _greenSeekBar.setProgress(Color.green(color));
                    _blueSeekBar.setProgress(Color.blue(color));
                    _colorPreviewView.setBackgroundColor(color);

                    // Update the matching edittexts
                    _alphaEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
                    _redEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
                    _greenEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);
                    _blueEditText.removeTextChangedListener(_arbgEditTextOnTextChangeListener);

                    // The channel watchers are detached before these writes; otherwise each
                    // setText would fire the ARGB watcher, which rewrites the hex field while the
                    // user is still typing in it.
                    _alphaEditText.setText("" + _alphaSeekBar.getProgress());
                    _redEditText.setText("" + _redSeekBar.getProgress());
                    _greenEditText.setText("" + _greenSeekBar.getProgress());
                    _blueEditText.setText("" + _blueSeekBar.getProgress());

                    _alphaEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
                    _redEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
                    _greenEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
                    _blueEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
                }
                catch(IllegalArgumentException e)
                {
                    // Invalid color
                }
                catch(StringIndexOutOfBoundsException e)
                {
                    // Empty text
                }
            }
        };
        // Fires on both focus gain and focus loss. It rewrites every color field from the
        // seekbars, so a partial or invalid hex entry is replaced by the last valid color.
        View.OnFocusChangeListener hexadecimalColorEditTextFocusChangeListener = new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                updateColorEditTextsFromARGBSeekbars();
            }
        };

        // ARBG listener
        _arbgEditTextOnTextChangeListener = new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                int a, r, g, b;

                try
                {
                    // All four fields are read on any change because one shared watcher serves
                    // them all. An empty field counts as 0, so clearing a field to retype it does
                    // not fail.
                    a = Integer.parseInt(_alphaEditText.getText().toString().isEmpty() ? "0" : _alphaEditText.getText().toString());
                    r = Integer.parseInt(_redEditText.getText().toString().isEmpty() ? "0" : _redEditText.getText().toString());
                    g = Integer.parseInt(_greenEditText.getText().toString().isEmpty() ? "0" : _greenEditText.getText().toString());
                    b = Integer.parseInt(_blueEditText.getText().toString().isEmpty() ? "0" : _blueEditText.getText().toString());

                    // Out-of-range values are clamped: typed 300 becomes 255 on the seekbar, but
                    // the field keeps showing 300 until its focus changes.
                    if (a < 0) a = 0;
                    if (r < 0) r = 0;
                    if (g < 0) g = 0;
                    if (b < 0) b = 0;

                    if (a > 255) a = 255;
                    if (r > 255) r = 255;
                    if (g > 255) g = 255;
                    if (b > 255) b = 255;

                    // Update the matching seekbars
                    _alphaSeekBar.setProgress(a);
                    _redSeekBar.setProgress(r);
                    _greenSeekBar.setProgress(g);
                    _blueSeekBar.setProgress(b);
                }
                catch(NumberFormatException e)
                {
                    // Non-numeric text, or a number too large for an int, leaves the seekbars as
                    // they were; the hex field and preview are then rebuilt from the seekbars.
                    a = _alphaSeekBar.getProgress();
                    r = _redSeekBar.getProgress();
                    g = _greenSeekBar.getProgress();
                    b = _blueSeekBar.getProgress();
                    // Not a number, fall back on the seekbar values
                }

                int color = Color.argb(a, r, g, b);
                _colorPreviewView.setBackgroundColor(color);
                // The hex watcher is detached so that writing the normalized hex text does not
                // parse it again and push it back into the channel fields.
                _hexadecimalColorEditText.removeTextChangedListener(_hexadecimalColorEditTextOnTextChangeListener);
                _hexadecimalColorEditText.setText("#" + Utils.androidColorToArgb(color));
                _hexadecimalColorEditText.addTextChangedListener(_hexadecimalColorEditTextOnTextChangeListener);
            }
        };
        SeekBar.OnSeekBarChangeListener argbSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags sync the fields. Programmatic setProgress calls from the text
                // watchers report fromUser false, which stops an update loop.
                if (fromUser)
                {
                    updateColorEditTextsFromARGBSeekbars();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        };

        // Colors edittexts focus change listeners
        View.OnFocusChangeListener arbgEditTextFocusChangeListener = new View.OnFocusChangeListener()
        {
            // Plays the same role as the hex focus listener: it shows the clamped seekbar value in
            // the channel field, for example 255 in place of a typed 300.
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                updateColorEditTextsFromARGBSeekbars();
            }
        };

        // ~~~~ Width edition  ~~~~
        _widthEditTextOnTextChangeListener = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // Empty text counts as width 1. A typed 0 becomes setProgress(-1), which is
                    // clamped to progress 0, and values above 50 are clamped to progress 49; the
                    // field keeps the typed text until its focus changes.
                    int width = Integer.parseInt(_widthEditText.getText().toString().isEmpty() ? "1" : _widthEditText.getText().toString());
                    _widthSeekBar.setProgress(width - 1);
                }
                catch(NumberFormatException e)
                {
                    // Not an integer
                }
            }
        };
        SeekBar.OnSeekBarChangeListener widthSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // progress + 1 converts the seekbar position back to a width, so progress 49 shows
                // 50.
                if (fromUser)
                {
                    // Update the matching edittexts
                    _widthEditText.removeTextChangedListener(_widthEditTextOnTextChangeListener);
                    _widthEditText.setText("" + (progress + 1));
                    _widthEditText.addTextChangedListener(_widthEditTextOnTextChangeListener);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        };

        // Width edittext focus change listener
        View.OnFocusChangeListener widthEditTextFocusChangeListener = new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // On any focus change the field is rewritten from the seekbar, replacing an
                // out-of-range or non-numeric entry with the width getWidth will return.
                _widthEditText.removeTextChangedListener(_widthEditTextOnTextChangeListener);
                _widthEditText.setText("" + (_widthSeekBar.getProgress() + 1));
                _widthEditText.addTextChangedListener(_widthEditTextOnTextChangeListener);
            }
        };

        // ~~~~ Listeners ~~~~
        // Hexadecimal color edittext
        _hexadecimalColorEditText.addTextChangedListener(_hexadecimalColorEditTextOnTextChangeListener);
        _hexadecimalColorEditText.setOnFocusChangeListener(hexadecimalColorEditTextFocusChangeListener);

        // Color seekbar
        _alphaSeekBar.setOnSeekBarChangeListener(argbSeekbarChangeListener);
        // One listener instance serves all four channel seekbars, since a drag on any of them
        // triggers the same full resync.
        _redSeekBar.setOnSeekBarChangeListener(argbSeekbarChangeListener);
        _greenSeekBar.setOnSeekBarChangeListener(argbSeekbarChangeListener);
        _blueSeekBar.setOnSeekBarChangeListener(argbSeekbarChangeListener);

        // Color edittext
        _alphaEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
        _redEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
        _greenEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);
        _blueEditText.addTextChangedListener(_arbgEditTextOnTextChangeListener);

        // Color edittext focus change
        _alphaEditText.setOnFocusChangeListener(arbgEditTextFocusChangeListener);
        _redEditText.setOnFocusChangeListener(arbgEditTextFocusChangeListener);
        _greenEditText.setOnFocusChangeListener(arbgEditTextFocusChangeListener);
        _blueEditText.setOnFocusChangeListener(arbgEditTextFocusChangeListener);

        // Width edittext
        _widthEditText.setOnFocusChangeListener(widthEditTextFocusChangeListener);
        _widthEditText.addTextChangedListener(_widthEditTextOnTextChangeListener);

        // Width seekbar
        _widthSeekBar.setOnSeekBarChangeListener(widthSeekbarChangeListener);

        // The view fields assigned above are only set once this method has run, and getColor and
        // getWidth depend on them.
        return builder.create();
    }

    /**
     * Pushes the seekbar values out to the four channel fields, the preview and the hex field,
     * detaching each field's watcher so the writes are not parsed back. Called after user drags
     * and on focus changes; this is how clamped or invalid typed text becomes the canonical
     * display.
     */
    private void updateColorEditTextsFromARGBSeekbars()
    {
        int a = _alphaSeekBar.getProgress();
        int r = _redSeekBar.getProgress();
        int g = _greenSeekBar.getProgress();
        int b = _blueSeekBar.getProgress();
        int color = Color.argb(a, r, g, b);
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

        // Update preview view
        _colorPreviewView.setBackgroundColor(color);

        // Update hexadecimal color edittext
        _hexadecimalColorEditText.removeTextChangedListener(_hexadecimalColorEditTextOnTextChangeListener);
        _hexadecimalColorEditText.setText("#" + Utils.androidColorToArgb(color));
        _hexadecimalColorEditText.addTextChangedListener(_hexadecimalColorEditTextOnTextChangeListener);
    }
}
