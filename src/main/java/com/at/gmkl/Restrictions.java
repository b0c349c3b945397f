package com.at.gmkl;

/**
 * Contain some restrictions on the number of features and on the ground overlays images size. Feel free to override it for your need
 */
public class Restrictions
{
	/**
	 * A max number set to this value puts no cap on that feature type.
	 */
	public static final int NO_LIMIT = -1;

	public int maxNumberOfMarkers = NO_LIMIT;
	public int maxNumberOfPolylines = NO_LIMIT;
	public int maxNumberOfPolygons = NO_LIMIT;
	public int maxNumberOfGroundOverlays = NO_LIMIT;
	public int maxGroundOverlaysImagesWidth = 256;
	public int maxGroundOverlaysImagesHeight = 256;

	/**
	 * Get the defaults restrictions
	 * @return the default class
	 */
	public static Restrictions defaultRestrictions()
	{
		// Each call returns a new instance, so changing the public fields of one never affects
		// another.
		return new Restrictions();
	}
}
