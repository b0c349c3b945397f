package com.at.ewalk.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model entity for plugins.
 */
public class PluginInfos implements Parcelable
{

    /**
     * Parcelable Creator
     */
    public static final Parcelable.Creator<PluginInfos> CREATOR = new Parcelable.Creator<PluginInfos>()
    {
        @Override
        public PluginInfos createFromParcel(Parcel in)
        {
            // Delegates to the Parcel constructor, which must read fields in the order
            // writeToParcel writes them.
            return new PluginInfos(in);
        }

        @Override
        public PluginInfos[] newArray(int size)
        {
            return new PluginInfos[size];
        }
    };

    /** Plugin package name. */
    private String _packageName;

    /** Plugin title. */
    private String _title;

    /** Plugin short description. */
    private String _shortDescription;

    /** Plugin description. */
    private String _description;

    /** Plugin author. */
    private String _author;

    /** Contact details - ie: email address, website, phone number - used by users to contact the author of the plugin. */
    private String _contact;

    /** Enabled property. */
    private Boolean _enabled;

    /**
     * Constructs a new {@link PluginInfos}.
     * @param packageName Plugin package name.
     * @param title Plugin title.
     * @param shortDescription Plugin short description.
     * @param description Plugin description.
     * @param author Plugin author.
     * @param contact Contact details.
     * @param enabled True if the plugin has been enabled, else false.
     */
    public PluginInfos(String packageName, String title, String shortDescription, String description, String author, String contact, Boolean enabled)
    {
        _packageName = packageName;
        _title = title;
        // Assignment order here has no effect; only the Parcel read and write order must match.
        _description = description;
        _shortDescription = shortDescription;
        _author = author;
        _contact = contact;
        _enabled = enabled;
    }

    /**
     * Constructs a new {@link PluginInfos}.
     * @param in Parcel
     */
    protected PluginInfos(Parcel in)
    {
        // Reads follow the same order as writeToParcel: package name, title, short description,
        // description, author, contact, enabled flag. Reordering either side swaps fields.
        _packageName = in.readString();
        _title = in.readString();
        _shortDescription = in.readString();
        _description = in.readString();
        _author = in.readString();
        _contact = in.readString();
        _enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Getter for attribute '_packageName'.
     * @return Plugin package name.
     */
    public String getPackageName()
    {
        return _packageName;
    }

    /**
     * Getter for attribute '_title'.
     * @return Plugin title.
     */
    public String getTitle()
    {
        return _title;
    }

    /**
     * Getter for attribute '_shortDescription'.
     * @return Plugin short description.
     */
    public String getShortDescription()
    {
        return _shortDescription;
    }

    /**
     * Getter for attribute '_description'.
     * @return Plugin description.
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * Getter for attribute '_author'.
     * @return Plugin author.
     */
    public String getAuthor()
    {
        return _author;
    }

    /**
     * Getter for attribute '_contact'.
     * @return Contact details.
     */
    public String getContact()
    {
        return _contact;
    }

    /**
     * Getter for attribute '_enabled'.
     * @return True if the plugin has been enabled, else false.
     */
    public Boolean isEnabled()
    {
        return _enabled;
    }

    /** Unused implementation of Parcelable. */
    @Override
    public int describeContents()
    {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Writes the current object in the exchange format of Parcelable objects.
     * @param parcel Parcel in which to write the information
     * @param flags Flags used to write the information
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Strings are written in the order the Parcel constructor reads them back; null strings
        // are allowed.
        parcel.writeString(_packageName);
        parcel.writeString(_title);
        parcel.writeString(_shortDescription);
        parcel.writeString(_description);
        parcel.writeString(_author);
        parcel.writeString(_contact);
        parcel.writeValue(_enabled);
    }
}
