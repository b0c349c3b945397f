package com.at.ewalk.model.entity;

import java.util.Date;

/**
 * Model entity for the rows of the search history, newest date first in the list.
 */
public class SearchHistoryItem
{

    /** Search history item id. */
    private long _id;

    /** Date of the last time the item was searched or shown. */
    private Date _date;

    /** Title. */
    private String _title;

    /** Description. */
    private String _description;

    /** Id of the place the search found. */
    private String _placeId;

    /** Attribution to be displayed. */
    private String _attribution;

    /** Latitude. */
    private Double _latitude;

    /** Longitude. */
    private Double _longitude;

    /** Phone number. */
    private String _phoneNumber;

    /** Website URL. */
    private String _websiteUrl;

    public SearchHistoryItem(long id, Date date, String title, String description, String placeId, String attribution, Double latitude, Double longitude, String phoneNumber, String websiteUrl)
    {
        _id = id;
        _date = date;
        _title = title;
        _description = description;
        _placeId = placeId;
        _attribution = attribution;
        _latitude = latitude;
        _longitude = longitude;
        _phoneNumber = phoneNumber;
        _websiteUrl = websiteUrl;
    }

    public long getId()
    {
        return _id;
    }

    public Date getDate()
    {
        return _date;
    }

    public void setDate(Date date)
    {
        _date = date;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getPlaceId()
    {
        return _placeId;
    }

    public String getAttribution()
    {
        return _attribution;
    }

    public Double getLatitude()
    {
        return _latitude;
    }

    public Double getLongitude()
    {
        return _longitude;
    }

    public String getPhoneNumber()
    {
        return _phoneNumber;
    }

    public String getWebsiteUrl()
    {
        return _websiteUrl;
    }
}
