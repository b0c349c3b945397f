package com.at.ewalk.model.entity;

/**
 * Model entity for a marker provided by a plugin.
 */
public class PluginMarker
{

    /** Marker id in the plugin. */
    private long _id;

    /** Marker title. */
    private String _title;

    /** Marker description. */
    private String _description;

    /** Latitude. */
    private double _latitude;

    /** Longitude. */
    private double _longitude;

    /** True if the plugin shows its own popup for this marker, else false. */
    private boolean _hasCustomPopup;

    /** Drawable id in the plugin's resources, or null when the plugin gives none. */
    private Integer _icon;

    /**
     * Constructs a new {@link PluginMarker}. An icon of 0 (a null column) means no icon.
     */
    public PluginMarker(long id, String title, String description, double latitude, double longitude, boolean hasCustomPopup, int icon)
    {
        _id = id;
        _title = title;
        _description = description;
        _latitude = latitude;
        _longitude = longitude;
        _hasCustomPopup = hasCustomPopup;
        _icon = (icon == 0) ? null : icon;
    }

    public long getId()
    {
        return _id;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }

    public double getLatitude()
    {
        return _latitude;
    }

    public double getLongitude()
    {
        return _longitude;
    }

    public boolean hasCustomPopup()
    {
        return _hasCustomPopup;
    }

    public Integer getIcon()
    {
        return _icon;
    }
}
