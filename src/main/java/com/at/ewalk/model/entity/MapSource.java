package com.at.ewalk.model.entity;

import com.at.ewalk.utils.Size;

/**
 * Abstract model entity for maps sources implementations.
 */
public abstract class MapSource
{

    /**
     * Corner that tile rows are counted from. The field only stores it; tile URLs are built from x
     * and y unchanged.
     */
    public enum TileSetOrigin
    {
        NORTH_WEST,
        SOUTH_WEST
    }

    /** MapSource id. */
    protected Long _id;

    /** MapSource title. */
    protected String _title;

    /** MapSource description. */
    protected String _description;

    /** MapSource tile size in pixels. */
    protected Size _tileSize;

    /** Min zoom level. */
    protected int _minZoomLevel;

    /** Max zoom level. */
    protected int _maxZoomLevel;

    /** True if map source is displayed, else false. */
    protected boolean _isDisplayed;

    /** Is the map source editable or not. */
    protected boolean _isEditable;

    /** Map source position in the list of all map sources. */
    protected int _position;

    /** Tile set origin. */
    protected TileSetOrigin _tileSetOrigin;

    /** Coordinate reference system (example: EPSG:3857). */
    protected String _coordinateReferenceSystem;

    /** Attribution to be displayed. */
    protected String _attribution;

    /**
     * Constructs a new {@link MapSource}.
     * @param id Map source id.
     * @param title Map source title.
     * @param description Map source description.
     * @param tileSize Tile size in pixels.
     * @param minZoomLevel Min zoom level.
     * @param maxZoomLevel Max zoom level.
     * @param displayed True if map source is displayed, else false.
     * @param editable True if map source is editable, else false.
     * @param position Map source position in the list of all map sources.
     * @param tileSetOrigin Tile set origin.
     * @param coordinateReferenceSystem Coordinate reference system.
     * @param attribution Attribution to be displayed.
     */
    public MapSource(Long id, String title, String description, Size tileSize, int minZoomLevel, int maxZoomLevel, boolean displayed, boolean editable, int position, TileSetOrigin tileSetOrigin, String coordinateReferenceSystem, String attribution)
    {
        // Values are stored without checks, so min may exceed max and any reference may be null.
        _id = id;
        _title = title;
        _description = description;
        _tileSize = tileSize;
        _minZoomLevel = minZoomLevel;
        _maxZoomLevel = maxZoomLevel;
        _isDisplayed = displayed;
        _isEditable = editable;
        _position = position;
        _tileSetOrigin = tileSetOrigin;
        _coordinateReferenceSystem = coordinateReferenceSystem;
        _attribution = attribution;
    }

    /**
     * Getter for attribute '_id'.
     * @return Map source id
     */
    public Long getId()
    {
        return _id;
    }

    /**
     * Setter for attribute '_id'.
     * @param id Map source id
     */
    public void setId(Long id)
    {
        _id = id;
    }

    /**
     * Getter for attribute '_title'.
     * @return Map source title
     */
    public String getTitle()
    {
        return _title;
    }

    /**
     * Setter for attribute '_title'.
     * @param title Map source title
     */
    public void setTitle(String title)
    {
        _title = title;
    }

    /**
     * Getter for attribute '_description'.
     * @return Map source description
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * Setter for attribute '_description'.
     * @param description Map source description
     */
    public void setDescription(String description)
    {
        _description = description;
    }

    /**
     * Getter for attribute '_tileSize'.
     * @return Map source tiles size
     */
    public Size getTileSize()
    {
        return _tileSize;
    }

    /**
     * Setter for attribute '_tileSize'.
     * @param tileSize Map source tiles size
     */
    public void setTileSize(Size tileSize)
    {
        _tileSize = tileSize;
    }

    /**
     * Getter for attribute '_minZoomLevel'.
     * @return Min zoom level
     */
    public int getMinZoomLevel()
    {
        return _minZoomLevel;
    }

    /**
     * Setter for attribute '_minZoomLevel'.
     * @param minZoomLevel Min zoom level
     */
    public void setMinZoomLevel(int minZoomLevel)
    {
        _minZoomLevel = minZoomLevel;
    }

    /**
     * Getter for attribute '_maxZoomLevel'.
     * @return Max zoom level
     */
    public int getMaxZoomLevel()
    {
        return _maxZoomLevel;
    }

    /**
     * Setter for attribute '_maxZoomLevel'.
     * @param maxZoomLevel Max zoom level
     */
    public void setMaxZoomLevel(int maxZoomLevel)
    {
        _maxZoomLevel = maxZoomLevel;
    }

    /**
     * Getter for attribute '_isDisplayed'.
     * @return True if map source is displayed, else false.
     */
    public boolean isDisplayed()
    {
        return _isDisplayed;
    }

    /**
     * Setter for attribute '_isDisplayed'.
     * @param isDisplayed True if map source is displayed, else false.
     */
    public void setIsDisplayed(boolean isDisplayed)
    {
        _isDisplayed = isDisplayed;
    }

    /**
     * Getter for attribute '_isEditable'.
     * @return True if map source is editable, else false.
     */
    public boolean isEditable()
    {
        return _isEditable;
    }

    /**
     * Setter for attribute '_isEditable'.
     * @param isEditable True if map source is editable, else false.
     */
    public void setIsEditable(boolean isEditable)
    {
        _isEditable = isEditable;
    }

    /**
     * Getter for attribute '_position'.
     * @return Map source position in the list of all map sources.
     */
    public Integer getPosition()
    {
        return _position;
    }

    /**
     * Setter for attribute '_position'.
     * @param position Map source position in the list of all map sources.
     */
    public void setPosition(Integer position)
    {
        _position = position;
    }

    /**
     * Getter for attribute '_tileSetOrigin'.
     * @return Tile set origin
     */
    public TileSetOrigin getTileSetOrigin()
    {
        return _tileSetOrigin;
    }

    /**
     * Setter for attribute '_tileSetOrigin'.
     * @param tileSetOrigin Tile set origin
     */
    public void setTileSetOrigin(TileSetOrigin tileSetOrigin)
    {
        _tileSetOrigin = tileSetOrigin;
    }

    /**
     * Getter for attribute '_coordinateReferenceSystem'.
     * @return Coordinate reference system
     */
    public String getCoordinateReferenceSystem()
    {
        return _coordinateReferenceSystem;
    }

    /**
     * Setter for attribute '_coordinateReferenceSystem'.
     * @param coordinateReferenceSystem Coordinate reference system
     */
    public void setCoordinateReferenceSystem(String coordinateReferenceSystem)
    {
        _coordinateReferenceSystem = coordinateReferenceSystem;
    }

    /**
     * Getter for attribute '_attribution'.
     * @return Map source attribution
     */
    public String getAttribution()
    {
        return _attribution;
    }

    /**
     * Setter for attribute '_attribution'.
     * @param attribution Map source attribution
     */
    public void setAttribution(String attribution)
    {
        _attribution = attribution;
    }

    @Override
    public String toString()
    {
        return _title;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison rather than instanceof keeps equality symmetric between
        // subclasses.
        if (getClass() != obj.getClass())
            return false;
        MapSource other = (MapSource) obj;
        // A null id equals only another null id.
        if (_id == null)
        {
            if (other._id != null)
                return false;
        }
        else if (!_id.equals(other._id))
            return false;
        return true;
    }
}
