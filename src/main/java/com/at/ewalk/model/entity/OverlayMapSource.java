package com.at.ewalk.model.entity;

import com.at.ewalk.utils.Size;

/**
 * Web map source drawn as a layer above the base map. Its z index sets the stacking order and has
 * no part in equality.
 */
public class OverlayMapSource extends WebMapSource
{

    /** Z index (corresponds to the layer position order). */
    private int _zIndex;

    /**
     * Constructs a new {@link OverlayMapSource}.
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
     * @param zIndex Z index (corresponds to the layer position order).
     */
    public OverlayMapSource(Long id, String title, String description, Size tileSize, int minZoomLevel, int maxZoomLevel, boolean displayed, boolean editable, int position, TileSetOrigin tileSetOrigin, String coordinateReferenceSystem, String attribution, Protocol protocol, boolean bulkDownloadAllowed, boolean cachingAllowed, String urlSchema, String userAgent, Integer minDownloadableZoomLevel, Integer maxDownloadableZoomLevel, int zIndex)
    {
        super(id, title, description, tileSize, minZoomLevel, maxZoomLevel, displayed, editable, position, tileSetOrigin, coordinateReferenceSystem, attribution, protocol, bulkDownloadAllowed, cachingAllowed, urlSchema, userAgent, minDownloadableZoomLevel, maxDownloadableZoomLevel);
        // Set after the super constructor, which has already parsed subdomains from urlSchema.
        _zIndex = zIndex;
    }

    /**
     * Getter for attribute '_zIndex'.
     * @return Z index
     */
    public int getZIndex()
    {
        return _zIndex;
    }

    /**
     * Setter for attribute '_zIndex'.
     * @param zIndex Z index
     */
    public void setZIndex(int zIndex)
    {
        _zIndex = zIndex;
    }

}
