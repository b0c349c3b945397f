/*
 * Record of one edit made in the map's edition mode, of the kind passed to MapHandler's undoAction
 * and redoAction. Each static factory fixes the Type and fills only the fields that type needs,
 * leaving the rest null. Point additions and removals store the point index and a position, while
 * moves store the position before and after. Removing a polyline point also keeps its time stamp
 * and altitude in the data field. The target index names a polyline, polygon or marker depending
 * on the type.
 */
package com.at.ewalk.handler;

import com.at.ewalk.utils.Point;

import java.util.Date;

public class EditionModeAction {


	/**
	 * Index of the polyline, polygon or marker the action applies to; the only field that can
	 * change after construction, through setTargetIndex.
	 */
	private int _targetIndex;
	private final Type _type;
	private Point _position;
	private Point _positionBefore;
	private Point _positionAfter;
	/**
	 * Boxed so it can be null: marker and whole-shape actions carry no point index, and unboxing
	 * that null into an int would throw.
	 */
	private Integer _pointIndex;
	/**
	 * Set only by RemovePolylinePoint, as an Object[] holding the time stamp at index 0 and the
	 * altitude at index 1; null for every other factory.
	 */
	private Object _data;


	/**
	 * Whole-shape actions record only the index; no position or point index is kept.
	 */
	public static EditionModeAction AddPolyline(int polylineIndex) {

		return new EditionModeAction(
				polylineIndex,
				Type.ADD_POLYLINE,
				null,
				null,
				null,
				null,
				null
		);
	}


	public static EditionModeAction RemovePolyline(int polylineIndex) {

		return new EditionModeAction(
				polylineIndex,
				Type.REMOVE_POLYLINE,
				null,
				null,
				null,
				null,
				null
		);
	}


	/**
	 * For point additions the new point's position goes in position, not in positionBefore or
	 * positionAfter.
	 */
	public static EditionModeAction AddPolylinePoint(int polylineIndex, int pointIndex, Point position) {

		return new EditionModeAction(
				polylineIndex,
				Type.ADD_POLYLINE_POINT,
				position,
				null,
				null,
				pointIndex,
				null
		);
	}


	public static EditionModeAction RemovePolylinePoint(int polylineIndex, int pointIndex, Point position, Date timeStamp, Double altitude) {

		// Position, time stamp and altitude are stored in the case the user wants to undo this action
		return new EditionModeAction(
				polylineIndex,
				Type.REMOVE_POLYLINE_POINT,
				position,
				null,
				null,
				pointIndex,
				new Object[]{ timeStamp, altitude }
		);
	}


	/**
	 * Moves leave position null and keep both ends of the move in positionBefore and
	 * positionAfter.
	 */
	public static EditionModeAction MovePolylinePoint(int polylineIndex, int pointIndex, Point positionBefore, Point positionAfter) {

		return new EditionModeAction(
				polylineIndex,
				Type.MOVE_POLYLINE_POINT,
				null,
				positionBefore,
				positionAfter,
				pointIndex,
				null
		);
	}


	public static EditionModeAction EditPolylineAttributes(int polylineIndex) {

		return new EditionModeAction(
				polylineIndex,
				Type.EDIT_POLYLINE_ATTRIBUTES,
				null,
				null,
				null,
				null,
				null
		);
	}


	public static EditionModeAction AddPolygon(int polygonIndex) {

		return new EditionModeAction(
				polygonIndex,
				Type.ADD_POLYGON,
				null,
				null,
				null,
				null,
				null
		);
	}


	public static EditionModeAction RemovePolygon(int polygonIndex) {

		return new EditionModeAction(
				polygonIndex,
				Type.REMOVE_POLYGON,
				null,
				null,
				null,
				null,
				null
		);
	}


	public static EditionModeAction AddPolygonPoint(int polygonIndex, int pointIndex, Point position) {

		return new EditionModeAction(
				polygonIndex,
				Type.ADD_POLYGON_POINT,
				position,
				null,
				null,
				pointIndex,
				null
		);
	}


	/**
	 * Unlike RemovePolylinePoint, no time stamp or altitude is stored, so data stays null.
	 */
	public static EditionModeAction RemovePolygonPoint(int polygonIndex, int pointIndex, Point position) {

		return new EditionModeAction(
				polygonIndex,
				Type.REMOVE_POLYGON_POINT,
				position,
				null,
				null,
				pointIndex,
				null
		);
	}


	public static EditionModeAction MovePolygonPoint(int polygonIndex, int pointIndex, Point positionBefore, Point positionAfter) {

		return new EditionModeAction(
				polygonIndex,
				Type.MOVE_POLYGON_POINT,
				null,
				positionBefore,
				positionAfter,
				pointIndex,
				null
		);
	}


	public static EditionModeAction EditPolygonAttributes(int polygonIndex) {

		return new EditionModeAction(
				polygonIndex,
				Type.EDIT_POLYGON_ATTRIBUTES,
				null,
				null,
				null,
				null,
				null
		);
	}


	public static EditionModeAction AddMarker(int markerIndex) {

		return new EditionModeAction(
				markerIndex,
				Type.ADD_MARKER,
				null,
				null,
				null,
				null,
				null
		);
	}


	public static EditionModeAction RemoveMarker(int markerIndex) {

		return new EditionModeAction(
				markerIndex,
				Type.REMOVE_MARKER,
				null,
				null,
				null,
				null,
				null
		);
	}


	/**
	 * Markers have no points, so pointIndex is null even though this is a move.
	 */
	public static EditionModeAction MoveMarker(int markerIndex, Point positionBefore, Point positionAfter) {

		return new EditionModeAction(
				markerIndex,
				Type.MOVE_MARKER,
				null,
				positionBefore,
				positionAfter,
				null,
				null
		);
	}


	/**
	 * Public, so callers may combine fields freely; the factories above are the combinations the
	 * shown code builds.
	 */
	public EditionModeAction(int targetIndex, Type type, Point position, Point positionBefore, Point positionAfter, Integer pointIndex, Object data) {

		_targetIndex = targetIndex;
		_type = type;
		_position = position;
		_positionBefore = positionBefore;
		_positionAfter = positionAfter;
		_pointIndex = pointIndex;
		_data = data;
	}


	public int getTargetIndex() {
		return _targetIndex;
	}


	public void setTargetIndex(int targetIndex) {
		_targetIndex = targetIndex;
	}


	public Type getType() {
		return _type;
	}


	public Point getPosition() {
		return _position;
	}


	public Point getPositionBefore() {
		return _positionBefore;
	}


	public Point getPositionAfter() {
		return _positionAfter;
	}


	public Integer getPointIndex() {
		return _pointIndex;
	}


	public Object getData() {
		return _data;
	}


	public enum Type {

		ADD_POLYLINE,
		REMOVE_POLYLINE,
		ADD_POLYLINE_POINT,
		REMOVE_POLYLINE_POINT,
		MOVE_POLYLINE_POINT,
		EDIT_POLYLINE_ATTRIBUTES,
		ADD_POLYGON,
		REMOVE_POLYGON,
		ADD_POLYGON_POINT,
		REMOVE_POLYGON_POINT,
		MOVE_POLYGON_POINT,
		EDIT_POLYGON_ATTRIBUTES,
		ADD_MARKER,
		REMOVE_MARKER,
		MOVE_MARKER
	}
}
