/*
 * Shows plugin entries in a list, one row per PluginInfos with its title, short description and
 * icon, and reports row taps as the tapped PluginInfos. The constructor makes this adapter the
 * ListView's item click listener, so taps arrive in onItemClick and are passed on to the listener
 * set with setOnClickItemListener. The source mode fixed at construction decides where each row's
 * icon comes from: for available plugins it is a PNG in the app assets named after the plugin's
 * package, and for installed plugins it is the application icon the PackageManager returns.
 */
package com.at.ewalk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.entity.PluginInfos;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PluginListAdapter extends ArrayAdapter<PluginInfos> implements AdapterView.OnItemClickListener {

    public static enum PluginInfosSource {
        AVAILABLE,
        INSTALLLED
    }

    public static interface OnItemClickListener {
        void onItemClick(PluginInfos pluginInfos);
    }

    private PluginInfosSource _pluginInfosSource;
    private OnItemClickListener _listener;

    public PluginListAdapter(Context context, ListView listView, ArrayList<PluginInfos> sources, PluginInfosSource pluginInfosSource) {
        super(context, R.layout.activity_maps_web_map_sources_list_item, sources);
        _pluginInfosSource = pluginInfosSource;
        listView.setOnItemClickListener(this);
    }

    public void setOnClickItemListener(OnItemClickListener listener) {
        _listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            // This cast requires the context given to the constructor to be an Activity; any other
            // context throws a ClassCastException here.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            rowView = inflater.inflate(R.layout.activity_plugins_list_item, parent, false);
        }

        // Get items
        PluginInfos infos = getItem(position);

        // Get views
        ImageView leftImageView = (ImageView)rowView.findViewById(R.id.left_imageview);
        TextView titleTextView = (TextView) rowView.findViewById(R.id.title_textview);
        TextView descriptionTextView = (TextView) rowView.findViewById(R.id.description_textview);

        // Load data into the view
        titleTextView.setText(infos.getTitle());
        descriptionTextView.setText(infos.getShortDescription());
        switch (_pluginInfosSource) {
            case AVAILABLE:
                // The icon path is built from the package name, so a package p is looked up as
                // "plugins_icons/p.png".
                try {
                    // get input stream
                    InputStream ims = getContext().getAssets().open("plugins_icons/" + infos.getPackageName() + ".png");
                    // load image as Bitmap
                    Bitmap bm = BitmapFactory.decodeStream(ims);
                    // set image to leftImageView
                    leftImageView.setImageBitmap(bm);
                    ims.close();
                } catch(IOException ex) {
                    // When the asset is missing, the stack trace is printed and the image view is
                    // left as it was.
                    ex.printStackTrace();
                }
                break;
            case INSTALLLED:
                try {
                    // This throws NameNotFoundException when no installed application has this
                    // package name.
                    Drawable appIcon = getContext().getPackageManager().getApplicationIcon(infos.getPackageName());
                    leftImageView.setImageDrawable(appIcon);
                } catch (PackageManager.NameNotFoundException e) {
                    // In that case the row's image view is left unchanged.
                    e.printStackTrace();
                }
                break;
        }

        return rowView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(_listener != null) {
            // Position i indexes directly into the adapter's items, and the listener receives the
            // entry itself rather than the index.
            _listener.onItemClick(getItem(i));
        }
    }

}
