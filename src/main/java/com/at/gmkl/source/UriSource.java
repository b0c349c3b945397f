/*
 * Wraps an Android content Uri as a Source. The constructor resolves a display name through the
 * ContentResolver and opens the Uri once to set the KMZ flag. After that, the name and the flag
 * are only read back or parcelled. openStream asks the ContentResolver for a new stream on each
 * call. equals and hashCode cover the Uri, the name and the flag together.
 */
package com.at.gmkl.source;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import com.at.jkp.utils.Utils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class UriSource extends Source {

	private String _name;
	private Uri _uri;
	private boolean _isKmz;

	public UriSource(Context context, Uri uri) {
		super();
		_uri = uri;
		// Both the name and the KMZ flag are resolved once here and then cached. A Parcel carries
		// the cached values instead of querying again.
		_name = getUriDisplayName(context, _uri);
		try {
			_isKmz = Utils.isKmz(context.getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			// A Uri that cannot be opened is treated as not KMZ, so construction does not fail.
			_isKmz = false;
		}
	}

	private UriSource(Parcel in) {
		// Reads the Uri string, the name and then the flag, in the same order that writeToParcel
		// writes them.
		_uri = Uri.parse(in.readString());
		_name = in.readString();
		_isKmz = (in.readInt() == 1);
	}

	@Override
	public InputStream openStream(Context context) throws Exception {
		return context.getContentResolver().openInputStream(_uri);
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public boolean isKmz() {
		return _isKmz;
	}

	public Uri getUri() {
		return _uri;
	}

	/**
	 * Asks the provider for the DISPLAY_NAME column. If a row comes back, that column's value is
	 * used, which can be null when the column is missing. If no row comes back, the last path
	 * segment of the Uri is used, and an empty string when the Uri has none.
	 */
	private String getUriDisplayName(Context context, Uri uri) {
		String fileName = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] {
				OpenableColumns.DISPLAY_NAME }, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int columnId = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (columnId >= 0) {
					fileName = cursor.getString(columnId);
				}
				cursor.close();
			} else {
				// For example, a Uri whose path ends in the segment track.kmz yields track.kmz.
				fileName = uri.getLastPathSegment();
				if (null == fileName) {
					fileName = "";
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fileName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UriSource uriSource = (UriSource) o;

		if (_isKmz != uriSource._isKmz) {
			return false;
		}
		if (!_uri.equals(uriSource._uri)) {
			return false;
		}
		// The name can be null, as shown in getUriDisplayName, so it is compared null-safely.
		return _name != null ? _name.equals(uriSource._name) : uriSource._name == null;

	}

	@Override
	public int hashCode() {
		int result = _uri.hashCode();
		// A null name adds 0, which matches the null-safe comparison in equals.
		result = 31 * result + (_name != null ? _name.hashCode() : 0);
		result = 31 * result + (_isKmz ? 1 : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(_uri.toString());
		parcel.writeString(_name);
		parcel.writeInt(_isKmz ? 1 : 0);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public UriSource createFromParcel(Parcel in) {
			return new UriSource(in);
		}

		public UriSource[] newArray(int size) {
			return new UriSource[size];
		}
	};
}
