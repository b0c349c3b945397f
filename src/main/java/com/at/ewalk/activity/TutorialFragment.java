/*
 * Displays one tutorial page: onCreateView reads a title, a message and an image resource id from
 * the arguments set by the pager adapter, then puts them into the inflated layout's two text views
 * and its image view.
 */
package com.at.ewalk.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.ewalk.R;

public class TutorialFragment extends Fragment
{
    public static final String TITLE_RESOURCE_ID_EXTRA       = "TITLE_RESOURCE_ID_EXTRA";
    /**
     * The key string differs from the constant name; the activity and this fragment both go
     * through the constant, so they stay matched.
     */
    public static final String MESSAGE_RESOURCE_ID_EXTRA     = "DESCRIPTION_RESOURCE_ID_EXTRA";
    public static final String IMAGE_RESOURCE_ID_EXTRA       = "IMAGE_RESOURCE_ID_EXTRA";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Arguments must be set before the view is created; a missing image key yields 0 from
        // getInt.
        CharSequence title = getArguments().getCharSequence(TITLE_RESOURCE_ID_EXTRA);
        CharSequence message = getArguments().getCharSequence(MESSAGE_RESOURCE_ID_EXTRA);
        int imageResId = getArguments().getInt(IMAGE_RESOURCE_ID_EXTRA);

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_tutorial_fragment, container, false);

        TextView titleTextView = rootView.findViewById(R.id.title_textview);
        TextView messageTextView = rootView.findViewById(R.id.message_textview);
        ImageView imageView = rootView.findViewById(R.id.imageview);

        titleTextView.setText(title);
        messageTextView.setText(message);
        imageView.setImageResource(imageResId);

        return rootView;
    }
}
