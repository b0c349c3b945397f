/*
 * Builds a dialog where the user edits a marker's title and description and may pick a replacement
 * icon from a fixed grid of images bundled in the app assets. newInstance stores the starting text
 * in the fragment arguments, and onCreateDialog reads them back, inflates the form and keeps the
 * views in fields. Outside the dialog, line breaks in the description are "<br/>"-style tags;
 * inside the edit field they are real newlines, and the text is converted on the way in and out.
 * On OK the three getters read the current view state and pass it to the listener registered
 * through setListener, while Cancel just closes the dialog.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.at.ewalk.R;
import com.at.ewalk.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class MarkerAttributesEditionDialog extends DialogFragment {

    /**
     * Argument keys that newInstance writes and onCreateDialog reads, so both sides must use the
     * same constant.
     */
    public static String EXTRA_TITLE = "EXTRA_TITLE";
    public static String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";

    /**
     * These view fields stay null until onCreateDialog runs, so getTitle, getDescription and
     * getIconUrl only work after the dialog has been created.
     */
    private EditText _titleEditText;
    private EditText _descriptionEditText;
    private CheckBox _changeIconCheckBox;
    private ExpandableHeightGridView _iconsGridView;
    /**
     * Optional; when it is null, OK closes the dialog without reporting the edited values
     * anywhere.
     */
    private MarkerAttributesEditionDialogListener _listener;

    public static MarkerAttributesEditionDialog newInstance(String title, String description) {
        //Create the dialog instance
        MarkerAttributesEditionDialog fragment = new MarkerAttributesEditionDialog();
        // The capacity of 2 matches the two entries stored below.
        Bundle bundle = new Bundle(2);
        bundle.putString(EXTRA_TITLE, title);
        // Stored with putSerializable but read with getString; because the stored value is a
        // String, getString returns it unchanged.
        bundle.putSerializable(EXTRA_DESCRIPTION, description);
        fragment.setArguments(bundle);

        //Return the dialog
        return fragment;
    }

    public void setListener(MarkerAttributesEditionDialogListener listener) {
        _listener = listener;
    }

    public String getTitle() {
        return _titleEditText.getText().toString();
    }

    public String getDescription() {
        // Newlines typed by the user come back as "<br/>" tags, which reverses the conversion
        // applied when the field is filled.
        return newLineToBr(_descriptionEditText.getText().toString());
    }

    public String getIconUrl() {
        return _changeIconCheckBox.isChecked() ? ((ImageAdapter)_iconsGridView.getAdapter()).getSelectedItem() : null;
    }

    public interface MarkerAttributesEditionDialogListener {
        void onPositiveButtonClicked(String title, String description, String iconUrl);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(EXTRA_TITLE);
        String description = getArguments().getString(EXTRA_DESCRIPTION);

        //Create the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A bare LinearLayout serves as the parent, so the layout can be inflated into it and the
        // result used as the dialog's custom view.
        LinearLayout contentView = new LinearLayout(getActivity());
        getActivity().getLayoutInflater().inflate(R.layout.alertdialog_marker_attributes_edition, contentView);
        builder.setView(contentView);
        builder.setTitle(R.string.main_activity_marker_attributes_edition_dialog_title);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The values are read when OK is clicked, so they reflect the latest text and icon
                // selection.
                if(_listener != null) {
                    _listener.onPositiveButtonClicked(
                        getTitle(),
                        getDescription(),
                        getIconUrl());
                }
            }
        });
        // With a null listener, the negative button only dismisses the dialog.
        builder.setNegativeButton(R.string.common_cancel, null);

        //Get UI elements
        _titleEditText = (EditText)contentView.findViewById(R.id.edittext_title);
        _descriptionEditText = (EditText)contentView.findViewById(R.id.edittext_description);
        _changeIconCheckBox = (CheckBox)contentView.findViewById(R.id.checkbox_change_icon);
        _iconsGridView = (ExpandableHeightGridView)contentView.findViewById(R.id.gridview_icons);

        //Configure icons listview
        _iconsGridView.setEnabled(false);
        // A tap only records the cell's index in the current adapter; nothing is reported until OK
        // is pressed.
        _iconsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //Set selected item index
                ((ImageAdapter)adapterView.getAdapter()).setSelectedItemIndex(i);
            }
        });

        //Set default values
        _titleEditText.setText(title);
        // Stored "<br>" or "<br/>" tags are shown as real line breaks while editing.
        _descriptionEditText.setText(brToNewLine(description));

        //Set icon selection visibility
        _iconsGridView.setExpanded(true);
        // The grid has just been disabled, so this first adapter draws every icon faded.
        _iconsGridView.setAdapter(new ImageAdapter(getActivity()));
        _changeIconCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The grid's enabled state follows the checkbox, and getView reads that state to
                // choose each icon's transparency.
                _iconsGridView.setEnabled(b);
                // Each new adapter starts with no selection (index -1), so unchecking and
                // rechecking the box discards an icon tapped earlier.
                _iconsGridView.setAdapter(new ImageAdapter(getActivity())); //Force grid view rendering refresh (to change transparency): at this point it has already been drawn once and it won't happen twice if we don't make changes
            }
        });

        //Return the alert dialog
        return builder.create();
    }

    private String brToNewLine(String input) {
        // For example, "a<br>b<br/>c" becomes "a\nb\nc"; a null input is returned as null.
        return input == null ? null : input.replace("<br>", "\n").replace("<br/>", "\n");
    }

    private String newLineToBr(String input) {
        // "\n\r" is replaced first so the pair becomes a single tag with no stray "\r" left over;
        // both "a\n\rb" and "a\nb" give "a<br/>b".
        return input == null ? null : input.replace("\n\r", "<br/>").replace("\n", "<br/>");
    }

    //Adapter class to load the marker icons from the assets into the grid view
    private class ImageAdapter extends BaseAdapter {

        /**
         * -1 means no cell has been tapped, and getSelectedItem turns it into null.
         */
        private int _selectedItemIndex = -1;
        private Context _context;
        /**
         * Paths are relative to the assets folder, and their order sets the grid positions, so
         * reordering the array changes which index maps to which icon.
         */
        private String[] _icons = new String[] { //TODO: find a way to list files in "assets" automatically instead of having to write the file names manually
                "marker_icons/set_1/pins/pin_green.png", "marker_icons/set_1/pins/pin_light_blue.png", "marker_icons/set_1/pins/pin_pink.png", "marker_icons/set_1/pins/pin_purple.png", "marker_icons/set_1/pins/pin_red.png", "marker_icons/set_1/pins/pin_white.png", "marker_icons/set_1/pins/pin_yellow.png",
                "marker_icons/set_2/activity/activity_cycling.png", "marker_icons/set_2/activity/activity_fishing.png" , "marker_icons/set_2/activity/activity_golfing.png" , "marker_icons/set_2/activity/activity_hiking.png" , "marker_icons/set_2/activity/activity_horsebackriding.png", "marker_icons/set_2/activity/activity_motorcycling.png", "marker_icons/set_2/activity/activity_picnicing.png", "marker_icons/set_2/activity/activity_playing.png", "marker_icons/set_2/activity/activity_skiing.png",
                "marker_icons/set_2/activity/activity_swimming.png", "marker_icons/set_2/activity/activity_trailing.png", "marker_icons/set_2/currency/currency_dollar.png", "marker_icons/set_2/currency/currency_euro.png", "marker_icons/set_2/currency/currency_yen.png",
                "marker_icons/set_2/places/places_arts.png", "marker_icons/set_2/places/places_camera.png", "marker_icons/set_2/places/places_campfire.png", "marker_icons/set_2/places/places_campground.png", "marker_icons/set_2/places/places_caution.png", "marker_icons/set_2/places/places_church.png", "marker_icons/set_2/places/places_coffee.png", "marker_icons/set_2/places/places_dining.png", "marker_icons/set_2/places/places_falling_rocks.png", "marker_icons/set_2/places/places_firedept.png", "marker_icons/set_2/places/places_gas_stations.png", "marker_icons/set_2/places/places_grocery.png", "marker_icons/set_2/places/places_homegardenbusiness.png", "marker_icons/set_2/places/places_hospitals.png", "marker_icons/set_2/places/places_info.png", "marker_icons/set_2/places/places_info_circle.png", "marker_icons/set_2/places/places_lodging.png", "marker_icons/set_2/places/places_man.png", "marker_icons/set_2/places/places_mechanic.png", "marker_icons/set_2/places/places_mountains.png", "marker_icons/set_2/places/places_parking.png", "marker_icons/set_2/places/places_parks.png", "marker_icons/set_2/places/places_phone.png", "marker_icons/set_2/places/places_police.png", "marker_icons/set_2/places/places_post_office.png", "marker_icons/set_2/places/places_ranger_station.png", "marker_icons/set_2/places/places_schools.png", "marker_icons/set_2/places/places_snack_bar.png", "marker_icons/set_2/places/places_toilets.png", "marker_icons/set_2/places/places_volcano.png", "marker_icons/set_2/places/places_wheel_chair_accessible.png", "marker_icons/set_2/places/places_woman.png",
                "marker_icons/set_2/transport/transport_airports.png", "marker_icons/set_2/transport/transport_bus.png", "marker_icons/set_2/transport/transport_cabs.png", "marker_icons/set_2/transport/transport_ferry.png", "marker_icons/set_2/transport/transport_heliport.png", "marker_icons/set_2/transport/transport_marina.png", "marker_icons/set_2/transport/transport_rail.png", "marker_icons/set_2/transport/transport_sailing.png", "marker_icons/set_2/transport/transport_subway.png", "marker_icons/set_2/transport/transport_tram.png", "marker_icons/set_2/transport/transport_truck.png",
                "marker_icons/set_2/weather/weather_partly_cloudy.png", "marker_icons/set_2/weather/weather_rainy.png", "marker_icons/set_2/weather/weather_snowflake_simple.png", "marker_icons/set_2/weather/weather_sunny.png", "marker_icons/set_2/weather/weather_thunderstorm.png",
                "marker_icons/set_3/ewoks/ewok.png"
        };

        public ImageAdapter(Context context){
            _context = context;
        }

        @Override
        public int getCount() {
            // Produces one grid cell per asset path.
            return _icons.length;
        }

        @Override
        public String getItem(int i) {
            return _icons[i];
        }

        @Override
        public long getItemId(int i) {
            // Every item has id 0; the click handler works from the position, never from this id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ImageView imageView;
            // A recycled view is reused as it is; only a newly created view gets its size, scale
            // type and padding set.
            if(view == null)
            {
                // Cells are 40 dp square with 5 dp padding, converted to pixels for the current
                // screen by Utils.dpToPx.
                int defaultSize = Utils.dpToPx(getActivity(), 40);
                int defaultPadding = Utils.dpToPx(getActivity(), 5);
                imageView = new ImageView(_context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(defaultSize, defaultSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
            }
            else
            {
                imageView = (ImageView)view;
            }

            try {
                // Each call opens and decodes the asset again, because no bitmap is cached between
                // calls.
                InputStream inputStream = _context.getAssets().open(getItem(i));
                Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                imageView.setImageBitmap(bmp);

                // viewGroup is the grid itself, so icons are drawn at 30% opacity while the grid
                // is disabled, which is while the icon checkbox is unchecked.
                if(!viewGroup.isEnabled()) {
                    imageView.setAlpha(0.3f);
                }
            } catch (IOException e) {
                // When the asset cannot be read, the cell is still returned but gets no newly
                // loaded image.
                e.printStackTrace();
            }

            return imageView;
        }

        public void setSelectedItemIndex(int index) {
            _selectedItemIndex = index;
        }

        public String getSelectedItem() {
            // An index of -1 gives null; any other index must be a valid position in _icons.
            return _selectedItemIndex == -1 ? null : "assets://" + getItem(_selectedItemIndex);
        }
    };
}
