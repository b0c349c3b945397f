/*
 * Lets the user frame a rectangle on the map with four draggable bars, then turns that rectangle
 * into a tile download request. The constructor binds the overlay views and lays them out once
 * while hidden. startBulkDownloadMode shows a centered rectangle, and onTouch resizes it; each
 * change to the rectangle's layout params is followed by updateBarsPosition so the bars keep
 * framing it. startBulkDownload converts the rectangle's corners to tile coordinates and asks for
 * a maximum zoom and a target map, validating both. It then starts BulkDownloadService, leaves the
 * mode and notifies the listener. The background view's layout params are the shared state from
 * which the bars, the tile corners and the rescaling after rotation are all derived.
 */
package com.at.ewalk.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.service.BulkDownloadService;
import com.at.ewalk.utils.Point;
import com.at.ewalk.utils.Size;
import com.at.gmkl.utils.Utils;

import java.util.ArrayList;

/**
 * Handles the bulk download mode GUI: the resizable selection area over the
 * map and the dialog which starts the bulk download service.
 */
public class BulkDownloadModeHandler implements View.OnTouchListener {

	/**
	 * Pixel thickness of each bar. Bars sit centered on the rectangle's edges, so they overhang it
	 * by half this value, and drags never shrink the rectangle below twice this value on either
	 * axis.
	 */
	private static final int BARS_THICKNESS = 100;
	/**
	 * Tile count above which the dialog shows the count in red and asks for a second confirmation
	 * before downloading; read once from resources in the constructor.
	 */
	private final int TILE_NUMBER_LIMIT_BEFORE_WARNING;

	/**
	 * Reported by isInBulkDownloadMode and changed only by startBulkDownloadMode and
	 * stopBulkDownloadMode.
	 */
	private boolean _isInBulkDownloadMode = false;
	/**
	 * Bar being dragged, or null when no drag is in progress. Set on ACTION_DOWN and cleared on
	 * ACTION_UP or ACTION_CANCEL, so only one bar drags at a time.
	 */
	private View _selectedBar;
	/**
	 * Finger position minus the dragged bar's left and top at touch down. Moves subtract it so the
	 * bar keeps its grip point instead of jumping its corner under the finger.
	 */
	private Point _offset;
	/**
	 * Container size from the last rescale, or from its first layout. It stays null until that
	 * first layout, which makes onConfigurationChanged do nothing; afterwards it is the old size
	 * when scaling the selection.
	 */
	private Size _bulkDownloadViewsContainerSize;

	/**
	 * Notified after the download service has been started, on both the direct path and the
	 * large-download confirmation path.
	 */
	private BulkDownloadModeListener _listener;
	private Activity _context;
	private MapHandler _mapHandler;

	/* GUI */
	private FrameLayout _bulkDownloadViewsContainer;
	/**
	 * The selection rectangle itself: its FrameLayout margins give its top-left corner and its
	 * width and height give its size, in container pixels.
	 */
	private View _bulkDownloadBackgroundView;
	private RelativeLayout _bulkDownloadLeftBarView;
	private RelativeLayout _bulkDownloadRightBarView;
	private RelativeLayout _bulkDownloadTopBarView;
	private RelativeLayout _bulkDownloadBottomBarView;

	/**
	 * Listener for bulk download mode
	 */
	public interface BulkDownloadModeListener {
		/**
		 * Called after the service is started and the mode is stopped, before the dialogs are
		 * dismissed.
		 */
		public void onBulkDownloadStarted();
	}

	/**
	 * Constructor
	 *
	 * @param activity
	 *            the activity which holds the bulk download views
	 * @param mapHandler
	 *            the map handler in order to retrieve basic information about
	 *            the map locations
	 * @param listener
	 *            the listener for bulk download mode
	 */
	public BulkDownloadModeHandler(final Activity activity,
			MapHandler mapHandler, BulkDownloadModeListener listener) {
		_context = activity;
		_mapHandler = mapHandler;
		_listener = listener;

		// Resolved once here, so every count check in the dialogs compares against the same value.
		TILE_NUMBER_LIMIT_BEFORE_WARNING = _context.getResources().getInteger(
				R.integer.tile_number_limit_before_warning);

		// Views are looked up in the activity's current content, so the activity's layout must
		// already be set when this constructor runs.
		_bulkDownloadViewsContainer = (FrameLayout) _context
				.findViewById(R.id.bulk_download_views_container);
		_bulkDownloadBackgroundView = (View) _context
				.findViewById(R.id.bulk_download_background_view);
		_bulkDownloadLeftBarView = (RelativeLayout) _context
				.findViewById(R.id.bulk_download_left_bar_view);
		_bulkDownloadRightBarView = (RelativeLayout) _context
				.findViewById(R.id.bulk_download_right_bar_view);
		_bulkDownloadTopBarView = (RelativeLayout) _context
				.findViewById(R.id.bulk_download_top_bar_view);
		_bulkDownloadBottomBarView = (RelativeLayout) _context
				.findViewById(R.id.bulk_download_bottom_bar_view);

		// The grip image is tinted once with the accent color, and the same bitmap goes to all
		// four bars; each bar's first child is expected to be an ImageView.
		Bitmap originalImg = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.resizebar_grip);
		Bitmap img = Utils.changeBitmapColor(originalImg, activity
				.getResources().getColor(R.color.accentColor));
		((ImageView) _bulkDownloadLeftBarView.getChildAt(0)).setImageBitmap(img);
		((ImageView) _bulkDownloadRightBarView.getChildAt(0))
				.setImageBitmap(img);
		((ImageView) _bulkDownloadTopBarView.getChildAt(0)).setImageBitmap(img);
		((ImageView) _bulkDownloadBottomBarView.getChildAt(0))
				.setImageBitmap(img);

		// One listener serves all four bars; onTouch tells them apart by view id.
		_bulkDownloadLeftBarView.setOnTouchListener(this);
		_bulkDownloadRightBarView.setOnTouchListener(this);
		_bulkDownloadTopBarView.setOnTouchListener(this);
		_bulkDownloadBottomBarView.setOnTouchListener(this);

		// the views are shown for their first layout and hidden right after it
		_bulkDownloadBackgroundView
				.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						// Unregistered before hiding so this runs only once; left registered,
						// every later layout of the rectangle, such as those caused by resizing,
						// would hide the overlay again.
						_bulkDownloadBackgroundView
								.removeOnLayoutChangeListener(this);
						setBulkDownloadViewsVisibility(View.GONE);
					}
				});
		// Shown only after the listener is registered, so the layout pass this triggers is the one
		// that hides the views again.
		setBulkDownloadViewsVisibility(View.VISIBLE);

		_bulkDownloadViewsContainer
				.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						// Captured once, on the container's first layout, as the baseline for
						// proportional rescaling after a configuration change.
						_bulkDownloadViewsContainerSize = new Size(
								_bulkDownloadViewsContainer.getWidth(),
								_bulkDownloadViewsContainer.getHeight());
						_bulkDownloadViewsContainer
								.removeOnLayoutChangeListener(this);
					}
				});
	}

	/**
	 * Called when the screen orientation changes, resizes the views so it takes
	 * the same proportions relative to the screen as it had before
	 *
	 * @param newConfig
	 *            the new configuration
	 */
	public void onConfigurationChanged(final Configuration newConfig) {
		// Without a baseline size there is nothing to scale from, so a rotation before the first
		// layout is ignored.
		if (_bulkDownloadViewsContainerSize != null) {
			// Global layouts that leave the container's size unchanged keep the listener
			// registered, so it keeps firing until the new configuration's size actually appears,
			// and only then removes itself.
			_bulkDownloadViewsContainer.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@SuppressLint("NewApi")
								@Override
								public void onGlobalLayout() {

									Size oldViewSize = _bulkDownloadViewsContainerSize;
									Size newViewSize = new Size(
											_bulkDownloadViewsContainer
													.getWidth(),
											_bulkDownloadViewsContainer
													.getHeight());

									// The selection is scaled by the same ratio as the container,
									// separately per axis. Example: a rectangle 400 wide at left
									// margin 100, in a container that grows from 1000 to 2000
									// wide, becomes 800 wide at margin 200.
									if (!oldViewSize.equals(newViewSize)) {
										// remove the observer to avoid multiple
										// calls
										try {
											// this will run on API >= 16
											_bulkDownloadViewsContainer
													.getViewTreeObserver()
													.removeOnGlobalLayoutListener(
															this);
										} catch (NoSuchMethodError e) {
											// this will only run on API < 16
											_bulkDownloadViewsContainer
													.getViewTreeObserver()
													.removeGlobalOnLayoutListener(
															this);
										}
										// Stored as the baseline for the next configuration
										// change.
										_bulkDownloadViewsContainerSize = newViewSize;
										FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _bulkDownloadBackgroundView
												.getLayoutParams();
										int oldMarginLeft = params.leftMargin;
										int oldMarginTop = params.topMargin;
										int oldWidth = params.width;
										int oldHeight = params.height;

										double widthRatio = newViewSize
												.getWidth()
												/ oldViewSize.getWidth();
										double heightRatio = newViewSize
												.getHeight()
												/ oldViewSize.getHeight();

										params.leftMargin = (int) (oldMarginLeft * widthRatio);
										params.topMargin = (int) (oldMarginTop * heightRatio);
										params.width = (int) (oldWidth * widthRatio);
										params.height = (int) (oldHeight * heightRatio);
										_bulkDownloadBackgroundView
												.setLayoutParams(params);
										// Bars are derived from the rectangle, so they must be
										// recomputed after its params change.
										updateBarsPosition();
									}
								}
							});
		}
	}

	/**
	 * Tells if this handler is in bulk download mode
	 *
	 * @return true if bulk download mode is activated
	 */
	public boolean isInBulkDownloadMode() {
		return _isInBulkDownloadMode;
	}

	/**
	 * Puts this handler into bulk download mode, getting the GUI ready.
	 *
	 * startBulkDownload() can be used right after calling this method
	 */
	public void startBulkDownloadMode() {
		_isInBulkDownloadMode = true;
		setBulkDownloadViewsVisibility(View.VISIBLE);

		// Uses the container's current size, so the container must already have been laid out.
		int width = _bulkDownloadViewsContainer.getWidth();
		int height = _bulkDownloadViewsContainer.getHeight();
		width /= 2;
		height /= 2;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				height);
		// After halving, a quarter of the container on each side centers the rectangle. Example:
		// container 1080x1920 gives a 540x960 rectangle at margins 270 and 480.
		params.leftMargin = width / 2;
		params.topMargin = height / 2;
		_bulkDownloadBackgroundView.setLayoutParams(params);
		updateBarsPosition();
	}

	/**
	 * Stops this handler being in bulk download mode and finally hides the
	 * views
	 */
	public void stopBulkDownloadMode() {
		// The rectangle's params are left as they are; startBulkDownloadMode replaces them on the
		// next entry.
		_isInBulkDownloadMode = false;
		setBulkDownloadViewsVisibility(View.GONE);
	}

	/**
	 * Starts the bulk download process by opening an alert and then a service.
	 */
	public void startBulkDownload() {
		// minZoomLevel is the zoom at which the corner tiles are computed. The spinner lists zooms
		// from the truncated current zoom up to the source's maximum downloadable zoom, or its
		// maximum zoom when none is set. One is subtracted when next-level tiles are shown,
		// because the chosen value gets one added back. Example: zoom 12.7, maximum 18, next level
		// shown: minZoomLevel 13, spinner 12 to 17, and picking 15 downloads up to 16.
		final int minZoomLevel = getBulkDownloadZoomLevel(), displayedMinZoomLevel = (int) _mapHandler
				.getCurrentZoomLevel(), displayedMaxDownloadableZoomLevel = (_mapHandler
				.getBaseMapSource().getMaxDownloadableZoomLevel() == null ? _mapHandler
				.getBaseMapSource().getMaxZoomLevel()
				: _mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel()
						.intValue())
				- (_mapHandler.mustShowTilesOfNextZoomLevel() ? 1 : 0);

		// When the selection crosses the wrap-around edge of the tile grid, the bottom-right index
		// is smaller than the top-left one. Adding 2^zoom, the tile count per row at that zoom,
		// unwraps it. Example at zoom 3: top-left x 6 and bottom-right x 1 become 6 and 9, four
		// columns.
		final Point topLeftTile = getTopLeftTileXY(), bottomRightTile = getBottomRightTileXY();
		if (bottomRightTile.getX() < topLeftTile.getX()) {
			bottomRightTile.setX(bottomRightTile.getX()
					+ Math.pow(2, minZoomLevel));
		}
		if (bottomRightTile.getY() < topLeftTile.getY()) {
			bottomRightTile.setY(bottomRightTile.getY()
					+ Math.pow(2, minZoomLevel));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(R.string.main_activity_start_bulk_download_alert_title);
		// The dialog layout is inflated into a fresh LinearLayout, and all input and error views
		// are found from it.
		LinearLayout contentView = new LinearLayout(_context);
		_context.getLayoutInflater().inflate(
				R.layout.alertdialog_bulk_download, contentView);
		final Spinner maxZoomLevelSpinner = (Spinner) contentView
				.findViewById(R.id.max_zoom_level_spinner);
		final TextView numberOfTilesTextView = (TextView) contentView
				.findViewById(R.id.number_of_tiles_textview), createNewMapErrorTextView = (TextView) contentView
				.findViewById(R.id.create_new_map_error_textview), addToExistingMapErrorTextView = (TextView) contentView
				.findViewById(R.id.add_to_existing_map_error_textview);
		final EditText createNewMapEditText = (EditText) contentView
				.findViewById(R.id.create_new_map_edittext);
		final RadioButton createNewMapRadioButton = (RadioButton) contentView
				.findViewById(R.id.create_new_map_radio_button), addToExistingMapRadioButton = (RadioButton) contentView
				.findViewById(R.id.add_to_existing_map_radio_button);
		final Spinner addToExistingMapSpinner = (Spinner) contentView
				.findViewById(R.id.add_to_existing_map_spinner);

		// One string per displayed zoom, index 0 being the current zoom. Example: zooms 12 to 17
		// give six entries.
		String[] zoomLevels = new String[displayedMaxDownloadableZoomLevel
				- displayedMinZoomLevel + 1];
		for (int zoom = displayedMinZoomLevel; zoom <= displayedMaxDownloadableZoomLevel; zoom++) {
			zoomLevels[zoom - displayedMinZoomLevel] = zoom + "";
		}
		ArrayAdapter<String> maxZoomLevelSpinnerAdapter = new ArrayAdapter<String>(
				_context,
				android.R.layout.simple_spinner_dropdown_item,
				zoomLevels);
		maxZoomLevelSpinner.setAdapter(maxZoomLevelSpinnerAdapter);
		// Preselects three zooms above the first entry, or the last entry when there are fewer
		// than four. Example: six entries select index 3, two select index 1, one selects index 0.
		maxZoomLevelSpinner
				.setSelection(Math.min(3, zoomLevels.length > 1 ? zoomLevels.length - 1
						: 0));
		// Recounts tiles whenever a maximum zoom is picked, so the count text always matches the
		// selected zoom.
		maxZoomLevelSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Adding one reverses the subtraction applied to the displayed maximum,
						// turning the shown value back into the zoom actually downloaded.
						int maxZoomLevel = Integer
								.parseInt((String) maxZoomLevelSpinner
										.getSelectedItem())
								+ (_mapHandler.mustShowTilesOfNextZoomLevel() ? 1
										: 0);
						// Counts tiles over every zoom from minZoomLevel to maxZoomLevel for the
						// unwrapped corner tiles.
						long numberOfTiles = com.at.ewalk.utils.Utils
								.getTilesCount(topLeftTile, bottomRightTile,
										minZoomLevel, maxZoomLevel);

						int numberOfTilesTextViewResource;
						if (numberOfTiles == 1) {
							numberOfTilesTextViewResource = R.string.main_activity_start_bulk_download_alert_number_of_tiles_textview_singular;
						} else {
							numberOfTilesTextViewResource = R.string.main_activity_start_bulk_download_alert_number_of_tiles_textview_plural;
						}
						numberOfTilesTextView.setText(_context.getString(
								numberOfTilesTextViewResource).replace(
								"$1", "" + numberOfTiles));

						// Strictly greater: a count equal to the limit stays black and, on OK,
						// starts without the warning dialog.
						if (numberOfTiles > TILE_NUMBER_LIMIT_BEFORE_WARNING) {
							numberOfTilesTextView.setTextColor(Color.RED);
						} else {
							numberOfTilesTextView.setTextColor(Color.BLACK);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Get offline map sources for spinner in case the user wants to add to
		// an existing map
		String baseMapSourcePackage = _mapHandler.getBaseMapSourcePackage();
		// Existing maps come from this app's database when the base map source belongs to this
		// app's own package, and from the plugin's database otherwise.
		ArrayList<OfflineMapSource> sources;
		// Either from app's database or from plugin database (if using a
		// plugin map source), but not both
		if (_context.getApplicationContext().getPackageName()
				.equals(_mapHandler.getBaseMapSourcePackage())) {
			sources = SQLiteHelper.getInstance(_context)
					.getOfflineMapSources();
		} else {
			sources = PluginsHelper.getInstance(_context)
					.getOfflineMapSourcesFromPlugin(baseMapSourcePackage);
		}
		// With no existing maps, the add-to-existing option is disabled and its spinner never gets
		// an adapter.
		if (sources.size() == 0) {
			addToExistingMapRadioButton.setEnabled(false);
		} else {
			ArrayAdapter<OfflineMapSource> addToExistingMapSpinnerAdapter = new ArrayAdapter<OfflineMapSource>(
					_context,
					android.R.layout.simple_spinner_dropdown_item, sources);
			addToExistingMapSpinner.setAdapter(addToExistingMapSpinnerAdapter);
		}
		// The existing-map spinner starts hidden and is shown only by a click on the
		// add-to-existing radio button.
		addToExistingMapSpinner.setVisibility(View.GONE);

		builder.setView(contentView);
		builder.setNegativeButton(R.string.common_cancel, null);
		// Null listeners here; the positive button's real handler is installed in onShow, so a
		// failed validation can keep the dialog open.
		builder.setPositiveButton(R.string.common_ok, null);
		final AlertDialog alert = builder.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Switching the radio buttons swaps which input is visible and clears both error
				// texts.
				createNewMapRadioButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								createNewMapEditText
										.setVisibility(View.VISIBLE);
								addToExistingMapSpinner
										.setVisibility(View.GONE);
								createNewMapErrorTextView
										.setVisibility(View.GONE);
								addToExistingMapErrorTextView
										.setVisibility(View.GONE);
							}
						});
				addToExistingMapRadioButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								createNewMapEditText.setVisibility(View.GONE);
								addToExistingMapSpinner
										.setVisibility(View.VISIBLE);
								createNewMapErrorTextView
										.setVisibility(View.GONE);
								addToExistingMapErrorTextView
										.setVisibility(View.GONE);
							}
						});
				// Picking another existing map hides the error shown for the previous one.
				addToExistingMapSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								addToExistingMapErrorTextView
										.setVisibility(View.GONE);
							}

							@Override
							public void onNothingSelected(
									AdapterView<?> parent) {
							}
						});

				// The alert builder doesn't allow to change the behavior of the
				// buttons because they get
				// automatically dismissed. We fix this here
				Button positiveButton = alert
						.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Recomputed from the spinner's current item at click time, with the same
						// plus-one rule used for the displayed count.
						final int maxZoomLevel = Integer
								.parseInt((String) maxZoomLevelSpinner
										.getSelectedItem())
								+ (_mapHandler.mustShowTilesOfNextZoomLevel() ? 1
										: 0);
						final long numberOfTiles = com.at.ewalk.utils.Utils
								.getTilesCount(topLeftTile, bottomRightTile,
										minZoomLevel, maxZoomLevel);
						final String mapName = createNewMapEditText.getText()
								.toString();
						int maxMapNameLength = _context.getResources()
								.getInteger(R.integer.max_offline_map_name_length);
						// Null means the create-new path, where mapName is used; on the
						// add-to-existing path the name field is ignored.
						final OfflineMapSource source = addToExistingMapRadioButton
								.isChecked() ? (OfflineMapSource) addToExistingMapSpinner
								.getSelectedItem() : null;

						// Checks run in order, and the first failure shows its error and leaves
						// the dialog open: empty name, name longer than the configured maximum,
						// existing map not in MBTILES format, then tile size differing from the
						// base source's.
						if (source == null && mapName.isEmpty()) {
							createNewMapErrorTextView
									.setText(_context
											.getString(R.string.main_activity_start_bulk_download_alert_empty_map_name_error));
							createNewMapErrorTextView
									.setVisibility(View.VISIBLE);
						} else if (source == null
								&& mapName.length() > maxMapNameLength) {
							createNewMapErrorTextView
									.setText(_context
											.getString(
													R.string.main_activity_start_bulk_download_alert_too_long_map_name_error)
											.replace("$1",
													maxMapNameLength + ""));
							createNewMapErrorTextView
									.setVisibility(View.VISIBLE);
						} else if (source != null
								&& source.getType() != OfflineMapSource.Type.MBTILES) {
							addToExistingMapErrorTextView.setText(_context
									.getString(R.string.main_activity_start_bulk_download_alert_different_format_error));
							addToExistingMapErrorTextView
									.setVisibility(View.VISIBLE);
						} else if (source != null
								&& !source.getTileSize().equals(
										_mapHandler.getBaseMapSource()
												.getTileSize())) {
							addToExistingMapErrorTextView.setText(_context
									.getString(R.string.main_activity_start_bulk_download_alert_different_tile_sizes_error));
							addToExistingMapErrorTextView
									.setVisibility(View.VISIBLE);
						} else {
							// Over the limit, a second dialog asks for confirmation. Its message
							// fills $1 with the count and $2 with the tile size as width * height.
							if (numberOfTiles > TILE_NUMBER_LIMIT_BEFORE_WARNING) {
								createNewMapErrorTextView
										.setVisibility(View.GONE);

								AlertDialog.Builder builder = new AlertDialog.Builder(
										_context);
								builder.setTitle(R.string.main_activity_start_bulk_download_large_number_of_tiles_warning_alert_title);
								builder.setMessage(_context
										.getString(
												R.string.main_activity_start_bulk_download_large_number_of_tiles_warning_alert_message)
										.replace("$1", "" + numberOfTiles)
										.replace(
												"$2",
												(int) _mapHandler
														.getBaseMapSource()
														.getTileSize()
														.getWidth()
														+ " * "
														+ (int) _mapHandler
																.getBaseMapSource()
																.getTileSize()
																.getHeight()));
								builder.setPositiveButton(
										R.string.main_activity_start_bulk_download_large_number_of_tiles_warning_alert_positive_button,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface warningDialog,
													int which) {
												// Both dialogs close only after the service starts;
												// cancelling the warning leaves the main dialog open
												// for another choice.
												startBulkDownloadService(
														mapName,
														source == null ? null
																: source.getId(),
														numberOfTiles,
														minZoomLevel,
														maxZoomLevel);
												stopBulkDownloadMode();
												_listener.onBulkDownloadStarted();
												warningDialog.dismiss();
												alert.dismiss();
											}
										});
								builder.setNegativeButton(
										R.string.common_cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface warningDialog,
													int which) {
												warningDialog.dismiss();
											}
										});
								builder.show();
							} else {
								// Same start sequence as the confirmed path, without the warning.
								startBulkDownloadService(
										mapName,
										source == null ? null : source
												.getId(), numberOfTiles,
										minZoomLevel, maxZoomLevel);
								stopBulkDownloadMode();
								_listener.onBulkDownloadStarted();
								alert.dismiss();
							}
						}
					}
				});
			}
		});
		alert.show();
	}

	/**
	 * Starts the service which will download all the tiles
	 *
	 * @param mapName
	 *            the name of the new offline map to be created
	 * @param mapId
	 *            the id of the offline map which the download should be added to
	 * @param numberOfTiles
	 *            the total number of tiles to be downloaded
	 * @param minZoomLevel
	 *            the minimum zoom level
	 * @param maxZoomLevel
	 *            the maximum zoom level
	 */
	private void startBulkDownloadService(final String mapName,
			final Long mapId, final long numberOfTiles, final int minZoomLevel,
			final int maxZoomLevel) {
		// Corners are recomputed from the rectangle's current params and the current zoom, and
		// unwrapped the same way as in startBulkDownload.
		Point topLeftTile = getTopLeftTileXY(), bottomRightTile = getBottomRightTileXY();
		if (bottomRightTile.getX() < topLeftTile.getX()) {
			bottomRightTile.setX(bottomRightTile.getX()
					+ Math.pow(2, minZoomLevel));
		}
		if (bottomRightTile.getY() < topLeftTile.getY()) {
			bottomRightTile.setY(bottomRightTile.getY()
					+ Math.pow(2, minZoomLevel));
		}
		Intent serviceIntent = new Intent(_context, BulkDownloadService.class);
		// ADD_TO_EXISTING_MAP tells the service which of MAP_NAME or MAP_ID is present.
		if (mapId == null) {
			serviceIntent.putExtra("ADD_TO_EXISTING_MAP", false);
			serviceIntent.putExtra("MAP_NAME", mapName);
		} else {
			serviceIntent.putExtra("ADD_TO_EXISTING_MAP", true);
			serviceIntent.putExtra("MAP_ID", mapId);
		}
		serviceIntent.putExtra("BASE_MAP_SOURCE_ID",
				_mapHandler.getBaseMapSource().getId());
		serviceIntent.putExtra("BASE_MAP_SOURCE_PACKAGE",
				_mapHandler.getBaseMapSourcePackage());
		serviceIntent.putExtra("MIN_ZOOM_LEVEL", minZoomLevel);
		serviceIntent.putExtra("MAX_ZOOM_LEVEL", maxZoomLevel);
		serviceIntent.putExtra("TILE_WIDTH",
				(int) _mapHandler.getBaseMapSource().getTileSize().getWidth());
		serviceIntent.putExtra("TILE_HEIGHT",
				(int) _mapHandler.getBaseMapSource().getTileSize().getHeight());
		// After unwrapping, the bottom-right indices may exceed 2^zoom - 1.
		serviceIntent.putExtra("TOP_LEFT_X", (int) topLeftTile.getX());
		serviceIntent.putExtra("TOP_LEFT_Y", (int) topLeftTile.getY());
		serviceIntent.putExtra("BOTTOM_RIGHT_X", (int) bottomRightTile.getX());
		serviceIntent.putExtra("BOTTOM_RIGHT_Y", (int) bottomRightTile.getY());
		serviceIntent.putExtra("TILE_COUNT", numberOfTiles);
		_context.startService(serviceIntent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Only ACTION_DOWN on a bar, with no drag in progress, returns true. Claiming the gesture
		// that way is what makes later move and up events reach this listener; every other case
		// returns false.
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (_selectedBar == null
					&& (v.getId() == R.id.bulk_download_left_bar_view
							|| v.getId() == R.id.bulk_download_right_bar_view
							|| v.getId() == R.id.bulk_download_top_bar_view || v
							.getId() == R.id.bulk_download_bottom_bar_view)) {
				_selectedBar = v;
				// Raw screen position minus the bar's position in its parent; during moves, raw
				// position minus this offset gives the bar's new left or top in parent
				// coordinates.
				_offset = new Point(e.getRawX() - v.getLeft(), e.getRawY()
						- v.getTop());
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Reports the completed touch as a click, as Android expects of touch listeners that
			// consume touches.
			v.performClick();
			// Falls through: a cancelled drag ends the same way, without a click.
		case MotionEvent.ACTION_CANCEL:
			_selectedBar = null;
			_offset = null;
			break;
		case MotionEvent.ACTION_MOVE:
			// In each branch, the finger's raw position minus the offset gives the bar's new left
			// or top, and adding half the thickness moves to the bar's center line, which is the
			// rectangle's edge.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _bulkDownloadBackgroundView
					.getLayoutParams();
			int inflateValue;
			int id = _selectedBar.getId();
			if (id == R.id.bulk_download_left_bar_view) {
				// Moves the left edge while the right edge stays fixed. Example: margin 100, width
				// 500, edge dragged to 150 gives width 450. Dragged to 450, the width would be
				// 150, so it clamps to 200 with margin 400, and the right edge stays at 600.
				inflateValue = (int) (e.getRawX() - _offset.getX() + BARS_THICKNESS / 2);

				// Modify width of background view and left field of the margin
				int newWidth = params.width
						- (inflateValue - params.leftMargin);
				if (newWidth >= BARS_THICKNESS * 2) {
					params.leftMargin = inflateValue;
					params.width = newWidth;
				} else {
					params.leftMargin += params.width - BARS_THICKNESS * 2;
					params.width = BARS_THICKNESS * 2;
				}

				_bulkDownloadBackgroundView.setLayoutParams(params);
				updateBarsPosition();

			} else if (id == R.id.bulk_download_right_bar_view) {
				// The edge position minus the left margin is directly the new width; the left
				// margin is not touched. Example: margin 100 and edge at 700 give width 600.
				inflateValue = (int) (e.getRawX() - params.leftMargin
						- _offset.getX() + BARS_THICKNESS / 2);

				// Only modify the width of the background view
				if (inflateValue >= BARS_THICKNESS * 2) {
					params.width = inflateValue;
				} else {
					params.width = BARS_THICKNESS * 2;
				}

				_bulkDownloadBackgroundView.setLayoutParams(params);
				updateBarsPosition();

			} else if (id == R.id.bulk_download_top_bar_view) {
				// Mirrors the left bar vertically: the top edge moves, and the bottom edge stays
				// fixed, even when clamping to the minimum height.
				inflateValue = (int) (e.getRawY() - _offset.getY() + BARS_THICKNESS / 2);

				// Modify height of background view and top field of the margin
				int newHeight = params.height
						- (inflateValue - params.topMargin);
				if (newHeight >= BARS_THICKNESS * 2) {
					params.topMargin = inflateValue;
					params.height = newHeight;
				} else {
					params.topMargin += params.height - BARS_THICKNESS * 2;
					params.height = BARS_THICKNESS * 2;
				}

				_bulkDownloadBackgroundView.setLayoutParams(params);
				updateBarsPosition();

			} else if (id == R.id.bulk_download_bottom_bar_view) {
				// Mirrors the right bar vertically: the edge position minus the top margin becomes
				// the height, clamped to the minimum.
				inflateValue = (int) (e.getRawY() - params.topMargin
						- _offset.getY() + BARS_THICKNESS / 2);

				// Only modify the height of the background view
				if (inflateValue >= BARS_THICKNESS * 2) {
					params.height = inflateValue;
				} else {
					params.height = BARS_THICKNESS * 2;
				}

				_bulkDownloadBackgroundView.setLayoutParams(params);
				updateBarsPosition();
			}
			break;
		}
		return false;
	}

	/**
	 * Sets the visibility of all the bulk download views at once
	 *
	 * @param visibility
	 *            View.VISIBLE or View.GONE
	 */
	private void setBulkDownloadViewsVisibility(final int visibility) {
		// The container is hidden along with the bars, so the whole overlay leaves the layout.
		_bulkDownloadViewsContainer.setVisibility(visibility);
		_bulkDownloadBackgroundView.setVisibility(visibility);
		_bulkDownloadLeftBarView.setVisibility(visibility);
		_bulkDownloadRightBarView.setVisibility(visibility);
		_bulkDownloadTopBarView.setVisibility(visibility);
		_bulkDownloadBottomBarView.setVisibility(visibility);
	}

	/**
	 * Updates the modified layouts from the bulk download bars
	 */
	private void updateBarsPosition() {
		// Each bar is centered on its edge, overhanging by half the thickness, and is shortened by
		// one thickness to avoid the corners. Example: rectangle at (100,200), size 500x400, gives
		// a left bar at (50,250) of 100x300, a right bar at (550,250), a top bar at (150,150) of
		// 400x100 and a bottom bar at (150,550).
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _bulkDownloadBackgroundView
				.getLayoutParams();

		// Update left view
		FrameLayout.LayoutParams leftViewParams = new FrameLayout.LayoutParams(
				BARS_THICKNESS, params.height - BARS_THICKNESS);
		leftViewParams.leftMargin = params.leftMargin - BARS_THICKNESS / 2;
		leftViewParams.topMargin = params.topMargin + BARS_THICKNESS / 2;
		_bulkDownloadLeftBarView.setLayoutParams(leftViewParams);

		// Update right view
		FrameLayout.LayoutParams rightViewParams = new FrameLayout.LayoutParams(
				BARS_THICKNESS, params.height - BARS_THICKNESS);
		rightViewParams.leftMargin = params.leftMargin + params.width
				- BARS_THICKNESS / 2;
		rightViewParams.topMargin = params.topMargin + BARS_THICKNESS / 2;
		_bulkDownloadRightBarView.setLayoutParams(rightViewParams);

		// Update top view
		FrameLayout.LayoutParams topViewParams = new FrameLayout.LayoutParams(
				params.width - BARS_THICKNESS, BARS_THICKNESS);
		topViewParams.leftMargin = params.leftMargin + BARS_THICKNESS / 2;
		topViewParams.topMargin = params.topMargin - BARS_THICKNESS / 2;
		_bulkDownloadTopBarView.setLayoutParams(topViewParams);

		// Update bottom view
		FrameLayout.LayoutParams bottomViewParams = new FrameLayout.LayoutParams(
				params.width - BARS_THICKNESS, BARS_THICKNESS);
		bottomViewParams.leftMargin = params.leftMargin + BARS_THICKNESS / 2;
		bottomViewParams.topMargin = params.topMargin + params.height
				- BARS_THICKNESS / 2;
		_bulkDownloadBottomBarView.setLayoutParams(bottomViewParams);
	}

	/**
	 * Returns the XY of the top-left tile that is inside the bulk download mode
	 * view.
	 *
	 * @return the tile XY at the top-left corner of the selection
	 */
	private Point getTopLeftTileXY() {
		// The rectangle's top-left margin point is passed to the map handler as a screen point, at
		// the download zoom.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _bulkDownloadBackgroundView
				.getLayoutParams();
		return _mapHandler.getTileXYAtScreenPoint(new Point(
				params.leftMargin, params.topMargin), getBulkDownloadZoomLevel());
	}

	/**
	 * Returns the XY of the bottom-right tile that is inside the bulk download
	 * mode view.
	 *
	 * @return the tile XY at the bottom-right corner of the selection
	 */
	private Point getBottomRightTileXY() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _bulkDownloadBackgroundView
				.getLayoutParams();
		// The bottom-right corner is margin plus size on each axis.
		return _mapHandler.getTileXYAtScreenPoint(new Point(
				params.leftMargin + params.width, params.topMargin
						+ params.height), getBulkDownloadZoomLevel());
	}

	/**
	 * Counts the current zoom level plus one if the map handler shows the
	 * tiles of the next zoom level.
	 *
	 * @return the zoom level used for bulk download
	 */
	private int getBulkDownloadZoomLevel() {
		// The cast truncates the fractional zoom. Example: 12.7 gives 12, or 13 when next-level
		// tiles are shown.
		return (int) _mapHandler.getCurrentZoomLevel()
				+ (_mapHandler.mustShowTilesOfNextZoomLevel() ? 1 : 0);
	}
}
