/*
 * Lets the user enter a WMS server address, reads its capabilities in a background task, picks
 * layers in a checkable dialog, previews their legends, and saves a GetMap URL template as a base
 * or overlay map source. The load button starts the capabilities task. Its result arrives in
 * onPostExecute, which opens the layer dialog. The dialog's item clicks keep the choices
 * CRS-compatible, and its positive button fills the form and starts the legend task. The import
 * button then builds the URL and writes through SQLiteHelper. _capabilities, _selectedLayers and
 * the two dialog arrays are the state shared between these steps, and all later steps need a
 * successful load first.
 */
package com.at.ewalk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.WebMapSource;
import com.at.ewalk.ui.CheckableListDialog;
import com.at.ewalk.ui.CheckableListDialogAdapter.CheckableListDialogItem;
import com.at.ewalk.utils.AsyncTaskFragment;
import com.at.ewalk.utils.Size;
import com.at.ewalk.utils.Utils;
import com.at.ewalk.utils.WmsHelper;
import com.at.ewalk.utils.WmsHelper.WMSCapabilities;
import com.at.ewalk.utils.WmsHelper.WMSLayer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class AddWMSMapSourceActivity extends CustomActivity implements CheckableListDialog.CheckableListDialogListener, AsyncTaskFragment.AsyncTaskFragmentListener {
    /**
     * Tags under which each background fragment is looked up; the listener callbacks switch on
     * these same strings to tell the two tasks apart.
     */
    private static final String LOAD_CAPABILITIES_ASYNC_TASK_FRAGMENT = "LOAD_CAPABILITIES_ASYNC_TASK_FRAGMENT";
    private static final String LOAD_LEGENDS_ASYNC_TASK_FRAGMENT = "LOAD_LEGENDS_ASYNC_TASK_FRAGMENT";

    /**
     * Chosen by the caller's "TYPE" extra. It decides which form fields show, which image format
     * is preferred, which help page opens and which table the import writes to.
     */
    private AddMapSourceActivity.Type _type;
    private ProgressBar _progressBar;
    private LinearLayout _resultsContainer, _legendsContainer;
    private EditText _mapNameEditText, _mapDescriptionEditText, _attributionEditText;
    private CheckBox _bulkDownloadAllowedCheckBox, _cachingAllowedCheckBox;
    private EditText _urlEditText;
    private TextView _layersNamesTextView, _legendsTextView;
    /**
     * Stays null until a capabilities load succeeds; the select, import and item-click handlers
     * all index into its layers list.
     */
    private WMSCapabilities _capabilities;
    private ArrayList<WMSLayer> _selectedLayers = new ArrayList<>();
    /**
     * Both arrays run in parallel with _capabilities.layers by index. They are kept from the last
     * positive dialog click so the dialog can be reopened in the same state.
     */
    private boolean[] _layersDialogCheckedItems;
    private boolean[] _layersDialogEnabledItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wms_map_source);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Enum.valueOf throws if the extra is missing or names no Type constant, so callers must
        // always pass one.
        _type = AddMapSourceActivity.Type.valueOf(intent.getStringExtra("TYPE"));

        // Retrieve views
        final Button loadButton = (Button)findViewById(R.id.load_button);
        final Button selectLayersButton = (Button)findViewById(R.id.select_layers_button);
        _urlEditText = (EditText)findViewById(R.id.url_edittext);
        _progressBar = (ProgressBar)findViewById(R.id.progressbar);
        _resultsContainer = (LinearLayout)findViewById(R.id.results_container);
        _layersNamesTextView = (TextView)findViewById(R.id.layers_names_textview);
        _mapNameEditText = (EditText)findViewById(R.id.map_name_edittext);
        _mapDescriptionEditText = (EditText)findViewById(R.id.map_description_edittext);
        _attributionEditText = (EditText)findViewById(R.id.attribution_edittext);
        _bulkDownloadAllowedCheckBox = (CheckBox)findViewById(R.id.bulk_download_allowed_checkbox);
        _cachingAllowedCheckBox = (CheckBox)findViewById(R.id.caching_allowed_checkbox);
        _legendsTextView = (TextView)findViewById(R.id.legends_textview);
        _legendsContainer = (LinearLayout)findViewById(R.id.legends_container);
        final Button importButton = (Button)findViewById(R.id.import_button);
        // Only these three views are checked because the listeners below are attached straight to
        // them.
        if (loadButton == null || selectLayersButton == null || importButton == null)
            throw new RuntimeException("Invalid layout");

        // Overlay sources hide the bulk-download option, but its checked state is still read and
        // stored at import.
        if (_type == AddMapSourceActivity.Type.OVERLAY_MAP_SOURCE)
            _bulkDownloadAllowedCheckBox.setVisibility(View.GONE);

        // Initialize asynchronous task to load capabilities
        final AsyncTaskFragment loadCapabilitiesAsyncTaskFragment = AsyncTaskFragment.getRetainedOrNewFragment(this, LOAD_CAPABILITIES_ASYNC_TASK_FRAGMENT);
        // A capabilities load can still be running when the activity is created again, so the
        // progress state is shown again instead of the results.
        if (loadCapabilitiesAsyncTaskFragment.isRunning()) {
            _progressBar.setVisibility(View.VISIBLE);
            _resultsContainer.setVisibility(View.GONE);
        }

        // Set views listeners
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores further clicks while a load is in flight, so only one request runs at a
                // time.
                if (loadCapabilitiesAsyncTaskFragment.isRunning())
                    return;
                // The address is read here on the UI thread and captured, because the task body
                // runs off that thread.
                final String url = _urlEditText.getText().toString();
                loadCapabilitiesAsyncTaskFragment.setTask(new AsyncTaskFragment.Task() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // Failures are returned as the result rather than thrown, so onPostExecute
                        // can pick a message by exception type.
                        Object capabilities;
                        try {
                            capabilities = new WmsHelper().parse(url);
                        } catch (IOException | ParserConfigurationException | XPathExpressionException |
                                SAXException | NullPointerException | WmsHelper.NoSupportedImageFormatException |
                                WmsHelper.UnsupportedVersionException e) {
                            capabilities = e;
                            e.printStackTrace();
                        }
                        return capabilities;
                    }
                });
                loadCapabilitiesAsyncTaskFragment.execute();
            }
        });

        selectLayersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<CheckableListDialogItem> items = new ArrayList<>();
                // Items are built in the same order as _capabilities.layers, which lets
                // onItemClick and onPositiveButtonClick map a dialog index straight back to a
                // layer.
                for (WMSLayer layer : _capabilities.layers) {
                    items.add(new CheckableListDialogItem(layer.title, layer.description, layer.name));
                }

                // Passing the saved checked and enabled arrays reopens the dialog with the earlier
                // selection and disabled items intact.
                CheckableListDialog dialog = CheckableListDialog.newInstance(getString(R.string.detect_wms_layers_activity_select_layers_dialog_title),
                        items, true, true, _layersDialogCheckedItems, _layersDialogEnabledItems);
                dialog.show(getFragmentManager(), "select_layers");
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base GetMap address gets its query separator first. An address that already
                // holds '?' gets '&' unless it ends with one, and one without '?' gets '?'.
                StringBuilder res = new StringBuilder(_capabilities.getMapUrl);
                if (_capabilities.getMapUrl.contains("?"))
                {
                    if (!_capabilities.getMapUrl.endsWith("&"))
                        res.append("&");
                }
                else
                    res.append("?");
                res.append("version=").append(_capabilities.version);
                res.append("&request=GetMap");
                // The layer names view holds one name per line, so "a\nb" becomes layers=a,b.
                res.append("&layers=").append(_layersNamesTextView.getText().toString().replace("\n", ","));
                res.append("&styles=");
                // Version "1.1.1" takes the srs parameter; any other version string takes crs. The
                // braced values stay as literal placeholders in the stored URL.
                if (_capabilities.version.equals("1.1.1"))
                    res.append("&srs={SRS}");
                else
                    res.append("&crs={CRS}");
                res.append("&bbox={BBOX}");
                res.append("&width={WIDTH}");
                res.append("&height={HEIGHT}");

                // Determine image format according to desired layer type
                String imageFormat;
                // Base maps prefer "image/jpg", then "image/jpeg", and otherwise take the first
                // format the server lists.
                if (_type == AddMapSourceActivity.Type.BASE_MAP_SOURCE) {
                    if (_capabilities.getMapImageFormats.contains("image/jpg"))
                        imageFormat = "image/jpg";
                    else if (_capabilities.getMapImageFormats.contains("image/jpeg"))
                        imageFormat = "image/jpeg";
                    else
                        // The first supported format will be choosen
                        imageFormat = _capabilities.getMapImageFormats.get(0);
                }
                else {
                    // Overlays ask for a transparent image and prefer "image/png" so the layers
                    // underneath show through.
                    res.append("&transparent=true");
                    if (_capabilities.getMapImageFormats.contains("image/png"))
                        imageFormat = "image/png";
                    else
                        // The first supported format will be choosen
                        imageFormat = _capabilities.getMapImageFormats.get(0);
                }
                res.append("&format=").append(imageFormat);

                // Detect common coordinate reference systems between selected layers
                Set<String> allCRS = new HashSet<>();
                // First the union of every selected layer's CRS is limited to the supported ones,
                // then it is cut down to those every layer lists. For example, A {EPSG:3857,
                // EPSG:4326} and B {EPSG:4326}, both supported, leave {EPSG:4326}.
                for (WMSLayer layer : _selectedLayers) {
                    allCRS.addAll(layer.coordinateReferenceSystems);
                }
                allCRS.retainAll(WmsHelper.SUPPORTED_CRS);

                for (WMSLayer layer : _selectedLayers) {
                    allCRS.retainAll(layer.coordinateReferenceSystems);
                }
                // An empty selection also lands here, since its union is empty. The dialog is
                // shown and nothing is saved.
                if (allCRS.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddWMSMapSourceActivity.this);
                    builder.setTitle(R.string.detect_wms_layers_activity_no_compatible_layer_dialog_title);
                    builder.setMessage(R.string.detect_wms_layers_activity_no_compatible_layer_dialog_message);
                    builder.setNegativeButton(R.string.common_ok, null);
                    builder.show();
                    return;
                }

                String title = _mapNameEditText.getText().toString();
                String description = _mapDescriptionEditText.getText().toString();
                String attribution = _attributionEditText.getText().toString();
                // Tile size, zoom range 0 to 21, tile origin and back transparency are fixed
                // values for every WMS source added here.
                Size tileSize = new Size(0.0, 0.0);
                int minZoomLevel = 0;
                int maxZoomLevel = 21;
                // Only overlays start out displayed.
                boolean isDisplayed = _type == AddMapSourceActivity.Type.OVERLAY_MAP_SOURCE;
                boolean isBackTransparencyEnabled = true;
                // Both source types take the next position after the highest editable base map
                // source position.
                int position = SQLiteHelper.getInstance(AddWMSMapSourceActivity.this).getMaxEditableBaseMapSourcePosition() + 1;
                MapSource.TileSetOrigin tileSetOrigin = MapSource.TileSetOrigin.NORTH_WEST;
                // Keep EPSG:3857 CRS if available
                String coordinateReferenceSystem = allCRS.contains("EPSG:3857") ? "EPSG:3857" : allCRS.iterator().next();
                WebMapSource.Protocol protocol = WebMapSource.Protocol.WMS;
                boolean isBulkDownloadAllowed = _bulkDownloadAllowedCheckBox.isChecked();
                boolean isCachingAllowed = _cachingAllowedCheckBox.isChecked();
                String url = res.toString();
                BaseMapSource.Type mapSourceType = BaseMapSource.Type.CUSTOM;
                int zIndex = 0;
                // mapSourceType is passed only for base sources and zIndex only for overlays. The
                // three nulls are the same for both calls.
                switch (_type) {
                    case BASE_MAP_SOURCE:
                        SQLiteHelper.getInstance(AddWMSMapSourceActivity.this).addBaseMapSource(title, description, tileSize, minZoomLevel, maxZoomLevel,
                                isDisplayed, isBackTransparencyEnabled, position, tileSetOrigin, coordinateReferenceSystem, attribution,
                                protocol, isBulkDownloadAllowed, isCachingAllowed, url, null, null, null, mapSourceType);
                        break;
                    case OVERLAY_MAP_SOURCE:
                        SQLiteHelper.getInstance(AddWMSMapSourceActivity.this).addOverlayMapSource(title, description, tileSize, minZoomLevel, maxZoomLevel,
                                isDisplayed, isBackTransparencyEnabled, position, tileSetOrigin, coordinateReferenceSystem, attribution,
                                protocol, isBulkDownloadAllowed, isCachingAllowed, url, null, null, null, zIndex);
                        break;
                }

                // RESULT_MUST_RELOAD_MAPS marks a completed import; the home button returns
                // RESULT_CANCELED instead.
                setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
                finish();
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the form, the parsed capabilities and the selection so recreation needs no new
        // capabilities request; legends are loaded again from the selected layers.
        outState.putBoolean("results_container_visible", _resultsContainer.getVisibility() == View.VISIBLE);
        outState.putString("url", _urlEditText.getText().toString());
        outState.putString("selected_layers_names", _layersNamesTextView.getText().toString());
        outState.putString("map_name", _mapNameEditText.getText().toString());
        outState.putString("map_description", _mapDescriptionEditText.getText().toString());
        outState.putString("attribution", _attributionEditText.getText().toString());
        outState.putBoolean("bulk_download_allowed", _bulkDownloadAllowedCheckBox.isChecked());
        outState.putBoolean("caching_allowed", _cachingAllowedCheckBox.isChecked());
        outState.putParcelable("wms_capabilities", _capabilities);
        outState.putParcelableArrayList("selected_layers", _selectedLayers);
        outState.putBooleanArray("layers_dialog_checked_items", _layersDialogCheckedItems);
        outState.putBooleanArray("layers_dialog_enabled_items", _layersDialogEnabledItems);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Restores the results panel as it was, so a rotation after choosing layers keeps the form
        // shown.
        _resultsContainer.setVisibility(savedState.getBoolean("results_container_visible") ? View.VISIBLE : View.GONE);
        _urlEditText.setText(savedState.getString("url"));
        _layersNamesTextView.setText(savedState.getString("selected_layers_names"));
        _mapNameEditText.setText(savedState.getString("map_name"));
        _mapDescriptionEditText.setText(savedState.getString("map_description"));
        _attributionEditText.setText(savedState.getString("attribution"));
        _bulkDownloadAllowedCheckBox.setChecked(savedState.getBoolean("bulk_download_allowed"));
        _cachingAllowedCheckBox.setChecked(savedState.getBoolean("caching_allowed"));
        // The restored capabilities and selection let the select, import and item-click handlers
        // work again without a new request.
        _capabilities = savedState.getParcelable("wms_capabilities");
        _selectedLayers = savedState.getParcelableArrayList("selected_layers");
        // Each bitmap found under "legends" is shown directly. Otherwise, when a selection exists,
        // the legend task runs again for it.
        ArrayList<Parcelable> legends = savedState.getParcelableArrayList("legends");
        if (legends != null) {
            for (Parcelable parcelable : legends) {
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                imageView.setImageBitmap((Bitmap)parcelable);
                _legendsContainer.addView(imageView);
            }
        }
        else if (_selectedLayers != null && !_selectedLayers.isEmpty()) {
            loadLegends(_selectedLayers);
        }
        // The dialog arrays are restored last; loadLegends does not read them.
        _layersDialogCheckedItems = savedState.getBooleanArray("layers_dialog_checked_items");
        _layersDialogEnabledItems = savedState.getBooleanArray("layers_dialog_enabled_items");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detect_wms_layers_menu, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        int id = item.getItemId();

        // The up button leaves with RESULT_CANCELED, so the caller does not reload maps.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (id == R.id.add_or_handle_xyz_map_source_activity_menu_action_help) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.webview_activity_title_help));
            switch (_type) {
                case BASE_MAP_SOURCE:
                    intent.putExtra("html-file", "html/pages/help_add_wms_base_map_source_activity.html");
                    break;
                case OVERLAY_MAP_SOURCE:
                    intent.putExtra("html-file", "html/pages/help_add_wms_overlay_map_source_activity.html");
                    break;
            }
            startActivity(intent);
        }
        else {
            // Any other item goes to the parent so its menu handling still works.
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }


    @Override
    public void onItemClick(CheckableListDialog dialog, int which) {
        // which is an index into _capabilities.layers, valid because dialog items were built in
        // that order.
        WMSLayer clickedLayer = _capabilities.layers.get(which);
        ArrayList<String> clickedLayerCRS = clickedLayer.coordinateReferenceSystems;
        // On checking, every enabled layer that shares no supported CRS with the clicked layer is
        // disabled. A clicked layer with no supported CRS disables itself too.
        if (dialog.getAdapter().isChecked(which)) {
            boolean mustNotify = false;
            for (int i = 0; i < _capabilities.layers.size(); ++i) {
                if (dialog.getAdapter().isEnabled(i)) {
                    WMSLayer layer = _capabilities.layers.get(i);
                    boolean hasSameSupportedCRS = false;
                    for (String crs : layer.coordinateReferenceSystems) {
                        if (WmsHelper.SUPPORTED_CRS.contains(crs) && clickedLayerCRS.contains(crs)) {
                            hasSameSupportedCRS = true;
                            break;
                        }
                    }
                    if (!hasSameSupportedCRS) {
                        dialog.getAdapter().setItemEnabled(i, false);
                        mustNotify = true;
                    }
                }
            }
            // The adapter is refreshed only when some item changed state.
            if (mustNotify)
                dialog.getAdapter().notifyDataSetChanged();
        }
        else {
            // On unchecking, each disabled layer is enabled again only if it shares a supported
            // CRS with every layer still checked. With nothing checked, all disabled layers come
            // back.
            boolean mustNotify = false;
            for (int i = 0; i < _capabilities.layers.size(); ++i) {
                if (!dialog.getAdapter().isEnabled(i)) {
                    boolean mustStayDisabled = false;
                    for (int j = 0; j < _capabilities.layers.size(); ++j) {
                        if (dialog.getAdapter().isChecked(j)) {
                            WMSLayer layer = _capabilities.layers.get(i);
                            ArrayList<String> checkedLayerCRS = _capabilities.layers.get(j).coordinateReferenceSystems;
                            boolean hasSameSupportedCRS = false;
                            for (String crs : layer.coordinateReferenceSystems) {
                                if (WmsHelper.SUPPORTED_CRS.contains(crs) && checkedLayerCRS.contains(crs)) {
                                    hasSameSupportedCRS = true;
                                    break;
                                }
                            }
                            // The test is pairwise, one checked layer at a time. The import step
                            // still requires one CRS common to all selected layers.
                            if (!hasSameSupportedCRS) {
                                mustStayDisabled = true;
                                break;
                            }
                        }
                    }
                    if (!mustStayDisabled) {
                        dialog.getAdapter().setItemEnabled(i, true);
                        mustNotify = true;
                    }
                }
            }
            if (mustNotify)
                dialog.getAdapter().notifyDataSetChanged();
        }
    }


    /**
     * Cancelling keeps the previous selection and dialog arrays unchanged.
     */
    @Override
    public void onNegativeButtonClick(CheckableListDialog dialog) {
        // Nothing here
    }


    @Override
    public void onPositiveButtonClick(CheckableListDialog dialog, boolean[] checkedItems, boolean[] enabledItems) {
        // These arrays are kept so the select button can reopen the dialog as it was left.
        _layersDialogEnabledItems = enabledItems;
        _layersDialogCheckedItems = checkedItems;

        // The selection is rebuilt from scratch in capabilities order, so earlier picks do not
        // linger.
        _selectedLayers.clear();
        for (int i = 0; i < checkedItems.length; ++i) {
            if (checkedItems[i])
                _selectedLayers.add(_capabilities.layers.get(i));
        }
        // The results form is shown even with zero layers checked; import then stops at the
        // no-compatible-layer dialog.
        _progressBar.setVisibility(View.GONE);
        _resultsContainer.setVisibility(View.VISIBLE);
        // With one layer, its title and description fill the name and description fields only if
        // the user left them empty.
        if (_selectedLayers.size() == 1) {
            WMSLayer layer = _selectedLayers.get(0);
            if (_mapNameEditText.getText().toString().isEmpty())
                _mapNameEditText.setText(layer.title);
            if (_mapDescriptionEditText.getText().toString().isEmpty())
                _mapDescriptionEditText.setText(layer.description);
            _layersNamesTextView.setText(layer.name);
        }
        else {
            // Add each layer name to list
            StringBuilder names = new StringBuilder();
            // Names are joined by newlines with none after the last; the import turns each newline
            // into a comma.
            for (int i = 0; i < _selectedLayers.size(); ++i) {
                WMSLayer layer = _selectedLayers.get(i);
                names.append(layer.name);
                if (i < _selectedLayers.size() - 1)
                    names.append("\n");
            }
            _layersNamesTextView.setText(names);
        }
        // Legends are reloaded for every new selection; loadLegends cancels any legend task still
        // running.
        loadLegends(_selectedLayers);
    }


    @Override
    public void onPreExecute(String fragmentTag) {
        // Callbacks are keyed by fragment tag because both tasks report to this one listener.
        switch (fragmentTag) {
            case LOAD_CAPABILITIES_ASYNC_TASK_FRAGMENT:
                _progressBar.setVisibility(View.VISIBLE);
                _resultsContainer.setVisibility(View.GONE);
                break;
            case LOAD_LEGENDS_ASYNC_TASK_FRAGMENT:
                // Old legend images are cleared before the new ones arrive through
                // onProgressUpdate. The panel stays hidden until onPostExecute knows the count.
                _legendsContainer.removeAllViews();
                _legendsContainer.setVisibility(View.GONE);
                _legendsTextView.setVisibility(View.GONE);
                break;
        }
    }


    @Override
    public void onProgressUpdate(String fragmentTag, Object... progresses) {
        switch (fragmentTag) {
            case LOAD_LEGENDS_ASYNC_TASK_FRAGMENT:
                // Each progress value is a single bitmap published by the legend task. It is
                // appended in arrival order, which follows layer order and then URL order.
                Bitmap bitmap = (Bitmap)progresses[0];
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                imageView.setImageBitmap(bitmap);
                _legendsContainer.addView(imageView);
                break;
        }
    }


    /**
     * A cancelled task changes no views; a legend task cancelled by a newer one is followed by
     * that task's own onPreExecute.
     */
    @Override
    public void onCancelled(String fragmentTag) {
        // Nothing here
    }


    @Override
    public void onPostExecute(String fragmentTag, Object result) {
        switch (fragmentTag) {
            case LOAD_CAPABILITIES_ASYNC_TASK_FRAGMENT:
                // Both panels are hidden after a load; the results appear only after the user
                // confirms the layer dialog.
                _progressBar.setVisibility(View.GONE);
                _resultsContainer.setVisibility(View.GONE);

                if (result instanceof WMSCapabilities) {
                    _capabilities = (WMSCapabilities)result;
                    // A server that lists no usable layer gets the same message the import step
                    // shows for an incompatible selection.
                    if (_capabilities.layers.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.detect_wms_layers_activity_no_compatible_layer_dialog_title);
                        builder.setMessage(R.string.detect_wms_layers_activity_no_compatible_layer_dialog_message);
                        builder.setNegativeButton(R.string.common_ok, null);
                        builder.show();
                        break;
                    }

                    // DialogFragment.show commits a fragment transaction, which throws
                    // IllegalStateException if the activity state was already saved. In that case
                    // the dialog is skipped and only logged.
                    try {
                        ArrayList<CheckableListDialogItem> items = new ArrayList<>();
                        for (WMSLayer layer : _capabilities.layers) {
                            items.add(new CheckableListDialogItem(layer.title, layer.description, layer.name));
                        }

                        CheckableListDialog dialog = CheckableListDialog.newInstance(getString(R.string.detect_wms_layers_activity_select_layers_dialog_title),
                                items, true, true);
                        dialog.show(getFragmentManager(), "first_load");
                    }
                    catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setNegativeButton(R.string.common_ok, null);
                    // UnknownHostException and MalformedURLException are IOException subclasses,
                    // so they must be tested before the generic IOException branch or they would
                    // get its message.
                    if (result instanceof UnknownHostException) {
                        builder.setTitle(R.string.detect_wms_layers_activity_unknown_host_dialog_title);
                        builder.setMessage(R.string.detect_wms_layers_activity_unknown_host_dialog_message);
                    }
                    else if (result instanceof MalformedURLException) {
                        builder.setTitle(R.string.detect_wms_layers_activity_wrong_url_dialog_title);
                        builder.setMessage(R.string.detect_wms_layers_activity_wrong_url_dialog_message);
                    }
                    else if (result instanceof ParserConfigurationException ||
                            result instanceof XPathExpressionException ||
                            result instanceof SAXException) {
                        builder.setTitle(R.string.detect_wms_layers_activity_invalid_xml_file_dialog_title);
                        builder.setMessage(R.string.detect_wms_layers_activity_invalid_xml_file_dialog_message);
                    }
                    else if (result instanceof WmsHelper.NoSupportedImageFormatException) {
                        builder.setTitle(R.string.detect_wms_layers_activity_no_supported_image_format_dialog_title);
                        builder.setMessage(R.string.detect_wms_layers_activity_no_supported_image_format_file_dialog_message);
                    }
                    else if (result instanceof IOException) {
                        builder.setTitle(R.string.detect_wms_layers_activity_unknown_io_error_dialog_title);
                        builder.setMessage(R.string.detect_wms_layers_activity_unknown_io_error_dialog_message);
                    }
                    else {
                        builder.setTitle(R.string.detect_wms_layers_activity_unknown_io_error_dialog_title);
                        builder.setMessage(R.string.detect_wms_layers_activity_unknown_io_error_dialog_message);
                    }
                    builder.show();
                }
                break;

            case LOAD_LEGENDS_ASYNC_TASK_FRAGMENT:
                // The legend task returns the count of bitmaps it actually obtained; zero keeps
                // the legend title and panel hidden.
                int loadedLegendsCount = (Integer)result;
                if (loadedLegendsCount > 0) {
                    _legendsContainer.setVisibility(View.VISIBLE);
                    _legendsTextView.setVisibility(View.VISIBLE);
                }
                else {
                    _legendsContainer.setVisibility(View.GONE);
                    _legendsTextView.setVisibility(View.GONE);
                }
                break;
        }
    }


    /**
     * Fetches every legend URL of the given layers in the background and publishes each bitmap as
     * soon as it loads, so images appear one by one.
     */
    private void loadLegends(final ArrayList<WMSLayer> layers) {
        // Initialize asynchronous task to load legends
        final AsyncTaskFragment loadLegendsAsyncTaskFragment = AsyncTaskFragment.getRetainedOrNewFragment(this, LOAD_LEGENDS_ASYNC_TASK_FRAGMENT);

        // A running legend task is cancelled first so images from an older selection do not mix
        // into the new one.
        if (loadLegendsAsyncTaskFragment.isRunning())
            loadLegendsAsyncTaskFragment.cancel(true);

        loadLegendsAsyncTaskFragment.setTask(new AsyncTaskFragment.Task() {
            @Override
            protected Object doInBackground(Object... params) {
                int loadedLegendsCount = 0;
                for (WMSLayer layer : layers) {
                    for (String url : layer.legendUrls) {
                        // A null bitmap or an IOException skips that one URL without ending the
                        // loop, and neither adds to the count.
                        try {
                            Bitmap bitmap = Utils.getBitmapFromUrl(url);
                            if (bitmap != null) {
                                loadedLegendsCount++;
                                publishProgress(bitmap);
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return loadedLegendsCount;
            }
        });
        loadLegendsAsyncTaskFragment.execute();
    }
}
