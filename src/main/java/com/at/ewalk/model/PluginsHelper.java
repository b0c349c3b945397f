package com.at.ewalk.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.model.entity.OverlayMapSource;
import com.at.ewalk.model.entity.PluginInfos;
import com.at.ewalk.model.entity.PluginMarker;
import com.at.ewalk.utils.Coordinate;
import com.at.ewalk.utils.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PluginsHelper
{
    /**
     * Capability names a plugin lists in its plugin_capabilities table; getPluginCapabilities
     * matches them with valueOf, so a plugin must report these exact constant names, and any other
     * string is dropped.
     */
    public enum PluginCapability
    {
        PROVIDE_BASE_MAP_SOURCES,
        PROVIDE_OVERLAY_MAP_SOURCES,
        PROVIDE_OFFLINE_MAP_SOURCES,
        PICK_TREK,
        PROVIDE_MARKERS
    }

    /**
     * Events that broadcastEvent pushes to plugins; the constant's name() is what the plugin
     * receives in the "type" value.
     */
    public enum Event
    {
        INTERNET_ACCESS_ACQUIRED,
        INTERNET_ACCESS_LOST
    }

    /**
     * Shared by every instance method for the package manager and ContentResolver; it is assigned
     * only once, on the first getInstance call.
     */
    private static Context _context = null;
    private static PluginsHelper _instance = null;

    /**
     * Creates the instance lazily; the context argument is stored only on the call that creates
     * the instance, so later calls return the same object and their context is not used.
     */
    public static PluginsHelper getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new PluginsHelper();
            _context = context;
        }

        return _instance;
    }

    //
    // PLUGINS
    //

    @NonNull
    public ArrayList<String> getPlugins()
    {
        ArrayList<String> result = new ArrayList<>();

        try
        {
            PackageManager packageManager = _context.getPackageManager();
            // Lists content providers from all processes and uids; a plugin package that declares
            // several providers appears once per provider, which is why the loop checks for
            // duplicates.
            List<ProviderInfo> providerInfoList = packageManager.queryContentProviders(null, 0, 0);

            if (providerInfoList != null)
            {
                for (ProviderInfo providerInfo : providerInfoList)
                {
                    // Package-name prefix is the only test for being a plugin; contains() keeps
                    // each package once.
                    if (providerInfo.packageName.startsWith("com.at.ewalk.plugin."))
                        if (!result.contains(providerInfo.packageName))
                            result.add(providerInfo.packageName);
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        // If the query throws, whatever was collected before the exception is returned, possibly
        // an empty list.
        return result;
    }

    @NonNull
    public ArrayList<String> getEnabledPlugins()
    {
        // Same scan as getPlugins but keeps only packages whose "is_enabled" info is exactly "1",
        // which costs one plugin_info query per matching provider.
        ArrayList<String> result = new ArrayList<>();

        try
        {
            PackageManager packageManager = _context.getPackageManager();
            List<ProviderInfo> providerInfoList = packageManager.queryContentProviders(null, 0, 0);

            if (providerInfoList != null)
            {
                for (ProviderInfo providerInfo : providerInfoList)
                {
                    if (providerInfo.packageName.startsWith("com.at.ewalk.plugin."))
                    {
                        // The inner try keeps one plugin whose provider throws from stopping the
                        // scan, so the remaining plugins are still checked.
                        try
                        {
                            if (isPluginEnabled(providerInfo.packageName))
                            {
                                if (!result.contains(providerInfo.packageName)) {
                                    result.add(providerInfo.packageName);
                                }
                            }
                        }
                        catch (Exception ex) { ex.printStackTrace(); }
                    }
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return result;
    }

    /**
     * Sends the event to every plugin provider, enabled or not, as an update on its /event URI;
     * the returned row counts are ignored. Because one try wraps the whole loop, an exception from
     * one provider ends the loop, and the plugins after it do not get the event.
     */
    public void broadcastEvent(Event event)
    {
        try
        {
            PackageManager packageManager = _context.getPackageManager();
            List<ProviderInfo> providerInfoList = packageManager.queryContentProviders(null, 0, 0);

            if (providerInfoList != null)
            {
                // One ContentValues is built once and reused for every provider, since only the
                // event name varies per call.
                ContentValues values = new ContentValues();
                values.put("type", event.name());

                for (ProviderInfo providerInfo : providerInfoList)
                {
                    if (providerInfo.packageName.startsWith("com.at.ewalk.plugin."))
                    {
                        _context.getContentResolver().update(Uri.parse("content://" + providerInfo.packageName + "/event"), values, null, null);
                    }
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Returns one entry per installed plugin, enabled or not, in getPlugins order; each entry
     * costs six plugin_info queries.
     */
    @NonNull
    public ArrayList<PluginInfos> getPluginsInfos()
    {
        ArrayList<PluginInfos> result = new ArrayList<>();
        ArrayList<String> pluginsPackageNames = this.getPlugins();

        for (String packageName : pluginsPackageNames)
            result.add(getPluginInfos(packageName));

        return result;
    }

    @Nullable
    public PluginInfos getPluginInfos(String pluginPackageName)
    {
        // Each key is a separate provider query; keys the plugin doesn't define come back null and
        // are passed to PluginInfos as null.
        String title = getPluginInfo(pluginPackageName, "title");
        String description = getPluginInfo(pluginPackageName, "description");
        String shortDescription = getPluginInfo(pluginPackageName, "short_description");
        String author = getPluginInfo(pluginPackageName, "author");
        String contact = getPluginInfo(pluginPackageName, "contact");
        // A missing "is_enabled" row leaves isEnabled null rather than false. Here "true" in any
        // letter case also counts as enabled, while isPluginEnabled accepts only "1", so the two
        // can disagree for a plugin that reports "true".
        String isEnabledString = getPluginInfo(pluginPackageName, "is_enabled");
        // Plugins report "1" when enabled (see isPluginEnabled)
        Boolean isEnabled = isEnabledString == null ? null : (isEnabledString.equals("1") || Boolean.parseBoolean(isEnabledString));

        // Note the constructor order: shortDescription comes before description.
        return new PluginInfos(pluginPackageName, title, shortDescription, description, author, contact, isEnabled);
    }

    /**
     * Looks up one key in the plugin's key/value table with the selection "key = ?". Only the
     * first matching row is read, and its "localized_value" column, when present and non-null,
     * overrides "value". Example: value "Hiking" with localized_value "Randonnée" gives
     * "Randonnée"; with localized_value null it gives "Hiking". Unlike the list methods, provider
     * exceptions are not caught here and reach the caller.
     */
    @Nullable
    public String getPluginInfo(String pluginPackageName, String infoKey)
    {
        String result = null;

        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        // A null cursor leaves the result null, as does a cursor with no rows.
        Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/plugin_info"), null, "key = ?", new String[] { infoKey }, null);

        if (cursor != null)
        {
            String localizedValue = null;

            if (cursor.moveToFirst())
            {
                result = cursor.getString(cursor.getColumnIndex("value"));

                int localizedValueIndex = cursor.getColumnIndex("localized_value");

                if (localizedValueIndex != -1)
                    localizedValue = cursor.getString(localizedValueIndex);
            }

            // The cursor is closed before the localized override is applied, because both strings
            // have already been copied out.
            cursor.close();

            if (localizedValue != null)
                result = localizedValue;
        }

        return result;
    }

    /**
     * Reads every row of /plugin_capabilities, and the capability-gated methods below rely on it.
     * Rows whose value is no PluginCapability name are skipped through the swallowed
     * IllegalArgumentException, and duplicates are kept. A null cursor gives an empty list, which
     * those methods treat as "no capabilities".
     */
    @NonNull
    public ArrayList<PluginCapability> getPluginCapabilities(String pluginPackageName)
    {
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        ArrayList<PluginCapability> result = new ArrayList<>();
        Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/plugin_capabilities"), null, null, null, null);

        if (cursor != null)
        {
            // moveToNext starts from position -1, so the first call lands on the first row and the
            // loop visits every row.
            while (cursor.moveToNext())
            {
                try {
                    result.add(PluginCapability.valueOf(cursor.getString(cursor.getColumnIndex("value"))));
                } catch (IllegalArgumentException ex) { }
            }

            cursor.close();
        }

        return result;
    }

    @Nullable
    public String getPluginTitle(String pluginPackageName)
    {
        return this.getPluginInfo(pluginPackageName, "title");
    }

    /**
     * Enabled only for the exact string "1"; null, "0", "true" or any other value gives false.
     * Like getPluginInfo, it throws IllegalArgumentException for a null or unprefixed package
     * name.
     */
    public boolean isPluginEnabled(String pluginPackageName)
    {
        String isEnabled = getPluginInfo(pluginPackageName, "is_enabled");
        return isEnabled != null && isEnabled.equals("1");
    }

    //
    // BASE MAP SOURCES
    //

    @NonNull
    public ArrayList<BaseMapSource> getBaseMapSourcesFromPlugin(String pluginPackageName)
    {
        // Lists every row of /base_map_source without checking PROVIDE_BASE_MAP_SOURCES, unlike
        // the displayed and by-id variants. Each row goes through
        // SQLiteHelper.createBaseMapSourceFromCursor, so the plugin's cursor must carry the
        // columns that routine reads.
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        ArrayList<BaseMapSource> result = new ArrayList<>();

        try
        {
            Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/base_map_source"), null, null, null, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    BaseMapSource toAdd = SQLiteHelper.getInstance(_context).createBaseMapSourceFromCursor(cursor);
                    result.add(toAdd);
                }

                cursor.close();
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return result;
    }

    /**
     * Needs the PROVIDE_BASE_MAP_SOURCES capability, then takes only the first row whose
     * is_displayed equals "1". It returns null when the capability is missing, no row matches or
     * the query fails.
     */
    @Nullable
    public BaseMapSource getDisplayedBaseMapSourceFromPlugin(String pluginPackageName)
    {
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        BaseMapSource result = null;

        ArrayList<PluginCapability> capabilities = getPluginCapabilities(pluginPackageName);

        if (capabilities.contains(PluginCapability.PROVIDE_BASE_MAP_SOURCES))
        {
            try
            {
                Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/base_map_source"), null, "is_displayed = ?", new String[] { "1" }, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                        result = SQLiteHelper.getInstance(_context).createBaseMapSourceFromCursor(cursor);

                    cursor.close();
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        return result;
    }

    /**
     * Same gating as getDisplayedBaseMapSourceFromPlugin, but it selects the row by
     * id_base_map_source; only the first match is used.
     */
    @Nullable
    public BaseMapSource getBaseMapSourceWithIdFromPlugin(long id, String pluginPackageName)
    {
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        BaseMapSource result = null;

        ArrayList<PluginCapability> capabilities = getPluginCapabilities(pluginPackageName);

        if (capabilities.contains(PluginCapability.PROVIDE_BASE_MAP_SOURCES))
        {
            try
            {
                // The id goes in as a string selection argument; for example, id 7 becomes "7".
                Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/base_map_source"), null, "id_base_map_source = ?", new String[] { String.valueOf(id) }, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                        result = SQLiteHelper.getInstance(_context).createBaseMapSourceFromCursor(cursor);

                    cursor.close();
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        return result;
    }

    //
    // OVERLAY MAP SOURCES
    //

    @NonNull
    public ArrayList<OverlayMapSource> getOverlayMapSourcesFromPlugin(String pluginPackageName)
    {
        // Lists all overlay rows with no capability check, converted by
        // SQLiteHelper.createOverlayMapSourceFromCursor; failures return the sources built so far.
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        ArrayList<OverlayMapSource> result = new ArrayList<>();

        try
        {
            Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/overlay_map_source"), null, null, null, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    OverlayMapSource toAdd = SQLiteHelper.getInstance(_context).createOverlayMapSourceFromCursor(cursor);
                    result.add(toAdd);
                }

                cursor.close();
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return result;
    }

    /**
     * Needs PROVIDE_OVERLAY_MAP_SOURCES. It returns every overlay row whose is_displayed equals
     * "1", not just the first, in the provider's default order.
     */
    @NonNull
    public ArrayList<OverlayMapSource> getDisplayedOverlayMapSourcesFromPlugin(String pluginPackageName)
    {
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        ArrayList<OverlayMapSource> result = new ArrayList<>();

        ArrayList<PluginCapability> capabilities = getPluginCapabilities(pluginPackageName);

        if (capabilities.contains(PluginCapability.PROVIDE_OVERLAY_MAP_SOURCES))
        {
            try
            {
                Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/overlay_map_source"), null, "is_displayed = ?", new String[] { "1" }, null);

                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        OverlayMapSource toAdd = SQLiteHelper.getInstance(_context).createOverlayMapSourceFromCursor(cursor);
                        result.add(toAdd);
                    }

                    cursor.close();
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        return result;
    }

    /**
     * No package-name check and no capability check; it returns the provider's count of updated
     * rows, normally 1 for an existing id or 0 for an unknown id.
     */
    public int setOverlayMapSourceDisplayed(long idOverlayMapSource, boolean isDisplayed, String pluginPackageName)
    {
        ContentValues contentValues = new ContentValues();
        // Stored as the integer 1 or 0, which is what the "is_displayed = ?" selections with "1"
        // in the read methods look for.
        contentValues.put("is_displayed", (isDisplayed ? 1 : 0));

        return _context.getContentResolver().update(Uri.parse("content://" + pluginPackageName + "/overlay_map_source"), contentValues, "id_overlay_map_source = ?", new String[] { String.valueOf(idOverlayMapSource) });
    }

    //
    // OFFLINE MAPS
    //

    public static File getNewTempMapFile(Context context, OfflineMapSource.Type type, String pluginPackageName)
    {
        // The name is "temp_", the current time in milliseconds, a dot and the lower-cased type
        // name. Any existing file with that name is deleted, so the caller gets a path that does
        // not exist yet. Two calls in the same millisecond with the same type get the same path.
        File tempMapFile = new File(PluginsHelper.getMapsFolder(context, pluginPackageName), "temp_" + new Date().getTime() + "." + type.name().toLowerCase());

        if (tempMapFile.exists())
            tempMapFile.delete();

        return tempMapFile;
    }

    public static File getMapsFolder(Context context, String pluginPackageName)
    {
        // Builds the host's "maps" folder under its external files directory first, then derives
        // the plugin's folder from that path.
        File defaultFolder = new File(context.getExternalFilesDir(null), "maps");
        // Replaces the host application's package name inside the path with the plugin's, so
        // "…/data/<host package>/files/maps" becomes "…/data/<plugin package>/files/maps". The
        // folder is created if missing, and the result of mkdirs is not checked.
        File targetPluginFolder = new File(defaultFolder.getAbsolutePath().replaceAll(context.getApplicationContext().getPackageName(), pluginPackageName));

        if (!targetPluginFolder.exists())
            targetPluginFolder.mkdirs();

        return targetPluginFolder;
    }

    /**
     * Inserts a new offline source row into the plugin and returns the matching entity, or null
     * when the provider returns no URI. The source file path is computed in the plugin's maps
     * folder but no file is created here. The package-name check runs before any value is read.
     */
    public OfflineMapSource addOfflineMapSource(String pluginPackageName,
                                                String title,
                                                String description,
                                                Size tileSize,
                                                int minZoomLevel,
                                                int maxZoomLevel,
                                                boolean isDisplayed,
                                                boolean isEditable,
                                                int position,
                                                MapSource.TileSetOrigin tileSetOrigin,
                                                String coordinateReferenceSystem,
                                                String attribution,
                                                int zIndex,
                                                OfflineMapSource.Type type,
                                                double south,
                                                double west,
                                                double north,
                                                double east)
    {
        OfflineMapSource result = null;

        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", description);
        values.put("tile_width", tileSize.getWidth());
        values.put("tile_height", tileSize.getHeight());
        values.put("min_zoom_level", minZoomLevel);
        values.put("max_zoom_level", maxZoomLevel);
        // Booleans go in as Boolean values here, while the set…Displayed methods write the
        // integers 1 and 0.
        values.put("is_displayed", isDisplayed);
        values.put("is_editable", isEditable);
        values.put("position", position);
        values.put("tile_set_origin", tileSetOrigin.name());
        values.put("coordinate_reference_system", coordinateReferenceSystem);
        values.put("attribution", attribution);
        values.put("z_index", zIndex);
        values.put("type", type.name());
        values.put("south", south);
        values.put("west", west);
        values.put("north", north);
        values.put("east", east);

        Uri resultUri = _context.getContentResolver().insert(Uri.parse("content://" + pluginPackageName + "/offline_map_source"), values);

        if (resultUri != null)
        {
            // The new id is the numeric last path segment of the returned URI; for example,
            // ".../offline_map_source/42" gives 42. A non-numeric segment throws
            // NumberFormatException to the caller.
            long id = Long.parseLong(resultUri.getLastPathSegment());

            File sourceFile = new File(getMapsFolder(_context, pluginPackageName), FileSystemHelper.generateMapName(id, type));

            result = new OfflineMapSource(id, title, description, tileSize, minZoomLevel, maxZoomLevel, isDisplayed, isEditable, position, tileSetOrigin, coordinateReferenceSystem, attribution, zIndex, type, south, west, north, east, sourceFile);
        }

        return result;
    }

    /**
     * SQLiteHelper builds the source with a file path under the host's folders. This method then
     * rewrites the host package name in that absolute path to the plugin's, the same way
     * getMapsFolder does, so the file is looked for in the plugin's storage.
     */
    public OfflineMapSource createOfflineMapSourceFromCursor(String pluginPackageName, Cursor cursor)
    {
        OfflineMapSource result = SQLiteHelper.getInstance(_context).createOfflineMapSourceFromCursor(cursor);

        File pluginSourceFile = result.getSourceFile();

        File targetSourceFile = new File(pluginSourceFile.getAbsolutePath().replaceAll(_context.getApplicationContext().getPackageName(), pluginPackageName));

        result.setSourceFile(targetSourceFile);

        return result;
    }

    @NonNull
    public ArrayList<OfflineMapSource> getOfflineMapSourcesFromPlugin(String pluginPackageName)
    {
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        ArrayList<OfflineMapSource> result = new ArrayList<>();

        try
        {
            Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/offline_map_source"), null, null, null, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    OfflineMapSource toAdd = createOfflineMapSourceFromCursor(pluginPackageName, cursor);
                    result.add(toAdd);
                }

                cursor.close();
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return result;
    }

    @Nullable
    public OfflineMapSource getOfflineMapSourceWithIdFromPlugin(long id, String pluginPackageName)
    {
        // Needs PROVIDE_OFFLINE_MAP_SOURCES, then returns the first row whose
        // id_offline_map_source equals id, or null.
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        OfflineMapSource result = null;

        ArrayList<PluginCapability> capabilities = getPluginCapabilities(pluginPackageName);

        if (capabilities.contains(PluginCapability.PROVIDE_OFFLINE_MAP_SOURCES))
        {
            try
            {
                Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/offline_map_source"), null, "id_offline_map_source = ?", new String[] { String.valueOf(id) }, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                        result = createOfflineMapSourceFromCursor(pluginPackageName, cursor);

                    cursor.close();
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        return result;
    }

    @NonNull
    public ArrayList<OfflineMapSource> getDisplayedOfflineMapSourcesFromPlugin(String pluginPackageName)
    {
        // A null orderBy leaves the sorting to the provider's default.
        return this.getDisplayedOfflineMapSourcesFromPlugin(pluginPackageName, null);
    }

    @NonNull
    public ArrayList<OfflineMapSource> getDisplayedOfflineMapSourcesFromPlugin(String pluginPackageName, String orderBy)
    {
        // Needs PROVIDE_OFFLINE_MAP_SOURCES and returns every displayed row. orderBy is passed to
        // the provider unchanged as the sort order, so it must be valid in the plugin's query
        // syntax.
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        ArrayList<OfflineMapSource> result = new ArrayList<>();

        ArrayList<PluginCapability> capabilities = getPluginCapabilities(pluginPackageName);

        if (capabilities.contains(PluginCapability.PROVIDE_OFFLINE_MAP_SOURCES))
        {
            try
            {
                Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/offline_map_source"), null, "is_displayed = ?", new String[] { "1" }, orderBy);

                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        OfflineMapSource toAdd = this.createOfflineMapSourceFromCursor(pluginPackageName, cursor);
                        result.add(toAdd);
                    }

                    cursor.close();
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        return result;
    }

    public int deleteOfflineMapSourceWithIdFromPlugin(long id, String pluginPackageName)
    {
        // Returns -1 when the plugin lacks PROVIDE_OFFLINE_MAP_SOURCES, which tells that case
        // apart from 0, no row deleted. Otherwise it returns the provider's delete count. Only the
        // row is removed; the map file on disk is not touched here.
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        ArrayList<PluginCapability> capabilities = getPluginCapabilities(pluginPackageName);

        if (capabilities.contains(PluginCapability.PROVIDE_OFFLINE_MAP_SOURCES))
            return _context.getContentResolver().delete(Uri.parse("content://" + pluginPackageName + "/offline_map_source"), "id_offline_map_source = ?", new String[] { String.valueOf(id) });
        else
            return -1;
    }

    public int getMaxOfflineMapSourcePositionFromPlugin(String pluginPackageName)
    {
        // Asks the provider for the aggregate "max(position)" under the alias max_position. It
        // returns -1 when the capability is missing, the cursor is null or has no row, or the
        // query throws.
        if (pluginPackageName == null || !pluginPackageName.startsWith("com.at.ewalk.plugin."))
            throw new IllegalArgumentException("The plugin must start with \"com.at.ewalk.plugin.\"");

        int result = -1;

        ArrayList<PluginCapability> capabilities = getPluginCapabilities(pluginPackageName);

        if (capabilities.contains(PluginCapability.PROVIDE_OFFLINE_MAP_SOURCES))
        {
            try
            {
                Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/offline_map_source"), new String[] { "max(position) as max_position" }, null, null, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                        result = cursor.getInt(cursor.getColumnIndex("max_position"));

                    cursor.close();
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        return result;
    }

    /**
     * Same as setOverlayMapSourceDisplayed but for offline sources; no package-name or capability
     * check.
     */
    public int setOfflineMapSourceDisplayed(long idOfflineMapSource, boolean isDisplayed, String pluginPackageName)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_displayed", (isDisplayed ? 1 : 0));

        return _context.getContentResolver().update(Uri.parse("content://" + pluginPackageName + "/offline_map_source"), contentValues, "id_offline_map_source = ?", new String[] { String.valueOf(idOfflineMapSource) });
    }

    /**
     * Rewrites every stored column from the entity except is_editable, which keeps its stored
     * value, and the source file, which is not a column here. The row is matched by
     * source.getId(), and the update count is returned.
     */
    public int updateOfflineMapSource(OfflineMapSource source, String pluginPackageName)
    {
        ContentValues values = new ContentValues();
        values.put("title", source.getTitle());
        values.put("description", source.getDescription());
        values.put("tile_width", source.getTileSize().getWidth());
        values.put("tile_height", source.getTileSize().getHeight());
        values.put("min_zoom_level", source.getMinZoomLevel());
        values.put("max_zoom_level", source.getMaxZoomLevel());
        values.put("is_displayed", source.isDisplayed());
        values.put("position", source.getPosition());
        values.put("tile_set_origin", source.getTileSetOrigin().name());
        values.put("coordinate_reference_system", source.getCoordinateReferenceSystem());
        values.put("attribution", source.getAttribution());
        values.put("z_index", source.getZIndex());
        values.put("type", source.getType().name());
        values.put("south", source.getSouth());
        values.put("west", source.getWest());
        values.put("north", source.getNorth());
        values.put("east", source.getEast());

        return _context.getContentResolver().update(Uri.parse("content://" + pluginPackageName + "/offline_map_source"), values, "id_offline_map_source = ?", new String[] { String.valueOf(source.getId()) });
    }

    //
    // PICK TREK
    //

    @Nullable
    public Object[] getPickTrekMenuEntry(String pluginPackageName)
    {
        // Reads the plugin's single menu entry for picking a trek, with no capability check. It
        // returns { title as String, icon as byte[] } from the first row, or null when there is no
        // cursor, no row, or a failure.
        Object[] result = null;

        try
        {
            Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/pick_trek_menu_item"), null, null, null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // The row is used only when the cursor has exactly two columns; a plugin
                    // returning any extra column gets null.
                    if (cursor.getColumnCount() == 2)
                    {
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        byte[] icon = cursor.getBlob(cursor.getColumnIndex("icon"));

                        result = new Object[] { title, icon };
                    }
                }

                cursor.close();
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return result;
    }

    //
    // MARKERS
    //

    public PluginMarker createMarkerFromCursor(Cursor cursor)
    {
        // Maps one row of the plugin's marker table; has_custom_popup counts as true only when it
        // equals 1. The icon column is read as an int identifier.
        long idMarker = cursor.getLong(cursor.getColumnIndex("id_marker"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        boolean hasCustomPopup = cursor.getInt(cursor.getColumnIndex("has_custom_popup")) == 1;
        int iconId = cursor.getInt(cursor.getColumnIndex("icon"));

        return new PluginMarker(idMarker, title, description, latitude, longitude, hasCustomPopup, iconId);
    }

    /**
     * Returns the plugin's markers inside the rectangle from topLeft to bottomRight, both edges
     * included. Example: topLeft (46.0, 6.0) and bottomRight (45.5, 6.5) select latitude 45.5 to
     * 46.0 and longitude 6.0 to 6.5. A box whose west longitude is greater than its east longitude
     * matches no marker. No capability check is made, and failures return the markers read so far.
     */
    public @NonNull ArrayList<PluginMarker> getMarkers(String pluginPackageName, Coordinate topLeft, Coordinate bottomRight)
    {
        ArrayList<PluginMarker> result = new ArrayList<>();

        try
        {
            // The east bound is bottom-right's longitude, the west bound is top-left's
            Cursor cursor = _context.getContentResolver().query(Uri.parse("content://" + pluginPackageName + "/marker"), null, "latitude <= ? and latitude >= ? and longitude <= ? and longitude >= ? ", new String[] { String.valueOf(topLeft.getLatitude()), String.valueOf(bottomRight.getLatitude()), String.valueOf(bottomRight.getLongitude()), String.valueOf(topLeft.getLongitude()) }, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    PluginMarker marker = this.createMarkerFromCursor(cursor);
                    result.add(marker);
                }

                cursor.close();
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return result;
    }
}
