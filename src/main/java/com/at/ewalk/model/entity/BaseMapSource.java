package com.at.ewalk.model.entity;

import com.at.ewalk.utils.Size;

/**
 * Web map source used as a base map, tagged with a Type. Equality still depends only on the class
 * and the id, so two base maps with the same id but different types are equal.
 */
public class BaseMapSource extends WebMapSource
{

    /**
     * Kind of base map. In these files the value is only stored and returned, never read to change
     * behaviour.
     */
    public enum Type
    {
        NONE,
        GOOGLE_MAPS_NORMAL,
        GOOGLE_MAPS_TERRAIN,
        GOOGLE_MAPS_SATELLITE,
        GOOGLE_MAPS_HYBRID,
        CUSTOM,
        PLUGIN
    }

    /** Base maps type. */
    protected Type _type;

    /**
     * Constructs a new {@link BaseMapSource}.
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
     * @param protocol Protocol used by the Web map source.
     * @param bulkDownloadAllowed True if bulk download is allowed on the Web map source, else false.
     * @param cachingAllowed True if caching is allowed on the Web map source, else false.
     * @param urlSchema URL schema.
     * @param userAgent User agent.
     * @param minDownloadableZoomLevel Min downloadable zoom level.
     * @param maxDownloadableZoomLevel Max downloadable zoom level.
     * @param type Base maps type.
     */
    public BaseMapSource(Long id, String title, String description, Size tileSize, int minZoomLevel, int maxZoomLevel, boolean displayed, boolean editable, int position, TileSetOrigin tileSetOrigin, String coordinateReferenceSystem, String attribution, Protocol protocol, boolean bulkDownloadAllowed, boolean cachingAllowed, String urlSchema, String userAgent, Integer minDownloadableZoomLevel, Integer maxDownloadableZoomLevel, Type type)
    {
        // The super constructor already parses subdomains from urlSchema, so the URL fields are
        // ready before the type is set.
        super(id, title, description, tileSize, minZoomLevel, maxZoomLevel, displayed, editable, position, tileSetOrigin, coordinateReferenceSystem, attribution, protocol, bulkDownloadAllowed, cachingAllowed, urlSchema, userAgent, minDownloadableZoomLevel, maxDownloadableZoomLevel);
        // Stored as given, so null is accepted.
        _type = type;
    }

    /**
     * Getter for attribute '_type'.
     * @return Base maps type
     */
    public Type getType()
    {
        return _type;
    }

    /**
     * Setter for attribute '_type'.
     * @param type Base maps type
     */
    public void setType(Type type)
    {
        _type = type;
    }

}
