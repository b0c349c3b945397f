/*
 * Immutable pair of doubles that can travel through a Parcel and serve as a hash key, since equals
 * and hashCode use both values.
 */
package com.at.ewalk.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Width and height, as of a tile in pixels. Two sizes with the same width and height are equal.
 */
public class Size implements Parcelable {
    public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>()
    {
        @Override
        public Size createFromParcel(Parcel in)
        {
            // Reads width and then height, the order writeToParcel writes them; changing one side
            // alone would swap the two values.
            return new Size(in.readDouble(), in.readDouble());
        }

        @Override
        public Size[] newArray(int size)
        {
            return new Size[size];
        }
    };

    private final double _width;
    private final double _height;

    public Size(double width, double height)
    {
        _width = width;
        _height = height;
    }

    public double getWidth()
    {
        return _width;
    }

    public double getHeight()
    {
        return _height;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares exactly: 256.0 by 256.0 equals another 256.0 by 256.0, but not 256.0 by
        // 256.0001.
        return (o instanceof Size) && ((Size) o)._width == _width && ((Size) o)._height == _height;
    }

    @Override
    public int hashCode()
    {
        // The width is weighted by 31 so the two hashes are not simply added, which would make
        // 256x512 and 512x256 collide.
        return 31 * Double.valueOf(_width).hashCode() + Double.valueOf(_height).hashCode();
    }

    @Override
    public String toString()
    {
        // Doubles print with their decimal part, e.g. "256.0x256.0".
        return _width + "x" + _height;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeDouble(_width);
        parcel.writeDouble(_height);
    }
}
