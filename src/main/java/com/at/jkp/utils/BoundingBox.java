package com.at.jkp.utils;

/**
 * The extent of a parsed file's coordinates. It starts inverted (north below south, east west of
 * west), so the first coordinate added sets all four edges.
 */
public class BoundingBox {
    protected double _north = -90;
    protected double _south = 90;
    protected double _east = -180;
    protected double _west = 180;

    public void add(double latitude, double longitude) {
        _north = Math.max(_north, latitude);
        _south = Math.min(_south, latitude);
        _east = Math.max(_east, longitude);
        _west = Math.min(_west, longitude);
    }

    public double getNorth() {
        return _north;
    }

    public double getSouth() {
        return _south;
    }

    public double getEast() {
        return _east;
    }

    public double getWest() {
        return _west;
    }

    @Override
    public String toString() {
        return "north=" + _north + ", south=" + _south + ", east=" + _east + ", west=" + _west;
    }
}
