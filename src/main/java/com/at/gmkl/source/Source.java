/*
 * Defines the common contract for a readable input: where its stream comes from, its display name
 * and whether it is KMZ. Declaring equals, hashCode and the Parcelable methods abstract forces
 * every subclass to supply its own versions.
 */
package com.at.gmkl.source;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;

public abstract class Source implements Parcelable {

	public abstract InputStream openStream(Context context) throws Exception;

	public abstract String getName();

	public abstract boolean isKmz();

	@Override
	public abstract boolean equals(Object o);

	@Override
	public abstract int hashCode();

	@Override
	public abstract int describeContents();

	@Override
	public abstract void writeToParcel(Parcel parcel, int i);
}
