package com.at.ewalk.utils;

/**
 * Pair of numbers: a latitude/longitude position, a screen point in pixels or a tile X/Y.
 */
public class Point {
    private double _x;
    private double _y;

    public Point(double x, double y)
    {
        _x = x;
        _y = y;
    }

    public double getX()
    {
        return _x;
    }

    public void setX(double x)
    {
        _x = x;
    }

    public double getY()
    {
        return _y;
    }

    public void setY(double y)
    {
        _y = y;
    }
}
