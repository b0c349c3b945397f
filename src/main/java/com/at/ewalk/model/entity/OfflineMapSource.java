package com.at.ewalk.model.entity;

import com.at.ewalk.utils.Coordinate;
import com.at.ewalk.utils.Size;

import java.io.File;

/**
 * Model entity for offline maps sources implementations.
 */
public class OfflineMapSource extends MapSource
{

    /**
     * Format of the source file: an MBTiles database or a ZIP archive.
     */
    public enum Type
    {
        MBTILES,
        ZIP
    }

    /**
     * Offline maps sources type.
     */
    private Type _type;

    /**
     * Z index (corresponds to the layer position order).
     */
    private int _zIndex;

    /**
     * South bounding box coordinate.
     */
    private double _south;

    /**
     * West bounding box coordinate.
     */
    private double _west;

    /**
     * North bounding box coordinate.
     */
    private double _north;

    /**
     * East bounding box coordinate.
     */
    private double _east;

    /**
     * File system location of the offline maps source.
     */
    private File _sourceFile;

    /**
     * Constructs a new {@link OfflineMapSource}.
     *
     * @param id                        Map source id.
     * @param title                     Map source title.
     * @param description               Map source description.
     * @param tileSize                  Tile size in pixels.
     * @param minZoomLevel              Min zoom level.
     * @param maxZoomLevel              Max zoom level.
     * @param displayed                 True if map source is displayed, else false.
     * @param editable                  True if map source is editable, else false.
     * @param position                  Map source position in the list of all map sources.
     * @param tileSetOrigin             Tile set origin.
     * @param coordinateReferenceSystem Coordinate reference system.
     * @param attribution               Attribution to be displayed.
     * @param zIndex                    Z index (corresponds to the layer position order).
     * @param type                      Offline maps sources type.
     * @param south                     South bounding box coordinate.
     * @param west                      West bounding box coordinate.
     * @param north                     North bounding box coordinate.
     * @param east                      East bounding box coordinate.
     * @param sourceFile                Source raster file (.zip or .mbtiles).
     */
    public OfflineMapSource(Long id, String title, String description, Size tileSize, int minZoomLevel, int maxZoomLevel, boolean displayed, boolean editable, int position, TileSetOrigin tileSetOrigin, String coordinateReferenceSystem, String attribution, int zIndex, Type type, double south, double west, double north, double east, File sourceFile)
    {
        // Bounds are stored as given; nothing checks that north exceeds south or that east exceeds
        // west.
        super(id, title, description, tileSize, minZoomLevel, maxZoomLevel, displayed, editable, position, tileSetOrigin, coordinateReferenceSystem, attribution);
        _type = type;
        _zIndex = zIndex;
        _south = south;
        _west = west;
        _north = north;
        _east = east;
        // Only the File reference is kept; the file is not opened or checked here.
        _sourceFile = sourceFile;
    }

    /**
     * Getter for attribute '_type'.
     *
     * @return Offline maps sources type
     */
    public Type getType()
    {
        return _type;
    }

    /**
     * Setter for attribute '_type'.
     *
     * @param type Offline maps sources type
     */
    public void setType(Type type)
    {
        _type = type;
    }

    /**
     * Getter for attribute '_zIndex'.
     *
     * @return Z index (corresponds to the layer position order)
     */
    public int getZIndex()
    {
        return _zIndex;
    }

    /**
     * Setter for attribute '_zIndex'.
     *
     * @param zIndex Z index (corresponds to the layer position order)
     */
    public void setZIndex(int zIndex)
    {
        _zIndex = zIndex;
    }

    /**
     * Getter for attribute '_south'.
     *
     * @return South bounding box coordinate
     */
    public double getSouth()
    {
        return _south;
    }

    /**
     * Setter for attribute '_south'.
     *
     * @param south South bounding box coordinate
     */
    public void setSouth(double south)
    {
        _south = south;
    }

    /**
     * Getter for attribute '_west'.
     *
     * @return West bounding box coordinate
     */
    public double getWest()
    {
        return _west;
    }

    /**
     * Setter for attribute '_west'.
     *
     * @param west West bounding box coordinate
     */
    public void setWest(double west)
    {
        _west = west;
    }

    /**
     * Getter for attribute '_north'.
     *
     * @return North bounding box coordinate
     */
    public double getNorth()
    {
        return _north;
    }

    /**
     * Setter for attribute '_north'.
     *
     * @param north North bounding box coordinate
     */
    public void setNorth(double north)
    {
        _north = north;
    }

    /**
     * Getter for attribute '_east'.
     *
     * @return East bounding box coordinate
     */
    public double getEast()
    {
        return _east;
    }

    /**
     * Setter for attribute '_east'.
     *
     * @param east East bounding box coordinate
     */
    public void setEast(double east)
    {
        _east = east;
    }

    /**
     * Getter for attribute '_sourceFile'.
     *
     * @return File system location of the offline maps source
     */
    public File getSourceFile()
    {
        return _sourceFile;
    }

    /**
     * Setter for attribute '_sourceFile'.
     *
     * @param sourceFile File system location of the offline maps source
     */
    public void setSourceFile(File sourceFile)
    {
        _sourceFile = sourceFile;
    }

    /**
     * Returns the top-left coordinate of the map source.
     *
     * @return Top-left coordinate
     */
    public Coordinate getTopLeft()
    {
        // A new Coordinate on every call, so changing the result does not move the stored bounds.
        return new Coordinate(_north, _west);
    }

    /**
     * Returns the top-right coordinate of the map source.
     *
     * @return Top-right coordinate
     */
    public Coordinate getTopRight()
    {
        return new Coordinate(_north, _east);
    }

    /**
     * Returns the bottom-right coordinate of the map source.
     *
     * @return Bottom-right coordinate
     */
    public Coordinate getBottomRight()
    {
        return new Coordinate(_south, _east);
    }

    /**
     * Returns the bottom-left coordinate of the map source.
     *
     * @return Bottom-left coordinate
     */
    public Coordinate getBottomLeft()
    {
        return new Coordinate(_south, _west);
    }

    /**
     * Returns the center coordinate of the map source.
     *
     * @return Center coordinate
     */
    public Coordinate getCenter()
    {
        return new Coordinate((_north + _south) / 2, (_east + _west) / 2);
    }

}
