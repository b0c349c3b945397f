/*
 * Wraps a local file as a Source. The KMZ flag is worked out once at construction and can travel
 * through an Android Parcel together with the file. Each openStream call opens a fresh
 * FileInputStream on the same file. Equality and hashing both depend on the file and the flag,
 * which keeps instances usable as keys in hash-based collections.
 */
package com.at.gmkl.source;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.at.jkp.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileSource extends Source {

	private File _file;
	private boolean _isKmz;

	public FileSource(File file) {
		super();
		_file = file;
		// Computed once here, so later changes to the file on disk do not change isKmz.
		_isKmz = Utils.isKmz(_file);
	}

	private FileSource(Parcel in) {
		// Reads the fields in the same order that writeToParcel writes them, first the serialized
		// File and then the flag as 1 or 0.
		_file = (File) in.readSerializable();
		_isKmz = (in.readInt() == 1);
	}

	@Override
	public InputStream openStream(Context context) throws Exception {
		// Returns a new stream on every call; the caller owns it and must close it.
		return new FileInputStream(_file);
	}

	@Override
	public String getName() {
		return _file.getName();
	}

	@Override
	public boolean isKmz() {
		return _isKmz;
	}

	public File getFile() {
		return _file;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FileSource that = (FileSource) o;
		if (_isKmz != that._isKmz) {
			return false;
		}
		return _file.equals(that._file);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal sources always hash alike.
		int result = _file.hashCode();
		result = 31 * result + (_isKmz ? 1 : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeSerializable(_file);
		parcel.writeInt(_isKmz ? 1 : 0);
	}

	/**
	 * Android's Parcelable contract requires this static CREATOR to rebuild instances through the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public FileSource createFromParcel(Parcel in) {
			return new FileSource(in);
		}

		public FileSource[] newArray(int size) {
			return new FileSource[size];
		}
	};
}
