/*
 * Renders a marker's title and snippet as HTML inside one layout that is inflated once at
 * construction and reused for every marker. The map calls getInfoWindow first; because that
 * returns null, the map keeps its default frame and asks getInfoContents for the body.
 * getInfoContents hides whichever text view has no text, and it returns null when both texts are
 * empty.
 */
package com.at.gmkl.ui;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.at.gmkl.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Allows to show html in an infoWindow.
 */
public class HtmlInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /** The info window. */
    private View _infoWindow;

    /** The title text view. */
    private TextView _titleTextView;

    /** The snippet text view. */
    private TextView _snippetTextView;

    /**
     * Initializes a new instance of the {@link HtmlInfoWindowAdapter} class.
     * Inflate views.
     *
     * @param inflater
     *            the inflater
     */
    public HtmlInfoWindowAdapter(LayoutInflater inflater) {
        // Inflated once with no parent; the same view and its two text views are refilled for each
        // marker rather than rebuilt.
        _infoWindow = inflater.inflate(R.layout.gmk_info_window, null);
        _titleTextView = (TextView) _infoWindow.findViewById(R.id.title);
        _snippetTextView = (TextView) _infoWindow.findViewById(R.id.snippet);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null keeps the map's default window frame, so only the contents below are customised.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View v;
        // Custom content is used only when at least one of title or snippet has text; e.g. title
        // "<b>A</b>" with a null snippet shows a bold A and hides the snippet line.
        if((marker.getTitle() != null && !marker.getTitle().isEmpty()) || (marker.getSnippet() != null && !marker.getSnippet().isEmpty())) {
            if (marker.getTitle() == null || marker.getTitle().isEmpty()) {
                _titleTextView.setVisibility(View.GONE);
            }
            else {
                _titleTextView.setVisibility(View.VISIBLE);
                _titleTextView.setText(Html.fromHtml(marker.getTitle()));
            }

            if (marker.getSnippet() == null || marker.getSnippet().isEmpty()) {
                _snippetTextView.setVisibility(View.GONE);
            }
            else {
                _snippetTextView.setVisibility(View.VISIBLE);
                _snippetTextView.setText(Html.fromHtml(marker.getSnippet()));
            }
            v = _infoWindow;
        }
        else {
            // With both texts empty, null lets the map fall back to its default contents.
            v = null;
        }
        return v;
    }

}
