package com.at.gmkl.imageloader;

/**
 * Width and height in pixels, as the max size an image is decoded to.
 */
public class Size
{
	public int width;
	public int height;

	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
