package com.at.ewalk.model.entity;

import android.graphics.BitmapFactory;

import com.at.ewalk.utils.Size;
import com.at.ewalk.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Model entity for Web maps sources implementations.
 */
public abstract class WebMapSource extends MapSource
{

    public enum Protocol
    {
        XYZ,
        WMS,
        WMTS
    }

    /**
     * Available subdomains.
     */
    private String[] _subdomains;

    /**
     * Subdomains pattern as it appears in the URL schema. Ie: {a|b|c|d}.
     */
    private String _subdomainsPattern;

    /**
     * Protocol used by this Web map source.
     */
    protected Protocol _protocol;

    /**
     * True if bulk download is allowed on the Web map source, else false.
     */
    protected boolean _isBulkDownloadAllowed;

    /**
     * True if caching is allowed on the Web map source, else false.
     */
    protected boolean _isCachingAllowed;

    /**
     * URL schema.
     */
    protected String _urlSchema;

    /**
     * User agent.
     */
    protected String _userAgent;

    /**
     * Min downloadable zoom level.
     */
    protected Integer _minDownloadableZoomLevel;

    /**
     * Max downloadable zoom level.
     */
    protected Integer _maxDownloadableZoomLevel;

    /**
     * Constructs a new {@link WebMapSource}.
     *
     * @param id                        Map source id.
     * @param title                     Map source title.
     * @param description               Map source description.
     * @param tileSize                  Tile size in pixels.
     * @param minZoomLevel              Min zoom level.
     * @param maxZoomLevel              Max zoom level.
     * @param displayed                 True if map source is displayed, else false.
     * @param editable                  True if map source is editable, else false.
     * @param position                  Map source position in the list of all map sources.
     * @param tileSetOrigin             Tile set origin.
     * @param coordinateReferenceSystem Coordinate reference system.
     * @param attribution               Attribution to be displayed.
     * @param protocol                  Protocol used by the Web map source.
     * @param bulkDownloadAllowed       True if bulk download is allowed on the Web map source, else false.
     * @param cachingAllowed            True if caching is allowed on the Web map source, else false.
     * @param urlSchema                 URL schema.
     * @param userAgent                 User agent.
     * @param minDownloadableZoomLevel  Min downloadable zoom level.
     * @param maxDownloadableZoomLevel  Max downloadable zoom level.
     */
    public WebMapSource(Long id, String title, String description, Size tileSize, int minZoomLevel, int maxZoomLevel, boolean displayed, boolean editable, int position, TileSetOrigin tileSetOrigin, String coordinateReferenceSystem, String attribution, Protocol protocol, boolean bulkDownloadAllowed, boolean cachingAllowed, String urlSchema, String userAgent, Integer minDownloadableZoomLevel, Integer maxDownloadableZoomLevel)
    {
        super(id, title, description, tileSize, minZoomLevel, maxZoomLevel, displayed, editable, position, tileSetOrigin, coordinateReferenceSystem, attribution);
        _protocol = protocol;
        _isBulkDownloadAllowed = bulkDownloadAllowed;
        _isCachingAllowed = cachingAllowed;
        _urlSchema = urlSchema;
        _userAgent = userAgent;
        _minDownloadableZoomLevel = minDownloadableZoomLevel;
        _maxDownloadableZoomLevel = maxDownloadableZoomLevel;
        // Runs after _urlSchema is assigned, because it parses that field. Called earlier, it
        // would always find nothing.
        detectSubdomains();
    }

    /**
     * Getter for attribute '_protocol'.
     *
     * @return Protocol used by the Web maps source
     */
    public Protocol getProtocol()
    {
        return _protocol;
    }

    /**
     * Setter for attribute '_protocol'.
     *
     * @param protocol Protocol used by the Web maps source
     */
    public void setProtocol(Protocol protocol)
    {
        _protocol = protocol;
    }

    /**
     * Getter for attribute '_isBulkDownloadAllowed'.
     *
     * @return True if bulk download is allowed on the Web map source, else false.
     */
    public boolean isBulkDownloadAllowed()
    {
        return _isBulkDownloadAllowed;
    }

    /**
     * Setter for attribute '_isBulkDownloadAllowed'.
     *
     * @param isBulkDownloadAllowed True if bulk download is allowed on the Web map source, else false.
     */
    public void setIsBulkDownloadAllowed(boolean isBulkDownloadAllowed)
    {
        _isBulkDownloadAllowed = isBulkDownloadAllowed;
    }

    /**
     * Getter for attribute '_isCachingAllowed'.
     *
     * @return True if caching is allowed on the Web map source, else false.
     */
    public boolean isCachingAllowed()
    {
        return _isCachingAllowed;
    }

    /**
     * Setter for attribute '_isCachingAllowed'.
     *
     * @param isCachingAllowed True if caching is allowed on the Web map source, else false.
     */
    public void setIsCachingAllowed(boolean isCachingAllowed)
    {
        _isCachingAllowed = isCachingAllowed;
    }

    /**
     * Getter for attribute '_urlSchema'.
     *
     * @return URL schema
     */
    public String getUrlSchema()
    {
        return _urlSchema;
    }

    /**
     * Setter for attribute '_urlSchema'.
     *
     * @param urlSchema URL schema
     */
    public void setUrlSchema(String urlSchema)
    {
        _urlSchema = urlSchema;
        // Re-parses the new schema. If the new schema has no alternatives group, the subdomains
        // found earlier stay in place.
        detectSubdomains();
    }

    /**
     * Getter for attribute '_userAgent'.
     *
     * @return User agent
     */
    public String getUserAgent()
    {
        return _userAgent;
    }

    /**
     * Setter for attribute '_userAgent'.
     *
     * @param userAgent User agent
     */
    public void setUserAgent(String userAgent)
    {
        _userAgent = userAgent;
    }

    /**
     * Getter for attribute '_minDownloadableZoomLevel'.
     *
     * @return Min downloadable zoom level
     */
    public Integer getMinDownloadableZoomLevel()
    {
        return _minDownloadableZoomLevel;
    }

    /**
     * Setter for attribute '_minDownloadableZoomLevel'.
     *
     * @param minDownloadableZoomLevel Min downloadable zoom level
     */
    public void setMinDownloadableZoomLevel(int minDownloadableZoomLevel)
    {
        _minDownloadableZoomLevel = minDownloadableZoomLevel;
    }

    /**
     * Getter for attribute '_maxDownloadableZoomLevel'.
     *
     * @return Max downloadable zoom level
     */
    public Integer getMaxDownloadableZoomLevel()
    {
        return _maxDownloadableZoomLevel;
    }

    /**
     * Setter for attribute '_maxDownloadableZoomLevel'.
     *
     * @param maxDownloadableZoomLevel Max downloadable zoom level
     */
    public void setMaxDownloadableZoomLevel(int maxDownloadableZoomLevel)
    {
        _maxDownloadableZoomLevel = maxDownloadableZoomLevel;
    }

    /**
     * Getter for attribute '_subdomainsPattern'.
     *
     * @return Subdomains pattern as it appears in the URL schema. Ie: {a|b|c|d}.
     */
    public String getSubdomainsPattern()
    {
        return _subdomainsPattern;
    }

    /**
     * Getter for attribute '_subdomains'.
     *
     * @return Available subdomains.
     */
    public String[] getSubdomains()
    {
        return _subdomains;
    }

    /**
     * Gets the tile URL for the specified coordinate and zoom level.
     *
     * @param zoom Zoom level
     * @param x    X
     * @param y    Y
     * @return String that correspond to the tile currently requested with a specific zoom level and position.
     */
    public String getTileUrl(int zoom, int x, int y)
    {
        String tileUrl = _urlSchema.replace("{z}", zoom + "").replace("{x}", x + "").replace("{y}", y + "");
        if (_subdomains != null)
        {
            // Every occurrence of the whole group text is replaced with one subdomain chosen
            // through Utils.random, so requests spread across hosts.
            tileUrl = tileUrl.replace(_subdomainsPattern, _subdomains[Utils.random(0, _subdomains.length - 1)]);
        }
        return tileUrl;
    }

    /**
     * Gets the max zoom level of the specified MapSource.
     *
     * @param source Map source for which to get the max zoom level
     * @return Max zoom level for specified MapSource.
     */
    public static int getMapSourceMaxZoomLevel(WebMapSource source)
    {
        boolean responseOK = false;
        int maxZoomLevel = 21;

        for (int i = 21; i > 0; i--)
        {
            try
            {
                String url = source.getTileUrl(i, 0, 0);
                int responseCode = Utils.getResponseCode(url);
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    responseOK = true;
                    maxZoomLevel = i;
                    break;
                }
            }
            catch (IOException e)
            {
                // A failed probe is logged, and the loop tries the next lower level.
                e.printStackTrace();
            }
        }
        return responseOK ? maxZoomLevel : 21;
    }

    /**
     * Gets the min zoom level of the specified MapSource.
     *
     * @param source Map source for which to get the min zoom level
     * @return Min zoom level for specified MapSource.
     */
    public static int getMapSourceMinZoomLevel(WebMapSource source)
    {
        boolean responseOK = false;
        int minZoomLevel = 0;

        for (int i = 0; i < 21; i++)
        {
            try
            {
                String url = source.getTileUrl(i, 0, 0);
                int responseCode = Utils.getResponseCode(url);
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    responseOK = true;
                    minZoomLevel = i;
                    break;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return responseOK ? minZoomLevel : 0;
    }

    /**
     * Gets the size in pixels of the MapSource tiles.
     *
     * @param source MapSource for which to get the tiles size
     * @return Size in pixels of the specified map source tiles
     */
    public static Size getMapSourceTilesSize(WebMapSource source)
    {
        String tileUrl = source.getUrlSchema().replace("{z}", source.getMinZoomLevel() + "").replace("{x}", "0").replace("{y}", "0");
        if (source.getSubdomains() != null)
        {
            // Picks a subdomain in the same way as getTileUrl.
            tileUrl = tileUrl.replace(source.getSubdomainsPattern(), source.getSubdomains()[Utils.random(0, source.getSubdomains().length - 1)]);
        }

        Size size;
        try (InputStream is = new URL(tileUrl).openStream())
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image header, so the bitmap itself is never allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            size = new Size(imageWidth, imageHeight);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Any IOException, such as a bad URL or a failed connection, falls back to 256 by 256.
            size = new Size(256.0, 256.0);
        }

        return size;
    }

    /**
     * Checks the URL schema for subdomains. If present, the subdomains and the corresponding pattern are saved.
     */
    private void detectSubdomains()
    {
        // With a null schema, the fields keep their previous values.
        if (_urlSchema != null)
        {
            Pattern pattern = Pattern.compile("(\\{([a-zA-Z0-9]+\\|)+[a-zA-Z0-9]+\\})");
            Matcher matcher = pattern.matcher(_urlSchema);
            if (matcher.find())
            {
                _subdomainsPattern = matcher.group(1);
                // The braces are dropped and the text is split on the escaped "|", because split
                // takes a regex.
                _subdomains = _subdomainsPattern.substring(1, _subdomainsPattern.length() - 1).split("\\|");
            }
        }
    }
}
