/*
 * Wraps a remote URL as a Source. The file name and the KMZ flag are derived from the URL once at
 * construction. openStream opens a new stream on the URL for each call. Equality and hashing use
 * the URL and the flag and ignore the name, which is derived from the URL. Parcelling writes the
 * URL as a Serializable and the name as a string.
 */
package com.at.gmkl.source;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.at.jkp.utils.Utils;

import java.io.InputStream;
import java.net.URL;

public class UrlSource extends Source {

	private String _name;
	private URL _url;
	private boolean _isKmz;

	public UrlSource(URL url) {
		super();
		_url = url;
		// Both values come from the URL alone, at construction, without any network access shown
		// here.
		_name = Utils.getFileNameFromUrl(_url);
		_isKmz = Utils.isKmz(_url);
	}

	private UrlSource(Parcel in) {
		// Reads the fields back in the same order writeToParcel writes them: the URL, then the
		// name, then the flag.
		_url = (URL) in.readSerializable();
		_name = in.readString();
		_isKmz = (in.readInt() == 1);
	}

	@Override
	public InputStream openStream(Context context) throws Exception {
		// Each call opens a new stream on the URL, and the caller must close it.
		return _url.openStream();
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public boolean isKmz() {
		return _isKmz;
	}

	public URL getUrl() {
		return _url;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UrlSource urlSource = (UrlSource) o;
		if (_isKmz != urlSource._isKmz) {
			return false;
		}
		// The name is left out of equality, and hashCode below uses the same two fields, so the
		// pair stays consistent.
		return _url.equals(urlSource._url);
	}

	@Override
	public int hashCode() {
		int result = _url.hashCode();
		result = 31 * result + (_isKmz ? 1 : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeSerializable(_url);
		parcel.writeString(_name);
		parcel.writeInt(_isKmz ? 1 : 0);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public UrlSource createFromParcel(Parcel in) {
			return new UrlSource(in);
		}

		public UrlSource[] newArray(int size) {
			return new UrlSource[size];
		}
	};
}
