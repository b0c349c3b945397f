/*
 * Runs the edit mode of a Google Maps view, where the user selects, reshapes, adds and hides
 * polylines, polygons and markers. Every change goes to two parallel lists under the same index:
 * the drawn map objects from getKmlFile() and the model objects from getKmlFileInfos(), which
 * saveFile writes out. startEditionMode routes map taps, long clicks, marker clicks and drags
 * here, and stopEditionMode deselects, hands the listeners back and saves. Each change is reported
 * to the MapHandlerListener with before and after data, which comes back as an EditionModeAction
 * to redoAction or undoAction. A selected feature is drawn wider, so stored widths include
 * CLICKED_*_WIDTH_INCREMENT for as long as it stays selected.
 */
package com.at.ewalk.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.utils.Point;
import com.at.ewalk.utils.Utils;
import com.at.gmkl.model.MarkerInfos;
import com.at.gmkl.model.PolygonInfos;
import com.at.gmkl.model.PolylineInfos;
import com.at.jkp.model.Units;
import com.at.jkp.model.Vec2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.acra.ACRA;

/**
 * This objects handles the edition mode in the Google Maps-based implementation of {@link MapHandler}.
 */
public class GoogleMapsEditionModeHandler implements
        View.OnTouchListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener
{
    /**
     * Extra width added to the selected polyline in both the map object and the model; unselectAll
     * takes it off again, and the public width getters subtract it so callers see the user's
     * width.
     */
    private static final int CLICKED_POLYLINE_WIDTH_INCREMENT = 4;
    /**
     * Same as the polyline increment, but for the selected polygon's stroke width: a stroke of 2
     * is drawn and stored as 6 while selected.
     */
    private static final int CLICKED_POLYGON_WIDTH_INCREMENT = 4;
    /**
     * Used in pixels in two ways: as the half side of the hit square that sets the touch
     * tolerance, and as the smallest finger travel that counts as a drag in onTouch.
     */
    private static final int MOVE_POINT_MIN_DISTANCE = 15;
    /**
     * Milliseconds a finger must rest on a vertex of the selected feature before onTouch calls
     * onMapLongClick for it.
     */
    private static final int LONG_CLICK_DELAY = 500;
    /**
     * A dragged vertex is placed this many pixels above the touch point instead of directly under
     * it.
     */
    private static final int MOVE_POINT_OFFSET = 75;

    /**
     * Used for dialogs, toasts, resources and the vibrator, and cast to MainActivity when building
     * diagnostic reports, so it must be a MainActivity for those paths.
     */
    private Activity _context;

    private SupportMapFragment _mapFragment;        // map fragment on which the map is displayed
    private GoogleMap _map;

    /**
     * Owns the two parallel feature lists that every edit here writes to, and must be a
     * GoogleMapsMapHandler because stopEditionMode casts it to give the map listeners back.
     */
    private MapHandler _mapHandler;

    //region Fields used in steady edition mode
    private int _selectedPolylineIndex = -1;        // index of selected polyline (in MapHandler._kmlFileInfos.getPolylinesInfos() list); -1 if none selected
    /**
     * Only one of the three selection indices is set at a time: every path that selects a feature
     * calls unselectAll first, or runs right after it.
     */
    private int _selectedPolygonIndex = -1;         // index of selected polygon (in MapHandler._kmlFileInfos.getPolygonsInfos() list); -1 if none selected
    private int _selectedMarkerIndex = -1;          // index of selected marker (in MapHandler._kmlFileInfos.getMarkersInfos() list); -1 if none selected
    private Marker _selectedMarkerIndicator = null; // marker indicator
    //endregion

    //region Fields used in momentum edition
    private LatLng _clickedLatLng = null;           // stored as a field from onTouch(ACTION_DOWN) for use in onTouch(ACTION_UP)
    private Point _clickedPoint = null;             // stored as a field for comparison betwen onTouch(ACTION_DOWN) for use in onTouch(ACTION_MOVE)
    private int _selectedPolylinePointIndex = -1;   // index of selected polyline point (in PolylineInfos points list); -1 if none selected
    private int _selectedPolygonPointIndex = -1;    // index of selected polygon point (in List<LatLng> points list); -1 if none selected
    //endregion

    //region Fields used for long click compatibility
    private Handler _mapLongClickHandler = new Handler();        // handler used to handle long clicks
    /**
     * Camera position taken on ACTION_DOWN; the delayed long click fires only if the camera is
     * still exactly there, so a pan or zoom during the wait cancels it.
     */
    private CameraPosition _mapLongClickCameraPosition = null;  // map camera position when long click is activated
    //endregion

    /** flag that indicates whether app is in edition mode or not */
    private boolean _isEditing = false;

    /** to listen to edition mode events */
    private MapHandlerListener _listener;

    //region Constructors and init
    public GoogleMapsEditionModeHandler (
            Activity context,
            MapHandler mapHandler,
            SupportMapFragment mapFragment,
            GoogleMap map,
            MapHandlerListener listener)
    {
        // Only stores references; no listener is registered until startEditionMode runs.
        this._mapHandler = mapHandler;
        this._context = context;
        this._mapFragment = mapFragment;
        this._map = map;
        this._listener = listener;
    }
    //endregion

    //region Getters and setters
    public boolean isEditing()
    {
        return _isEditing;
    }

    /** @return true if a polyline is currently selected; false otherwise */
    public boolean isPolylineSelectedInEditionMode ()
    {
        return _selectedPolylineIndex != -1;
    }

    /** @return true if a polygon is currently selected; false otherwise */
    public boolean isPolygonSelectedInEditionMode ()
    {
        return _selectedPolygonIndex != -1;
    }

    /** @return true if a marker is currently selected; false otherwise */
    public boolean isMarkerSelectedInEditionMode ()
    {
        return _selectedMarkerIndex != -1;
    }

    /** @return the currently selected polyline's infos */
    private PolylineInfos getSelectedPolylineInfos ()
    {
        // Requires a selected polyline: with _selectedPolylineIndex at -1, get(-1) throws
        // IndexOutOfBoundsException. The same holds for the polygon and marker lookups below.
        return _mapHandler.getKmlFileInfos().getPolylinesInfos().get(_selectedPolylineIndex);
    }

    /** @return the currently selected polyline's width */
    public double getSelectedPolylineWidth ()
    {
        // While the polyline is selected, its stored width includes the increment, so a stored 9
        // reads back as 5, the width the user set.
        return getSelectedPolylineInfos().getWidth() - CLICKED_POLYLINE_WIDTH_INCREMENT;
    }

    /** @return the currently selected polyline's color */
    public int getSelectedPolylineColor ()
    {
        return getSelectedPolylineInfos().getColor();
    }

    /** @return the currently selected polygon's infos */
    private PolygonInfos getSelectedPolygonInfos ()
    {
        return _mapHandler.getKmlFileInfos().getPolygonsInfos().get(_selectedPolygonIndex);
    }

    /** @return the currently selected polygon's fill color */
    public int getSelectedPolygonFillColor ()
    {
        return getSelectedPolygonInfos().getFillColor();
    }

    /** @return the currently selected polygon's stroke width */
    public double getSelectedPolygonStrokeWidth ()
    {
        // Mirrors the polyline width getter: a selected stroke stored as 6 reads back as 2.
        return getSelectedPolygonInfos().getStrokeWidth() - CLICKED_POLYGON_WIDTH_INCREMENT;
    }

    /** @return the currently selected polygon's stroke color */
    public int getSelectedPolygonStrokeColor ()
    {
        return getSelectedPolygonInfos().getStrokeColor();
    }

    /** @return the currently selected marker's infos */
    private MarkerInfos getSelectedMarkerInfos ()
    {
        // Looks up the selected marker's model by index; if the index is out of range, it gathers
        // state for a diagnostic report before rethrowing.
        try
        {
            return _mapHandler.getKmlFileInfos().getMarkersInfos().get(_selectedMarkerIndex);
        }
        catch (IndexOutOfBoundsException e)
        {
            // Builds a snapshot of the selection indices, both list sizes, the indicator and
            // MainActivity state, including the names of queued undo and redo actions.
            MainActivity mainActivity = (MainActivity)_context;
            StringBuilder undoActionsBuilder = new StringBuilder();
            for (EditionModeAction action : mainActivity.getUndoActions())
            {
                undoActionsBuilder.append(action.getType().name()).append(" ");
            }
            StringBuilder redoActionsBuilder = new StringBuilder();
            for (EditionModeAction action : mainActivity.getRedoActions())
            {
                redoActionsBuilder.append(action.getType().name()).append(" ");
            }
            String msg = " | [DEBUG] _selectedMarkerIndex : " + _selectedMarkerIndex +
                    " | _selectedPolylineIndex : " + _selectedPolylineIndex +
                    " | _selectedPolygonIndex : " + _selectedPolygonIndex +
                    " | nb of markers : " + _mapHandler.getKmlFileInfos().getMarkersInfos().size() +
                    " | nb of markers infos : " + _mapHandler.getKmlFile().getMarkers().size() +
                    " | " + (_selectedMarkerIndicator == null ? "selected marker indicator null" : "selected marker indicator visible : " + _selectedMarkerIndicator.isVisible()) +
                    " | _isEditing : " + _isEditing +
                    " | MainActivity.isInSearchMode() : " + mainActivity.isInSearchMode() +
                    " | MainActivity.isInBulkDownloadMode() : " + mainActivity.isInBulkDownloadMode() +
                    " | MainActivity.isInitDone() : " + mainActivity.isInitDone() +
                    " | MainActivity.hasOnResumeBeenCalled() : " + mainActivity.hasOnResumeBeenCalled() +
                    " | MainActivity.isAdditionalInfosVisible() : " + mainActivity.isAdditionalInfosVisible() +
                    " | MainActivity.isAdditionalInfosRelativeToTrek() : " + mainActivity.isAdditionalInfosRelativeToTrek() +
                    " | MainActivity.hasInternetAccess() : " + mainActivity.hasInternetAccess() +
                    " | MainActivity.getUndoActions().size() : " + mainActivity.getUndoActions().size() +
                    " | MainActivity.getRedoActions().size() : " + mainActivity.getRedoActions().size() +
                    " | MainActivity undo actions : " + undoActionsBuilder.toString() +
                    " | MainActivity redo actions : " + redoActionsBuilder.toString() +
                    " | MainActivity.getUserLocationRequestedState() : " + mainActivity.getUserLocationRequestedState() +
                    " | MainActivity.isSearchingUserLocation() : " + mainActivity.isSearchingUserLocation();
            // Rethrows a new exception whose message is the original message plus the snapshot,
            // after ACRA sends it as a silent report, so the caller still fails as it would
            // without the catch.
            IndexOutOfBoundsException e1 = new IndexOutOfBoundsException(e.getMessage() + msg);
            ACRA.getErrorReporter().handleSilentException(e1); // DEBUG
            throw e1;
        }
    }

    /** @return the currently selected marker's title */
    public String getSelectedMarkerTitle ()
    {
        return getSelectedMarkerInfos().getTitle();
    }

    /** @return the currently selected marker's description */
    public String getSelectedMarkerDescription ()
    {
        return getSelectedMarkerInfos().getSnippet();
    }
    //endregion

    /** puts app in edition mode to allow polyline edition */
    public void startEditionMode ()
    {
        // Only the four map listeners are attached here; onTouch gets events only from the view
        // that this object is set on as a View.OnTouchListener.
        this._isEditing = true;

        // set map handler
        this._map.setOnMapClickListener(this);
        this._map.setOnMapLongClickListener(this);
        this._map.setOnMarkerClickListener(this);
        this._map.setOnMarkerDragListener(this);
    }

    /**
     * Exit the edition mode.
     * <br>Calls saveFile();
     */
    public void stopEditionMode ()
    {
        // Deselecting first takes the selection increment off widths and strokes, so the saved
        // file holds the user's real widths.
        unselectAll();

        // give the map listeners back to the map handler
        this._map.setOnMapClickListener((GoogleMapsMapHandler)_mapHandler);
        this._map.setOnMapLongClickListener((GoogleMapsMapHandler)_mapHandler);
        this._map.setOnMarkerClickListener((GoogleMapsMapHandler)_mapHandler);
        this._map.setOnMarkerDragListener(null);

        // remove selected marker indicator
        if (this._selectedMarkerIndicator != null)
        {
            this._selectedMarkerIndicator.remove();
            this._selectedMarkerIndicator = null;
        }

        // saveFile only starts the background save, so _isEditing turns false at once, before the
        // file is written.
        saveFile();

        this._isEditing = false;
    }

    /** Save the file in an AsyncTask. */
    private void saveFile ()
    {
        // save in AsyncTask
        AsyncTask<Void, Void, Exception> saveFile = new AsyncTask<Void, Void, Exception>()
        {
            // Progress dialog shown for the length of the save; created in onPreExecute and
            // dismissed in onPostExecute, both on the UI thread.
            private ProgressDialog dialog;

            @Override
            protected void onPreExecute()
            {
                // Indeterminate dialog with an empty title and the saving message; it is not
                // dismissed by the user, only in onPostExecute.
                dialog = ProgressDialog.show(
                        _context,
                        "",
                        _context.getString(R.string.main_activity_trek_file_edition_saving_alert_message),
                        true);
            }

            @Override
            protected Exception doInBackground(Void... params)
            {
                try
                {
                    // Bounds are recomputed from the current features and copied onto the KML file
                    // before the save, so added or moved points are inside the saved bounds.
                    _mapHandler.getKmlFileInfos().updateBounds();
                    _mapHandler.getKmlFile().setBounds(_mapHandler.getKmlFileInfos().getBounds());
                    _mapHandler.getKmlFileInfos().save(_context);
                }
                catch (ParserConfigurationException | TransformerException | IOException e)
                {
                    // Failures are reported, and onPostExecute tells the user once the dialog
                    // closes.
                    ACRA.getErrorReporter().handleSilentException(e);
                    e.printStackTrace();
                    return e;
                }

                // A null result means success; any caught exception is passed to onPostExecute
                // instead of being thrown on the worker thread.
                return null;
            }

            @Override
            protected void onPostExecute(final Exception exception)
            {
                // The dialog is always dismissed; a failed save also shows a long toast, while the
                // error itself was already reported from the background thread.
                dialog.dismiss();
                if (exception != null)
                {
                    Toast.makeText(_context, R.string.main_activity_trek_file_edition_saving_error, Toast.LENGTH_LONG).show();
                }
            }
        };
        // Runs on the shared thread pool instead of the default serial executor, so the save does
        // not wait behind other AsyncTasks.
        saveFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //region Momentum edition register and management
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // performClick on ACTION_UP keeps click and accessibility handling working for a view
        // whose touch events this listener handles.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            v.performClick();
        }

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN :
            {
                // The down position in screen pixels; ACTION_MOVE measures drag distance from it.
                this._clickedPoint = new Point(event.getX(), event.getY());

                // A new touch cancels any long click still pending from the previous one.
                this._mapLongClickHandler.removeCallbacksAndMessages(null);

                // With no polyline or polygon selected there is no vertex to drag; breaking out
                // returns false, so the map handles the gesture normally.
                if (_selectedPolylineIndex == -1 && _selectedPolygonIndex == -1)
                {
                    break;
                }
                final LatLng click = this._map.getProjection().fromScreenLocation(new android.graphics.Point((int)event.getX(), (int)event.getY()));
                // The tolerance is the map distance across the diagonal of a 30 by 30 pixel square
                // centred on the touch (about 42 pixels), so it shrinks in map units as the user
                // zooms in.
                android.graphics.Point hitSquareTopLeft = new android.graphics.Point((int) event.getX() - MOVE_POINT_MIN_DISTANCE, (int) event.getY() - MOVE_POINT_MIN_DISTANCE);
                android.graphics.Point hitSquareBottomRight = new android.graphics.Point((int) event.getX() + MOVE_POINT_MIN_DISTANCE, (int) event.getY() + MOVE_POINT_MIN_DISTANCE);
                LatLng hitSquareTopLeftLatLng = this._map.getProjection().fromScreenLocation(hitSquareTopLeft);
                LatLng hitSquareBottomRightLatLng = this._map.getProjection().fromScreenLocation(hitSquareBottomRight);
                double distance = Utils.distance(hitSquareTopLeftLatLng, hitSquareBottomRightLatLng);

                // Taken just before the long click is scheduled, for the camera check in the
                // delayed runnable.
                this._mapLongClickCameraPosition = this._map.getCameraPosition();
                this._mapLongClickHandler.removeCallbacksAndMessages(null);

                if (_selectedPolylineIndex != -1)
                {
                    // Searches the selected polyline's vertices in order; the first vertex within
                    // tolerance is picked, even if a later one is closer.
                    _selectedPolylinePointIndex = -1;
                    List<LatLng> points = getSelectedPolylineInfos().getPoints();
                    for (int i = 0; i < points.size(); i++)
                    {
                        final LatLng point = points.get(i);
                        if (Utils.distance(click, point) <= distance)
                        {
                            _selectedPolylinePointIndex = i;
                            // The vertex's position before any drag is kept so ACTION_UP can
                            // report both the before and the after position.
                            _clickedLatLng = point;

                            // If the finger stays put for 500 ms, onMapLongClick runs with a
                            // vertex selected, which removes that vertex or hides the whole
                            // polyline.
                            _mapLongClickHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (_map.getCameraPosition().equals(_mapLongClickCameraPosition))
                                    {
                                        onMapLongClick(click);
                                    }
                                }
                            }, LONG_CLICK_DELAY);

                            // Returning true consumes the down event, so the view under this
                            // listener does not start panning while a vertex is being dragged.
                            return true;
                        }
                    }
                }
                // Reached only when no polyline vertex was hit; polygon points include the closing
                // repeat of the first vertex, but index 0 always matches first.
                if (_selectedPolygonIndex != -1)
                {
                    _selectedPolygonPointIndex = -1;
                    List<LatLng> points = getSelectedPolygonInfos().getPoints();
                    for (int i = 0; i < points.size(); i++)
                    {
                        final LatLng point = points.get(i);
                        if (Utils.distance(click, point) <= distance)
                        {
                            _selectedPolygonPointIndex = i;
                            _clickedLatLng = point;

                            _mapLongClickHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (_map.getCameraPosition().equals(_mapLongClickCameraPosition))
                                    {
                                        onMapLongClick(click);
                                    }
                                }
                            }, LONG_CLICK_DELAY);

                            return true;
                        }
                    }
                }
                break;
            }
            // Reports the drag result for whichever vertex was grabbed on ACTION_DOWN; a tap on a
            // vertex with no drag reports a move whose before and after positions are equal.
            case MotionEvent.ACTION_UP :
                this._mapLongClickHandler.removeCallbacksAndMessages(null);

                if (_selectedPolylineIndex != -1 && _selectedPolylinePointIndex != -1)
                {
                    // dispatch action to listener
                    final LatLng positionAfterLatLng = getSelectedPolylineInfos().getPoints().get(_selectedPolylinePointIndex);
                    // Points carry latitude as x and longitude as y; redoAction and undoAction
                    // rebuild LatLngs in the same order.
                    final Point positionBefore = new Point(_clickedLatLng.latitude, _clickedLatLng.longitude);
                    final Point positionAfter = new Point(positionAfterLatLng.latitude, positionAfterLatLng.longitude);
                    _listener.onPolylinePointMoved(_selectedPolylineIndex, _selectedPolylinePointIndex, positionBefore, positionAfter);
                }
                if (_selectedPolygonIndex != -1 && _selectedPolygonPointIndex != -1)
                {
                    // dispatch action to listener
                    final LatLng positionAfterLatLng = getSelectedPolygonInfos().getPoints().get(_selectedPolygonPointIndex);
                    final Point positionBefore = new Point(_clickedLatLng.latitude, _clickedLatLng.longitude);
                    final Point positionAfter = new Point(positionAfterLatLng.latitude, positionAfterLatLng.longitude);
                    _listener.onPolygonPointMoved(_selectedPolygonIndex, _selectedPolygonPointIndex, positionBefore, positionAfter);
                }
                break;
            case MotionEvent.ACTION_MOVE :
                // Movement under 15 pixels from the down point is swallowed, so small jitter
                // neither drags a vertex nor cancels the pending long click.
                if (Utils.distance(_clickedPoint, new Point(event.getX(), event.getY())) < MOVE_POINT_MIN_DISTANCE)
                {
                    return true;
                }
                // Once a real drag starts, the long click is cancelled so the dragged vertex is
                // not removed.
                this._mapLongClickHandler.removeCallbacksAndMessages(null);

                if (_selectedPolylineIndex != -1 && _selectedPolylinePointIndex != -1)
                {
                    // Converts the touch point, raised by MOVE_POINT_OFFSET pixels, to map
                    // coordinates for the vertex's new position.
                    LatLng click = this._map.getProjection().fromScreenLocation(new android.graphics.Point((int)event.getX(), (int)event.getY() - MOVE_POINT_OFFSET));
                    // The point list is copied, edited and passed to setPolylinePoints, which
                    // updates the drawn polyline and its model together.
                    ArrayList<LatLng> points = new ArrayList<>(getSelectedPolylineInfos().getPoints());
                    points.set(_selectedPolylinePointIndex, click);
                    setPolylinePoints(_selectedPolylineIndex, points);
                    return true;
                }
                if (_selectedPolygonIndex != -1 && _selectedPolygonPointIndex != -1)
                {
                    LatLng click = this._map.getProjection().fromScreenLocation(new android.graphics.Point((int)event.getX(), (int)event.getY() - MOVE_POINT_OFFSET));
                    ArrayList<LatLng> points = new ArrayList<>(getSelectedPolygonInfos().getPoints());
                    points.set(_selectedPolygonPointIndex, click);
                    // Keeps the ring closed: index 0 and the last index hold the same vertex, so
                    // moving A in [A,B,C,A] to A' gives [A',B,C,A'].
                    if (_selectedPolygonPointIndex == 0)
                    {
                        points.set(points.size() - 1, click);
                    }
                    if (_selectedPolygonPointIndex == points.size() - 1)
                    {
                        points.set(0, click);
                    }
                    setPolygonPoints(_selectedPolygonIndex, points);
                    return true;
                }
                break;
            default :
                break;
        }

        // Unhandled events return false so the map view keeps its own gestures.
        return false;
    }

    @Override
    public void onMapClick(LatLng clickLatLng)
    {
        // A completed tap cancels any long click scheduled from the same touch.
        this._mapLongClickHandler.removeCallbacksAndMessages(null);

        // unselect previously selected elements
        unselectAll();

        // find out if a polyline has been clicked
        android.graphics.Point clickPoint = this._map.getProjection().toScreenLocation(clickLatLng);
        android.graphics.Point hitSquareTopLeft = new android.graphics.Point(clickPoint.x - MOVE_POINT_MIN_DISTANCE, clickPoint.y - MOVE_POINT_MIN_DISTANCE);
        android.graphics.Point hitSquareBottomRight = new android.graphics.Point(clickPoint.x + MOVE_POINT_MIN_DISTANCE, clickPoint.y + MOVE_POINT_MIN_DISTANCE);
        LatLng hitSquareTopLeftLatLng = this._map.getProjection().fromScreenLocation(hitSquareTopLeft);
        LatLng hitSquareBottomRightLatLng = this._map.getProjection().fromScreenLocation(hitSquareBottomRight);
        double distance = Utils.distance(hitSquareTopLeftLatLng, hitSquareBottomRightLatLng);

        // Polylines are tested before polygons, so a polyline crossing a polygon wins, and the
        // first polyline in list order is chosen.
        int polylineIndex = -1;
        ArrayList<PolylineInfos> polylinesInfos = _mapHandler.getKmlFileInfos().getPolylinesInfos();
        for (int i = 0; i < polylinesInfos.size(); i++)
        {
            PolylineInfos p = polylinesInfos.get(i);
            // A null visibility counts as visible; hidden features, including those removed in
            // this mode, cannot be selected.
            if (p.isVisible() == null || p.isVisible())
            {
                List<LatLng> points = p.getPoints(); // gets directly the actual polyline points
                // Each consecutive pair of vertices is tested as a segment, so a polyline with
                // fewer than two points can never be hit.
                for (int j = 0; j < points.size() - 1; j++)
                {
                    LatLng v = points.get(j);
                    LatLng w = points.get(j + 1);
                    if (Utils.distanceToSegment(clickLatLng, v, w) <= distance)
                    {
                        polylineIndex = i;
                        break;
                    }
                }
                if (polylineIndex != -1)
                {
                    break;
                }
            }
        }

        if (polylineIndex == -1)
        {
            // if not, then find out if a polygon has been clicked
            int polygonIndex = -1;
            ArrayList<PolygonInfos> polygons = _mapHandler.getKmlFileInfos().getPolygonsInfos();
            for (int i = 0; i < polygons.size(); i++)
            {
                PolygonInfos p = polygons.get(i);
                if (p.isVisible() == null || p.isVisible())
                {
                    // Polygons are hit only by a tap inside them, with no tolerance; the first
                    // visible polygon containing the tap is selected.
                    if (p.contains(clickLatLng))
                    {
                        polygonIndex = i;
                        break;
                    }
                }
            }

            if (polygonIndex != -1)
            {
                onPolygonSelected(polygonIndex);
            }
            else
            {
                // Nothing was hit; the listener is told that the selection is now empty.
                onNothingSelected();
            }
        }
        else
        {
            onPolylineSelected(polylineIndex);
        }
    }

    @Override
    public void onMapLongClick(LatLng clickLatLng)
    {
        // Chooses among four cases by selection state: a grabbed polyline vertex, a selected
        // polyline, a grabbed polygon vertex, a selected polygon. With none of these it offers to
        // add a new feature.
        if (_selectedPolylineIndex != -1 && _selectedPolylinePointIndex != -1)
        {
            ArrayList<LatLng> points = new ArrayList<>(getSelectedPolylineInfos().getPoints());
            // Removal needs at least three points so at least two remain; a two-point polyline is
            // hidden whole instead.
            if (points.size() >= 3)
            {
                // Time stamps and altitudes are parallel lists to the points, so the same index is
                // removed from each present list, and the removed values go to the listener for
                // undo.
                ArrayList<Date> timeStamps = null;
                ArrayList<Double> altitudes = null;
                Date timeStamp = null;
                Double altitude = null;
                if (getSelectedPolylineInfos().getTimeStamps() != null)
                {
                    timeStamps = new ArrayList<>(getSelectedPolylineInfos().getTimeStamps());
                    timeStamp = timeStamps.get(_selectedPolylinePointIndex);
                    timeStamps.remove(_selectedPolylinePointIndex);
                }
                if (getSelectedPolylineInfos().getAltitudes() != null)
                {
                    altitudes = new ArrayList<>(getSelectedPolylineInfos().getAltitudes());
                    altitude = altitudes.get(_selectedPolylinePointIndex);
                    altitudes.remove(_selectedPolylinePointIndex);
                }
                LatLng removedPoint = points.remove(_selectedPolylinePointIndex);
                setPolylinePoints(_selectedPolylineIndex, points, timeStamps, altitudes);

                // The removed vertex is reported, not the long-click location, so undo puts it back.
                _listener.onPolylinePointRemoved(_selectedPolylineIndex, _selectedPolylinePointIndex, new Point(removedPoint.latitude, removedPoint.longitude), timeStamp, altitude);
            }
            else
            {
                // Order matters: the polyline is hidden, its index is copied, and only then does
                // unselectAll restore the width and clear the index.
                setPolylineVisibility(_selectedPolylineIndex, false);
                int index = _selectedPolylineIndex; // avoid unselectAll setting _selectedPolylineIndex to -1
                unselectAll();

                _listener.onPolylineRemoved(index);
            }

            // Clears the grabbed vertex so a later ACTION_UP does not report a move for it.
            _selectedPolylinePointIndex = -1;
        }
        else if (_selectedPolylineIndex != -1)
        {
            // Extends the polyline at whichever end point is nearer to the long click; ties go to
            // the front.
            PolylineInfos infos = getSelectedPolylineInfos();
            ArrayList<LatLng> points = new ArrayList<>(infos.getPoints());
            LatLng first = points.get(0);
            LatLng last = points.get(points.size() - 1);
            double distanceFromFirst = Utils.distance(clickLatLng, first);
            double distanceFromLast = Utils.distance(clickLatLng, last);

            // insert the new point where it is the nearest from the end points
            int index;
            if (distanceFromFirst > distanceFromLast)
            {
                // Appending uses the copy's size before insertion, so the new point becomes the
                // last element.
                index = points.size();
            }
            else
            {
                index = 0;
            }
            points.add(index, clickLatLng);

            // speed is supposed to be constant; therefore, compute the time stamp for the nearest end point, and deduce the one of the inserted point
            ArrayList<Date> timeStamps = null;
            ArrayList<Double> altitudes = null;
            // A time stamp is interpolated only when both end stamps are set; it assumes constant
            // speed over the whole polyline.
            if (infos.getTimeStamps() != null && infos.getTimeStamps().get(0) != null && infos.getTimeStamps().get(infos.getTimeStamps().size() - 1) != null)
            {
                int nearestPointIndex;
                if (distanceFromFirst > distanceFromLast)
                {
                    nearestPointIndex = infos.getPoints().size() - 1;
                }
                else
                {
                    nearestPointIndex = 0;
                }

                // The id is read from the drawn polyline at the same index, since the length is
                // looked up by id on the map handler.
                String polylineId = _mapHandler.getKmlFile().getPolylines().get(_selectedPolylineIndex).getId();
                double distance = _mapHandler.getPolylineLength(polylineId);
                long duration = infos.getTimeStamps().get(infos.getTimeStamps().size() - 1).getTime() - infos.getTimeStamps().get(0).getTime();
                // Speed is the polyline length divided by milliseconds from first to last stamp: a
                // length of 1000 over 500000 ms gives 0.002.
                double averageSpeed = distance / duration;

                LatLng firstOrLast = infos.getPoints().get(nearestPointIndex);
                // The offset is the distance from the nearest end point divided by that speed: 100
                // m at 0.002 gives 50000 ms.
                long time = (long)(Utils.distanceInMeters(firstOrLast, clickLatLng) / averageSpeed);
                Date newDate = new Date();
                // The offset is subtracted from the first stamp when prepending and added to the
                // last stamp when appending, so the new stamp extends the track in time.
                newDate.setTime((nearestPointIndex == 0 ? -1 : 1) * time + infos.getTimeStamps().get(nearestPointIndex).getTime());

                timeStamps = new ArrayList<>(infos.getTimeStamps());
                timeStamps.add(index, newDate);
            }
            else if (infos.getTimeStamps() != null)
            {
                // Without end time stamps no speed is known, so the new point gets none.
                timeStamps = new ArrayList<>(infos.getTimeStamps());
                timeStamps.add(index, null);
            }
            if (infos.getAltitudes() != null)
            {
                altitudes = new ArrayList<>(infos.getAltitudes());
                // The new point's altitude is unknown, so a null keeps the altitude list the same
                // length as the points.
                altitudes.add(index, null);
            }

            setPolylinePoints(_selectedPolylineIndex, points, timeStamps, altitudes);

            // dispatch action to listener
            _listener.onPolylinePointAdded(_selectedPolylineIndex, distanceFromFirst > distanceFromLast ? points.size() - 1 : 0, new Point(clickLatLng.latitude, clickLatLng.longitude));
        }
        else if (_selectedPolygonIndex != -1 && _selectedPolygonPointIndex != -1)
        {
            ArrayList<LatLng> points = new ArrayList<>(getSelectedPolygonInfos().getPoints());
            // A ring of five entries has four distinct vertices; below that, removing one would
            // leave fewer than three, so the polygon is hidden instead.
            if (points.size() >= 5)
            {
                LatLng removedPoint = points.get(_selectedPolygonPointIndex);
                // For [A,B,C,D,A], removing index 0 gives [B,C,D,A], dropping the old closing A
                // gives [B,C,D], and re-closing gives [B,C,D,B].
                if (_selectedPolygonPointIndex == 0)
                {
                    points.remove(_selectedPolygonPointIndex);
                    points.remove(points.size() - 1);
                    points.add(points.get(0));
                }
                else if (_selectedPolygonPointIndex == points.size() - 1)
                {
                    points.remove(_selectedPolygonPointIndex);
                    points.remove(0);
                    points.add(points.get(0));
                }
                else
                {
                    points.remove(_selectedPolygonPointIndex);
                }
                setPolygonPoints(_selectedPolygonIndex, points);

                // Sends the grabbed index before removal and the removed position; undo uses both
                // to rebuild the ring.
                _listener.onPolygonPointRemoved(_selectedPolygonIndex, _selectedPolygonPointIndex, new Point(removedPoint.latitude, removedPoint.longitude));
            }
            else
            {
                // As with polylines, the index is copied after hiding and before unselectAll
                // clears it.
                setPolygonVisibility(_selectedPolygonIndex, false);
                int index = _selectedPolygonIndex; // avoid unselectAll setting _selectedPolygonIndex to -1
                unselectAll();

                _listener.onPolygonRemoved(index);
            }

            _selectedPolygonPointIndex = -1;
        }
        else if (_selectedPolygonIndex != -1)
        {
            // Finds the two vertices nearest the long click and inserts the new point between
            // them.
            ArrayList<LatLng> points = new ArrayList<>(getSelectedPolygonInfos().getPoints());

            LatLng nearest1 = null;
            LatLng nearest2 = null;
            int nearest1Index = -1;
            int nearest2Index = -1;
            // Only distinct vertices are scanned; the first two seed the pair, and each later
            // vertex replaces the farther one of the pair when it is closer than either.
            for (int i = 0; i < points.size() - 1; i++) // last point is a repetition
            {
                LatLng point = points.get(i);
                if (nearest1 == null)
                {
                    nearest1 = point;
                    nearest1Index = i;
                }
                else if (nearest2 == null)
                {
                    nearest2 = point;
                    nearest2Index = i;
                }
                else
                {
                    double distanceToPoint = Utils.distance(clickLatLng, point);
                    double distanceToNearest1 = Utils.distance(clickLatLng, nearest1);
                    double distanceToNearest2 = Utils.distance(clickLatLng, nearest2);
                    if (distanceToPoint < distanceToNearest1 || distanceToPoint < distanceToNearest2)
                    {
                        if (distanceToNearest1 < distanceToNearest2)
                        {
                            nearest2 = point;
                            nearest2Index = i;
                        }
                        else
                        {
                            nearest1 = point;
                            nearest1Index = i;
                        }
                    }
                }
            }
            // When the pair is the first and last distinct vertex, the closing edge was hit, so
            // the point goes before the closing repeat: in [A,B,C,D,A] with A and D nearest, the
            // index becomes 4 and the ring becomes [A,B,C,D,X,A].
            if (nearest1Index == 0 && nearest2Index == points.size() - 2)
            {
                nearest1Index = points.size() - 1;
            }
            else if (nearest1Index == points.size() - 2 && nearest2Index == 0)
            {
                nearest2Index = points.size() - 1;
            }
            // Otherwise the point goes right after the lower of the two indices: for B (1) and C
            // (2), it lands at 2.
            int index = Math.min(nearest1Index, nearest2Index) + 1;
            points.add(index, clickLatLng);

            setPolygonPoints(_selectedPolygonIndex, points);

            // dispatch action to listener
            _listener.onPolygonPointAdded(_selectedPolygonIndex, index, new Point(clickLatLng.latitude, clickLatLng.longitude));
        }
        else
        {
            // No feature is selected here, so a long click on the map offers to add a new feature
            // at that point after a short vibration.
            Vibrator v = (Vibrator)_context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50); // vibration only works if app has VIBRATE permission

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setTitle(R.string.main_activity_add_new_feature_dialog_title);
            String[] options = new String[] {
                    _context.getString(R.string.main_activity_menu_action_edit_trek_add_marker),
                    _context.getString(R.string.main_activity_menu_action_edit_trek_add_polyline),
                    _context.getString(R.string.main_activity_menu_action_edit_trek_add_polygon)};
            builder.setItems(options, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The option order decides the case: 0 adds a marker, 1 a polyline, 2 a
                    // polygon. The LatLng overloads do not deselect by themselves, which is why
                    // unselectAll runs first.
                    unselectAll();
                    switch (which)
                    {
                        case 0: // add marker
                            addMarker(clickLatLng);
                            break;
                        case 1: // add polyline
                            addPolyline(clickLatLng);
                            break;
                        case 2: // add polygon
                            addPolygon(clickLatLng);
                            break;
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // The selection indicator is itself a map marker; a click on it is ignored, so the current
        // selection stays.
        if (!marker.equals(_selectedMarkerIndicator)) // do not intercept selected marker indicator clicks
        {
            this._mapLongClickHandler.removeCallbacksAndMessages(null);

            unselectAll();

            // Identity lookup in the file's marker list gives the index shared with the model
            // list; markers that are not in the list give -1 and leave nothing selected.
            int index = _mapHandler.getKmlFile().getMarkers().indexOf(marker);

            if (index != -1) // false if the marker is not one of the file's markers
            {
                onMarkerSelected(index);
            }
        }
        // Always consuming the click stops the map from showing the info window or moving the
        // camera to the marker.
        return true; // consume click (avoid info bubble)
    }

    @Override
    public void onMarkerDragStart(Marker marker)
    {
        // Relies on the indicator existing: only a selected marker is made draggable, and
        // selecting one creates the indicator.
        _mapLongClickHandler.removeCallbacksAndMessages(null);
        this._selectedMarkerIndicator.setVisible(false);
    }

    @Override
    public void onMarkerDrag(Marker marker)
    {

    }

    @Override
    public void onMarkerDragEnd(Marker marker)
    {
        // The previous position is read from the model before setMarkerPosition overwrites it, so
        // the listener gets the before and after pair for undo.
        int index = _mapHandler.getKmlFile().getMarkers().indexOf(marker);

        // log before state
        LatLng previousPositionLatLng = _mapHandler.getKmlFileInfos().getMarkersInfos().get(_selectedMarkerIndex).getPosition();

        setMarkerPosition(index, marker.getPosition());


        // The indicator was hidden at drag start; it is moved to the drop point and shown again.
        this._selectedMarkerIndicator.setPosition(marker.getPosition());
        this._selectedMarkerIndicator.setVisible(true);

        // dispatch action to listener
        _listener.onMarkerMoved(_selectedMarkerIndex,
                new Point(previousPositionLatLng.latitude, previousPositionLatLng.longitude),
                new Point(marker.getPosition().latitude, marker.getPosition().longitude));
    }
    //endregion

    //region Steady edition register and management
    private void onPolylineSelected (int index)
    {
        // The index must be set first, because getSelectedPolylineInfos reads it.
        this._selectedPolylineIndex = index;

        PolylineInfos infos = getSelectedPolylineInfos();
        double currentWidth = infos.getWidth();
        // Selection widens the line: a width of 5 is drawn and stored as 9 until unselectAll takes
        // 4 off.
        double newWidth = currentWidth + CLICKED_POLYLINE_WIDTH_INCREMENT;
        setPolylineWidth(_selectedPolylineIndex, newWidth);

        // dispatch to listener
        _listener.onPolylineSelectedInEditionMode();
    }

    private void onPolygonSelected (int index)
    {
        this._selectedPolygonIndex = index;

        PolygonInfos infos = getSelectedPolygonInfos();
        double currentWidth = infos.getStrokeWidth();
        double newWidth = currentWidth + CLICKED_POLYGON_WIDTH_INCREMENT;
        setPolygonStrokeWidth(_selectedPolygonIndex, newWidth);

        // dispatch to listener
        _listener.onPolygonSelectedInEditionMode();
    }

    private void onMarkerSelected (int index)
    {
        // An out-of-range index is reported silently and the method goes on, so
        // getSelectedMarkerInfos then throws with its fuller diagnostic message.
        if (index == -1 || index >= _mapHandler.getKmlFile().getMarkers().size())
        {
            ACRA.getErrorReporter().handleSilentException(new Exception("[DEBUG] onMarkerSelected received index " + index + " while there are " + _mapHandler.getKmlFile().getMarkers().size() + " markers"));
        }

        this._selectedMarkerIndex = index;

        // get selected marker's infos
        MarkerInfos infos = getSelectedMarkerInfos();

        // get selected marker itself
        Marker marker = _mapHandler.getKmlFile().getMarkers().get(_selectedMarkerIndex);

        // Places the selection indicator over the marker, aligned with the marker's hot spot.
        stickSelectedMarkerIndicatorOnMarker(infos);

        // set marker draggable
        marker.setDraggable(true);

        // dispatch to listener
        _listener.onMarkerSelectedInEditionMode();
    }

    private void onNothingSelected ()
    {
        _listener.onNothingSelectedInEditionMode();
    }

    /** unselect previously selected feature (polyline, polygon or marker) */
    private void unselectAll ()
    {
        // if a polyline was selected, remove hover effect
        if (_selectedPolylineIndex != -1)
        {
            // Takes the selection increment off the width, returning a stored 9 to 5.
            PolylineInfos infos = getSelectedPolylineInfos();
            double currentWidth = infos.getWidth();
            double newWidth = currentWidth - CLICKED_POLYLINE_WIDTH_INCREMENT;
            setPolylineWidth(_selectedPolylineIndex, newWidth);
        }

        // if a polygon was selected, remove hover effect
        if (_selectedPolygonIndex != -1)
        {
            PolygonInfos infos = getSelectedPolygonInfos();
            double currentWidth = infos.getStrokeWidth();
            double newWidth = currentWidth - CLICKED_POLYGON_WIDTH_INCREMENT;
            setPolygonStrokeWidth(_selectedPolygonIndex, newWidth);
        }

        // if a marker was selected, remove hover effect and unset marker draggable
        if (_selectedMarkerIndex != -1)
        {
            // Removes the indicator from the map and makes the marker static again; an
            // out-of-range index gets the same diagnostic report and rethrow as
            // getSelectedMarkerInfos.
            _selectedMarkerIndicator.remove();
            try
            {
                _mapHandler.getKmlFile().getMarkers().get(_selectedMarkerIndex).setDraggable(false);
            }
            catch (IndexOutOfBoundsException e)
            {
                MainActivity mainActivity = (MainActivity)_context;
                StringBuilder undoActionsBuilder = new StringBuilder();
                for (EditionModeAction action : mainActivity.getUndoActions())
                {
                    undoActionsBuilder.append(action.getType().name()).append(" ");
                }
                StringBuilder redoActionsBuilder = new StringBuilder();
                for (EditionModeAction action : mainActivity.getRedoActions())
                {
                    redoActionsBuilder.append(action.getType().name()).append(" ");
                }
                String msg = " | [DEBUG] _selectedMarkerIndex : " + _selectedMarkerIndex +
                        " | _selectedPolylineIndex : " + _selectedPolylineIndex +
                        " | _selectedPolygonIndex : " + _selectedPolygonIndex +
                        " | nb of markers : " + _mapHandler.getKmlFileInfos().getMarkersInfos().size() +
                        " | nb of markers infos : " + _mapHandler.getKmlFile().getMarkers().size() +
                        " | " + (_selectedMarkerIndicator == null ? "selected marker indicator null" : "selected marker indicator visible : " + _selectedMarkerIndicator.isVisible()) +
                        " | _isEditing : " + _isEditing +
                        " | MainActivity.isInSearchMode() : " + mainActivity.isInSearchMode() +
                        " | MainActivity.isInBulkDownloadMode() : " + mainActivity.isInBulkDownloadMode() +
                        " | MainActivity.isInitDone() : " + mainActivity.isInitDone() +
                        " | MainActivity.hasOnResumeBeenCalled() : " + mainActivity.hasOnResumeBeenCalled() +
                        " | MainActivity.isAdditionalInfosVisible() : " + mainActivity.isAdditionalInfosVisible() +
                        " | MainActivity.isAdditionalInfosRelativeToTrek() : " + mainActivity.isAdditionalInfosRelativeToTrek() +
                        " | MainActivity.hasInternetAccess() : " + mainActivity.hasInternetAccess() +
                        " | MainActivity.getUndoActions().size() : " + mainActivity.getUndoActions().size() +
                        " | MainActivity.getRedoActions().size() : " + mainActivity.getRedoActions().size() +
                        " | MainActivity undo actions : " + undoActionsBuilder.toString() +
                        " | MainActivity redo actions : " + redoActionsBuilder.toString() +
                        " | MainActivity.getUserLocationRequestedState() : " + mainActivity.getUserLocationRequestedState() +
                        " | MainActivity.isSearchingUserLocation() : " + mainActivity.isSearchingUserLocation();
                IndexOutOfBoundsException e1 = new IndexOutOfBoundsException(e.getMessage() + msg);
                ACRA.getErrorReporter().handleSilentException(e1); // DEBUG
                throw e1;
            }
        }

        // The indices are cleared only after the widths are restored, since the restore steps read
        // them.
        this._selectedPolylineIndex = -1;
        this._selectedPolygonIndex = -1;
        this._selectedMarkerIndex = -1;
    }
    //endregion

    //region Polyline utils (outside of edition register i.e. independent of user's focused/selected features)
    /** add a new visible polyline at the center of the map and select it */
    public void addPolyline ()
    {
        unselectAll(); // the new feature takes the selection
        // Uses the centre of the map fragment's view, in pixels, as the new feature's location.
        android.graphics.Point p = new android.graphics.Point(_mapFragment.getView().getWidth() / 2, _mapFragment.getView().getHeight() / 2);
        LatLng latLng  = this._map.getProjection().fromScreenLocation(p);

        addPolyline(latLng);
    }

    /** add a new visible polyline with 3 points at the provided location (latLng) and select it */
    public void addPolyline (LatLng latLng1)
    {
        // Builds a three-point chevron with the given point as its apex and two points 50 pixels
        // below it, one to the left and one to the right; the pixel offsets keep its size on
        // screen the same at any zoom.
        android.graphics.Point p1 = this._map.getProjection().toScreenLocation(latLng1);
        android.graphics.Point p2 = new android.graphics.Point(p1.x - 50, p1.y + 50);
        android.graphics.Point p3 = new android.graphics.Point(p1.x + 50, p1.y + 50);
        LatLng latLng2  = this._map.getProjection().fromScreenLocation(p2);
        LatLng latLng3  = this._map.getProjection().fromScreenLocation(p3);

        PolylineInfos polylineInfos = new PolylineInfos();
        // The z-index is one above the highest overlay map source, so the new feature draws over
        // overlays.
        polylineInfos.setZIndex((int) _mapHandler.getMaxOverlayMapSourceZIndex() + 1);
        polylineInfos.getPoints().add(latLng2);
        polylineInfos.getPoints().add(latLng1);
        polylineInfos.getPoints().add(latLng3);
        polylineInfos.setWidth(5.0);
        polylineInfos.setColor(Color.BLACK);
        PolylineOptions options = new PolylineOptions();
        options.zIndex(_mapHandler.getMaxOverlayMapSourceZIndex() + 1);
        options.addAll(polylineInfos.getPoints());
        options.width(5);
        options.color(Color.BLACK);
        // The drawn polyline and its model are added at the end of their lists, keeping both lists
        // on the same index.
        Polyline polyline = this._map.addPolyline(options);
        this._mapHandler.getKmlFileInfos().getPolylinesInfos().add(polylineInfos);
        this._mapHandler.getKmlFile().getPolylines().add(polyline);

        int index = _mapHandler.getKmlFileInfos().getPolylinesInfos().size() - 1;

        // Selecting the new polyline adds the increment to its width of 5; the listener then
        // records the addition for undo.
        onPolylineSelected(index);

        // dispatch to listener
        _listener.onPolylineAdded(index);
    }

    /** hide currently selected polyline and deselect it */
    public void removeSelectedPolyline ()
    {
        // The index is copied before unselectAll clears it. The polyline is only hidden and stays
        // in both lists, so recorded indices keep pointing at the same feature.
        int index = _selectedPolylineIndex; // avoid unselectAll setting _selectedPolylineIndex to -1
        unselectAll();
        setPolylineVisibility(index, false);

        _listener.onPolylineRemoved(index);
    }

    /**
     * Update the polyline at selectedPolylineIndex with new parameters.
     * @param width value for PolylineInfos.width
     * @param color value for PolylineInfos.color
     */
    public void setSelectedPolylineAttributes (double width, int color)
    {
        // Both widths get the increment because the polyline is still selected: a chosen width of
        // 5 is stored as 9, and unselectAll later brings it back to 5.
        PolylineInfos infos = _mapHandler.getKmlFileInfos().getPolylinesInfos().get(_selectedPolylineIndex);
        Polyline polyline = _mapHandler.getKmlFile().getPolylines().get(_selectedPolylineIndex);

        infos.setWidth(CLICKED_POLYLINE_WIDTH_INCREMENT + width);
        infos.setColor(color);

        polyline.setWidth((float)width + CLICKED_POLYLINE_WIDTH_INCREMENT);
        polyline.setColor(color);
    }

    /** utility method for selection and action redo and undo */
    private void setPolylineWidth (int index, double width)
    {
        // Writes the same width to the drawn polyline and to its model, so the saved file matches
        // the screen.
        _mapHandler.getKmlFile().getPolylines().get(index).setWidth((float) width);
        _mapHandler.getKmlFileInfos().getPolylinesInfos().get(index).setWidth(width);
    }

    /** utility method for action redo and undo */
    private void setPolylinePoints (int index, ArrayList<LatLng> points)
    {
        // Replaces points on both sides but leaves time stamps and altitudes alone, so it is used
        // only for moves that keep the point count.
        _mapHandler.getKmlFile().getPolylines().get(index).setPoints(points);
        _mapHandler.getKmlFileInfos().getPolylinesInfos().get(index).setPoints(points);
    }

    /** utility method for action redo and undo */
    private void setPolylinePoints (int index, ArrayList<LatLng> points, ArrayList<Date> timeStamps, ArrayList<Double> altitudes)
    {
        // Used when the point count changes; a null time stamp or altitude list is set as null on
        // the model.
        _mapHandler.getKmlFile().getPolylines().get(index).setPoints(points);
        _mapHandler.getKmlFileInfos().getPolylinesInfos().get(index).setPoints(points);
        _mapHandler.getKmlFileInfos().getPolylinesInfos().get(index).setTimeStamps(timeStamps);
        _mapHandler.getKmlFileInfos().getPolylinesInfos().get(index).setAltitudes(altitudes);
    }

    /** utility method for action redo and undo */
    private void setPolylineVisibility (int index, boolean visible)
    {
        // Changes visibility in both places; hidden features stay in the lists and are skipped by
        // hit tests.
        _mapHandler.getKmlFile().getPolylines().get(index).setVisible(visible);
        _mapHandler.getKmlFileInfos().getPolylinesInfos().get(index).setVisible(visible);
    }
    //endregion

    //region Polygon utils (outside of edition register i.e. independent of user's focused/selected features)
    /** add a new visible polygon with 3 points at the center of the map */
    public void addPolygon ()
    {
        unselectAll(); // the new feature takes the selection
        android.graphics.Point p = new android.graphics.Point(_mapFragment.getView().getWidth() / 2, _mapFragment.getView().getHeight() / 2);
        LatLng latLng = this._map.getProjection().fromScreenLocation(p);

        addPolygon(latLng);
    }

    /** add a new visible polygon with 3 points around the provided location (latLng) and select it */
    public void addPolygon (LatLng latLng1)
    {
        // Builds a triangle from the given point and two points 50 pixels below it to the right
        // and left, with the same pixel-based sizing as new polylines.
        android.graphics.Point p1 = _map.getProjection().toScreenLocation(latLng1);
        android.graphics.Point p2 = new android.graphics.Point(p1.x - 50, p1.y + 50);
        android.graphics.Point p3 = new android.graphics.Point(p1.x + 50, p1.y + 50);
        LatLng latLng2  = _map.getProjection().fromScreenLocation(p2);
        LatLng latLng3  = _map.getProjection().fromScreenLocation(p3);

        PolygonInfos polygonInfos = new PolygonInfos();
        polygonInfos.setZIndex((int)_mapHandler.getMaxOverlayMapSourceZIndex() + 1);
        polygonInfos.setStrokeColor(Color.BLUE);
        polygonInfos.setStrokeWidth(2.0);
        polygonInfos.setFillColor(Color.RED);
        polygonInfos.getPoints().add(latLng1);
        polygonInfos.getPoints().add(latLng3);
        polygonInfos.getPoints().add(latLng2);
        // A new triangle is a four-entry ring, below the five entries that vertex removal needs,
        // so a long click on one of its vertices hides the whole polygon.
        polygonInfos.getPoints().add(latLng1); // close the ring
        PolygonOptions options = new PolygonOptions();
        options.strokeColor(Color.BLUE);
        options.strokeWidth(2);
        options.fillColor(Color.RED);
        options.zIndex(_mapHandler.getMaxOverlayMapSourceZIndex() + 1);
        options.addAll(polygonInfos.getPoints());
        Polygon polygon = this._map.addPolygon(options);
        this._mapHandler.getKmlFileInfos().getPolygonsInfos().add(polygonInfos);
        this._mapHandler.getKmlFile().getPolygons().add(polygon);

        int index = _mapHandler.getKmlFileInfos().getPolygonsInfos().size() - 1;

        // Selection adds the increment to the stroke width of 2, drawing it at 6.
        onPolygonSelected(index);

        // dispatch to listener
        _listener.onPolygonAdded(index);
    }

    /** hide currently selected polygon and deselect it */
    public void removeSelectedPolygon ()
    {
        // Copies the index before unselectAll clears it, then hides the polygon while keeping it
        // in both lists.
        int index = _selectedPolygonIndex; // avoid unselectAll setting _selectedPolygonIndex to -1
        unselectAll();
        setPolygonVisibility(index, false);

        _listener.onPolygonRemoved(index);
    }

    /**
     * Update the polygon at selectedPolygonIndex with new parameters.
     * @param fillColor value for PolygonInfos.fillColor
     * @param strokeWidth value for PolygonInfos.strokeWidth
     * @param strokeColor value for PolygonInfos.strokeColor
     */
    public void setSelectedPolygonAttributes (int fillColor, double strokeWidth, int strokeColor)
    {
        // The stroke is stored and drawn with the increment because the polygon is still selected;
        // fill and stroke color are copied as given.
        PolygonInfos infos = _mapHandler.getKmlFileInfos().getPolygonsInfos().get(_selectedPolygonIndex);
        Polygon polygon = _mapHandler.getKmlFile().getPolygons().get(_selectedPolygonIndex);

        infos.setFillColor(fillColor);
        infos.setStrokeColor(strokeColor);
        infos.setStrokeWidth(CLICKED_POLYGON_WIDTH_INCREMENT + strokeWidth);

        polygon.setFillColor(fillColor);
        polygon.setStrokeWidth((float)strokeWidth + CLICKED_POLYGON_WIDTH_INCREMENT);
        polygon.setStrokeColor(strokeColor);
    }

    /** utility method for selection and action redo and undo */
    private void setPolygonStrokeWidth (int index, double strokeWidth)
    {
        // Keeps the model and the drawn polygon stroke in step, for selection as well as for
        // attribute changes.
        _mapHandler.getKmlFileInfos().getPolygonsInfos().get(index).setStrokeWidth(strokeWidth);
        _mapHandler.getKmlFile().getPolygons().get(index).setStrokeWidth((float)strokeWidth);
    }

    /** utility method for action redo and undo */
    private void setPolygonPoints (int index, ArrayList<LatLng> points)
    {
        // Polygon rings are passed whole; callers keep the first and last entries equal.
        _mapHandler.getKmlFile().getPolygons().get(index).setPoints(points);
        _mapHandler.getKmlFileInfos().getPolygonsInfos().get(index).setPoints(points);
    }

    /** utility method for action redo and undo */
    private void setPolygonVisibility (int index, boolean visible)
    {
        _mapHandler.getKmlFile().getPolygons().get(index).setVisible(visible);
        _mapHandler.getKmlFileInfos().getPolygonsInfos().get(index).setVisible(visible);
    }
    //endregion

    //region Marker utils (outside of edition register i.e. independent of user's focused/selected features)
    /** add a new visible marker at the center of the map */
    public void addMarker ()
    {
        unselectAll(); // the new feature takes the selection
        android.graphics.Point p = new android.graphics.Point(_mapFragment.getView().getWidth() / 2, _mapFragment.getView().getHeight() / 2);
        LatLng latLng = this._map.getProjection().fromScreenLocation(p);

        addMarker(latLng);
    }

    /** add a new visible marker at the provided location (latLng) and select it */
    public void addMarker (LatLng latLng)
    {
        // Builds the model and the drawn marker with matching anchors: a KML hot spot with
        // fractions x 0.5 and y 0.0 is the bottom centre, the same point as map anchor (0.5, 1).
        MarkerInfos markerInfos = new MarkerInfos();
        markerInfos.setPosition(latLng);
        Vec2 hotspot = new Vec2(null);
        hotspot.setXUnits(Units.FRACTION);
        hotspot.setYUnits(Units.FRACTION);
        hotspot.setX(0.5);
        hotspot.setY(0.0);
        markerInfos.setHotSpot(hotspot);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.anchor(0.5f, 1f);
        // New markers use the default bitmap from the gmkl utils; the model gets no icon URL here.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(com.at.gmkl.utils.Utils.getDefaultMarkerBitmap(_context)));
        Marker marker = this._map.addMarker(markerOptions);
        this._mapHandler.getKmlFileInfos().getMarkersInfos().add(markerInfos);
        this._mapHandler.getKmlFile().getMarkers().add(marker);

        int index = _mapHandler.getKmlFileInfos().getMarkersInfos().size() - 1;

        // New markers are selected at once, so they get the indicator and can be dragged.
        onMarkerSelected(index);

        // dispatch to listener
        _listener.onMarkerAdded(_mapHandler.getKmlFileInfos().getMarkersInfos().size() - 1);
    }

    /** hide currently selected marker and deselect it */
    public void removeSelectedMarker ()
    {
        // Copies the index before unselectAll clears it, then hides the marker while keeping it in
        // both lists.
        int index = _selectedMarkerIndex; // avoid unselectAll setting _selectedMarkerIndex to -1
        unselectAll();
        setMarkerVisibility(index, false);

        _listener.onMarkerRemoved(index);
    }

    /**
     * Update the marker at selectedMarkerIndex with new parameters.
     * @param title set/update MarkerInfos title attribute
     * @param description set/update MarkerInfos snippet attribute
     * @param iconUrl set/update MarkerInfos icon URL (an "assets://" URL) ; set to {@code null} if icon URL unchanged (typically the case when only title and description are edited)
     */
    public void setSelectedMarkerAttributes (String title, String description, String iconUrl)
    {
        MarkerInfos infos = _mapHandler.getKmlFileInfos().getMarkersInfos().get(_selectedMarkerIndex);
        Marker marker = _mapHandler.getKmlFile().getMarkers().get(_selectedMarkerIndex);

        // A null icon URL means only text changed, so the existing marker is updated in place.
        if (iconUrl == null)
        {
            infos.setTitle(title);
            infos.setSnippet(description);

            marker.setTitle(title);
            marker.setSnippet(description);
        }
        else
        {
            // A new icon gets a bottom-centre hot spot in the model, matching the (0.5, 1) anchor
            // of the new marker.
            infos.setTitle(title);
            infos.setSnippet(description);
            infos.setIconUrl(iconUrl);

            // when changing icon, the hot spot is updated too
            Vec2 hotSpot = new Vec2(null);
            hotSpot.setXUnits(Units.FRACTION);
            hotSpot.setYUnits(Units.FRACTION);
            hotSpot.setX(0.5);
            hotSpot.setY(0.0);
            infos.setHotSpot(hotSpot);

            // The marker is replaced by a new one with the same position, heading rotation, text
            // and new icon, stored at the same index so both lists stay on the same index.
            marker.remove();
            MarkerOptions options = new MarkerOptions();
            options.title(title);
            options.snippet(description);
            options.position(infos.getPosition());
            options.anchor(0.5f, 1f);
            if (infos.getHeading() != null)
            {
                options.rotation(infos.getHeading().floatValue());
            }
            options.icon(BitmapDescriptorFactory.fromAsset(iconUrl.replace("assets://", "")));
            marker = _map.addMarker(options);
            // The replacement is made draggable because the marker is still selected, and the
            // indicator is placed on it again.
            marker.setDraggable(true);
            _mapHandler.getKmlFile().getMarkers().set(_selectedMarkerIndex, marker);

            stickSelectedMarkerIndicatorOnMarker(infos);
        }
    }

    /** utility method for action redo and undo */
    private void setMarkerVisibility (int index, boolean visible)
    {
        // Visibility changes in both places; a hidden marker stays in the list and keeps its
        // index.
        _mapHandler.getKmlFile().getMarkers().get(index).setVisible(visible);
        _mapHandler.getKmlFileInfos().getMarkersInfos().get(index).setVisible(visible);
    }

    /** utility method for action redo and undo */
    private void setMarkerPosition (int index, LatLng position)
    {
        // Moves the drawn marker and its model together; a selected marker's indicator must be
        // moved by the caller.
        _mapHandler.getKmlFile().getMarkers().get(index).setPosition(position);
        _mapHandler.getKmlFileInfos().getMarkersInfos().get(index).setPosition(position);
    }
    //endregion

    //region Redo/undo actions
    public void redoAction (EditionModeAction action)
    {
        // Replays an action that the listener recorded, using its target index, point index and
        // positions, whose x is latitude and y is longitude.
        switch (action.getType())
        {
            case ADD_POLYLINE :
                // Undo of an addition hides the feature, so redo only shows it again.
                setPolylineVisibility(action.getTargetIndex(), true);
                break;
            case REMOVE_POLYLINE :
                setPolylineVisibility(action.getTargetIndex(), false);
                // Deselects after hiding so the hidden feature does not stay selected.
                unselectAll();
                break;
            case MOVE_POLYLINE_POINT :
                int polylineIndex = action.getTargetIndex();
                int pointIndex = action.getPointIndex();
                // Rebuilds the LatLng with x as latitude and y as longitude, matching how the
                // Points were built when the action was reported.
                LatLng positionAfter = new LatLng(action.getPositionAfter().getX(), action.getPositionAfter().getY());
                ArrayList<LatLng> points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getPoints());
                points.set(pointIndex, positionAfter);
                setPolylinePoints(polylineIndex, points);
                break;
            // The point goes back at its original index; time stamps and altitudes get null
            // placeholders so each list keeps the same length as the points.
            case ADD_POLYLINE_POINT :
                polylineIndex = action.getTargetIndex();
                pointIndex = action.getPointIndex();
                LatLng position = new LatLng(action.getPosition().getX(), action.getPosition().getY());
                points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getPoints());
                points.add(pointIndex, position);
                ArrayList<Date> timeStamps = null;
                if (_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getTimeStamps() != null)
                {
                    timeStamps = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getTimeStamps());
                    timeStamps.add(pointIndex, null);
                }
                ArrayList<Double> altitudes = null;
                if (_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getAltitudes() != null)
                {
                    altitudes = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getAltitudes());
                    altitudes.add(pointIndex, null);
                }
                setPolylinePoints(polylineIndex, points, timeStamps, altitudes);
                break;
            // Removes the same index from the points and from each present time stamp and altitude
            // list.
            case REMOVE_POLYLINE_POINT :
                polylineIndex = action.getTargetIndex();
                pointIndex = action.getPointIndex();
                points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getPoints());
                points.remove(pointIndex);
                timeStamps = null;
                if (_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getTimeStamps() != null)
                {
                    timeStamps = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getTimeStamps());
                    timeStamps.remove(pointIndex);
                }
                altitudes = null;
                if (_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getAltitudes() != null)
                {
                    altitudes = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getAltitudes());
                    altitudes.remove(pointIndex);
                }
                setPolylinePoints(polylineIndex, points, timeStamps, altitudes);
                break;
            case ADD_POLYGON :
                setPolygonVisibility(action.getTargetIndex(), true);
                break;
            case REMOVE_POLYGON :
                setPolygonVisibility(action.getTargetIndex(), false);
                unselectAll();
                break;
            case MOVE_POLYGON_POINT :
                int polygonIndex = action.getTargetIndex();
                pointIndex = action.getPointIndex();
                positionAfter = new LatLng(action.getPositionAfter().getX(), action.getPositionAfter().getY());
                points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolygonsInfos().get(polygonIndex).getPoints());
                points.set(pointIndex, positionAfter);
                // Keeps the ring closed when the moved vertex is the first or the closing entry.
                if (pointIndex == 0)
                {
                    points.set(points.size() - 1, positionAfter);
                }
                if (pointIndex == points.size() - 1)
                {
                    points.set(0, positionAfter);
                }
                setPolygonPoints(polygonIndex, points);
                break;
            case ADD_POLYGON_POINT :
                polygonIndex = action.getTargetIndex();
                pointIndex = action.getPointIndex();
                position = new LatLng(action.getPosition().getX(), action.getPosition().getY());
                points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolygonsInfos().get(polygonIndex).getPoints());
                points.add(pointIndex, position);
                setPolygonPoints(polygonIndex, points);
                break;
            case REMOVE_POLYGON_POINT :
                polygonIndex = action.getTargetIndex();
                pointIndex = action.getPointIndex();
                points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolygonsInfos().get(polygonIndex).getPoints());
                // Uses the same re-closing steps as the long-click removal, so the ring ends as it
                // did when first removed.
                if (pointIndex == 0)
                {
                    points.remove(pointIndex);
                    points.remove(points.size() - 1);
                    points.add(points.get(0));
                }
                else if (pointIndex == points.size() - 1)
                {
                    points.remove(pointIndex);
                    points.remove(0);
                    points.add(points.get(0));
                }
                else
                {
                    points.remove(pointIndex);
                }
                setPolygonPoints(polygonIndex, points);
                break;
            case ADD_MARKER :
                setMarkerVisibility(action.getTargetIndex(), true);
                break;
            case REMOVE_MARKER :
                setMarkerVisibility(action.getTargetIndex(), false);

                unselectAll();
                break;
            case MOVE_MARKER :
                position = new LatLng(action.getPositionAfter().getX(), action.getPositionAfter().getY());
                setMarkerPosition(action.getTargetIndex(), position);
                // If the moved marker is selected, the indicator follows it to the new position.
                if (_selectedMarkerIndex == action.getTargetIndex())
                {
                    _selectedMarkerIndicator.setPosition(position);
                }
                break;
        }

    }

    /**
     * Reverses an action the listener recorded, each case doing the inverse of the matching
     * redoAction case.
     */
    public void undoAction (EditionModeAction action)
    {
        switch (action.getType())
        {
            case ADD_POLYLINE :
                // Undoing an addition hides the new feature and deselects, since it was selected
                // when added.
                setPolylineVisibility(action.getTargetIndex(), false);
                unselectAll();
                break;
            case REMOVE_POLYLINE :
                setPolylineVisibility(action.getTargetIndex(), true);
                break;
            case MOVE_POLYLINE_POINT :
                int polylineIndex = action.getTargetIndex();
                int pointIndex = action.getPointIndex();
                LatLng previousPosition = new LatLng(action.getPositionBefore().getX(), action.getPositionBefore().getY());
                ArrayList<LatLng> points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getPoints());
                // Removing and re-inserting at the same index puts the earlier position back in
                // that slot.
                points.remove(pointIndex);
                points.add(pointIndex, previousPosition);
                setPolylinePoints(polylineIndex, points);
                break;
            // Removes the added point from the points and from each present parallel list.
            case ADD_POLYLINE_POINT :
                polylineIndex = action.getTargetIndex();
                pointIndex = action.getPointIndex();
                points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getPoints());
                points.remove(pointIndex);
                ArrayList<Date> timeStamps = null;
                if (_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getTimeStamps() != null)
                {
                    timeStamps = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getTimeStamps());
                    timeStamps.remove(pointIndex);
                }
                ArrayList<Double> altitudes = null;
                if (_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getAltitudes() != null)
                {
                    altitudes = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex).getAltitudes());
                    altitudes.remove(pointIndex);
                }
                setPolylinePoints(polylineIndex, points, timeStamps, altitudes);
                break;
            case REMOVE_POLYLINE_POINT :
                polylineIndex = action.getTargetIndex();
                pointIndex = action.getPointIndex();
                LatLng position = new LatLng(action.getPosition().getX(), action.getPosition().getY());
                PolylineInfos infos = _mapHandler.getKmlFileInfos().getPolylinesInfos().get(polylineIndex);
                points = new ArrayList<>(infos.getPoints());
                points.add(pointIndex, position);
                Date timeStamp = null;
                Double altitude = null;
                // The removed point's time stamp and altitude are read from a two-element array in
                // getData(). Each is restored whenever the polyline still has that list, a missing
                // value as null.
                if (action.getData() instanceof Object[])
                {
                    Object[] data = (Object[])action.getData();
                    if (data.length == 2)
                    {
                        if (data[0] instanceof Date)
                        {
                            timeStamp = (Date)data[0];
                        }
                        if (data[1] instanceof Double)
                        {
                            altitude = (Double)data[1];
                        }
                    }
                }
                // Lists absent on the polyline stay null; present ones get the restored value, or
                // null, at the point's index.
                timeStamps = null;
                altitudes = null;
                if (infos.getTimeStamps() != null)
                {
                    timeStamps = new ArrayList<>(infos.getTimeStamps());
                    timeStamps.add(pointIndex, timeStamp);
                }
                if (infos.getAltitudes() != null)
                {
                    altitudes = new ArrayList<>(infos.getAltitudes());
                    altitudes.add(pointIndex, altitude);
                }
                setPolylinePoints(polylineIndex, points, timeStamps, altitudes);
                break;
            case ADD_POLYGON :
                setPolygonVisibility(action.getTargetIndex(), false);
                unselectAll();
                break;
            case REMOVE_POLYGON :
                setPolygonVisibility(action.getTargetIndex(), true);
                break;
            case MOVE_POLYGON_POINT :
                int polygonIndex = action.getTargetIndex();
                pointIndex = action.getPointIndex();
                previousPosition = new LatLng(action.getPositionBefore().getX(), action.getPositionBefore().getY());
                points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolygonsInfos().get(polygonIndex).getPoints());
                // Restores the earlier position and, for the first or closing entry, its twin too,
                // keeping the ring closed.
                points.set(pointIndex, previousPosition);
                if (pointIndex == 0)
                {
                    points.set(points.size() - 1, previousPosition);
                }
                if (pointIndex == points.size() - 1)
                {
                    points.set(0, previousPosition);
                }
                setPolygonPoints(polygonIndex, points);
                break;
            case ADD_POLYGON_POINT :
                polygonIndex = action.getTargetIndex();
                pointIndex = action.getPointIndex();
                points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolygonsInfos().get(polygonIndex).getPoints());
                // Removes the inserted point; this also undoes an insertion right before the
                // closing repeat, since the ring stays closed.
                points.remove(pointIndex);
                setPolygonPoints(polygonIndex, points);
                break;
            case REMOVE_POLYGON_POINT :
                polygonIndex = action.getTargetIndex();
                pointIndex = action.getPointIndex();
                position = new LatLng(action.getPosition().getX(), action.getPosition().getY());
                points = new ArrayList<>(_mapHandler.getKmlFileInfos().getPolygonsInfos().get(polygonIndex).getPoints());
                // After removing vertex 0 of [A,B,C,D,A] the ring is [B,C,D,B]; inserting A at 0
                // gives [A,B,C,D,B], and overwriting the last entry gives [A,B,C,D,A]. Removing
                // index 4 leaves the same four entries, so pointIndex equals the size and takes
                // this branch too.
                if (pointIndex == 0 || pointIndex == points.size())
                {
                    points.add(0, position);
                    points.set(points.size() - 1, position);
                }
                else
                {
                    points.add(pointIndex, position);
                }
                setPolygonPoints(polygonIndex, points);
                break;
            case ADD_MARKER :
                setMarkerVisibility(action.getTargetIndex(), false);

                unselectAll();
                break;
            case REMOVE_MARKER :
                setMarkerVisibility(action.getTargetIndex(), true);
                break;
            case MOVE_MARKER :
                // Restores the marker's earlier position and moves the indicator with it if that
                // marker is selected.
                position = new LatLng(action.getPositionBefore().getX(), action.getPositionBefore().getY());
                setMarkerPosition(action.getTargetIndex(), position);
                if (_selectedMarkerIndex == action.getTargetIndex())
                {
                    _selectedMarkerIndicator.setPosition(position);
                }
                break;
        }
    }
    //endregion

    //region Utils methods
    private void stickSelectedMarkerIndicatorOnMarker (MarkerInfos infos)
    {
        // add selected marker indicator
        if (_selectedMarkerIndicator != null)
        {
            // Removes any previous indicator so only one is ever on the map.
            _selectedMarkerIndicator.remove();
        }
        LatLng position = new LatLng(infos.getPosition().latitude, infos.getPosition().longitude);
        MarkerOptions options = new MarkerOptions();
        options.position(position);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_selection));
        _selectedMarkerIndicator = _map.addMarker(options);
        // Without a hot spot, or without the icon size a pixel hot spot needs, the anchor stays at
        // the centre of the indicator icon.
        Double anchorX = 0.5, anchorY = 0.5; // default value
        if (infos.getHotSpot() != null)
        {
            // Converts the marker's KML hot spot to a map anchor, where x runs from the left edge
            // and y from the top edge, each as a fraction from 0 to 1. A PIXELS x of 16 on a 32
            // pixel icon gives 0.5.
            switch (infos.getHotSpot().getXUnits())
            {
                case FRACTION :
                    anchorX = infos.getHotSpot().getX();
                    break;
                case PIXELS :
                    if (infos.getIconWidth() != null)
                    {
                        // hotSpot.x is a number of pixels from left edge
                        anchorX = infos.getHotSpot().getX() / infos.getIconWidth();
                    }
                    break;
                case INSET_PIXELS :
                    if (infos.getIconWidth() != null)
                    {
                        // hotSpot.x is a number of pixels from right edge
                        anchorX = 1 - infos.getHotSpot().getX() / infos.getIconWidth();
                    }
                    break;
            }
            switch (infos.getHotSpot().getYUnits())
            {
                // A KML fraction y counts up from the bottom and an anchor counts down from the
                // top, so a hot spot y of 0.0 becomes an anchor of 1, the bottom edge.
                case FRACTION :
                    anchorY = 1 - infos.getHotSpot().getY();
                    break;
                case PIXELS :
                    if (infos.getIconHeight() != null)
                    {
                        // hotSpot.y is a number of pixels from bottom edge
                        anchorY = 1 - infos.getHotSpot().getY() / infos.getIconHeight();
                    }
                    break;
                case INSET_PIXELS :
                    if (infos.getIconHeight() != null)
                    {
                        // hotSpot.y is a number of pixels from top edge
                        anchorY = infos.getHotSpot().getY() / infos.getIconHeight();
                    }
                    break;
            }
        }
        // The anchor goes on the indicator, not the marker, so the indicator lines up with the
        // marker's hot spot.
        _selectedMarkerIndicator.setAnchor(anchorX.floatValue(), anchorY.floatValue());
    }
    //endregion
}
