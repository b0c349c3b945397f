package com.at.ewalk.model;

import android.content.Context;
import android.os.Environment;

import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.ui.FileSystemExplorerComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's folders and files, and file helpers. The maps, treks and temp folders lie in the app's
 * external files folder (".../Android/data/<package>/files") and are created when handed out.
 */
public class FileSystemHelper
{
    private static final int BUFFER_SIZE = 16384;

    //
    // FOLDERS AND FILES
    //

    public static File getMapsFolder(Context context)
    {
        return getFolder(context, "maps");
    }

    public static File getTreksFolder(Context context)
    {
        return getFolder(context, "treks");
    }

    /**
     * Its content lasts until the next start of the app, which deletes it.
     */
    public static File getTempFolder(Context context)
    {
        return getFolder(context, "temp");
    }

    public static File getSDCardFolder()
    {
        return Environment.getExternalStorageDirectory();
    }

    private static File getFolder(Context context, String name)
    {
        File folder = new File(context.getExternalFilesDir(null), name);

        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    /**
     * The tracking files are kept in the internal files folder, so a recording outlives restarts
     * of the app.
     */
    public static File getTracksLocationsFile(Context context)
    {
        return new File(context.getFilesDir(), "tracks_locations.txt");
    }

    public static File getTracksTimeStampsFile(Context context)
    {
        return new File(context.getFilesDir(), "tracks_time_stamps.txt");
    }

    public static File getPolylineStatisticsActivityLocationsDumpFile(Context context)
    {
        return new File(getTempFolder(context), "polyline_statistics_activity_locations.txt");
    }

    /**
     * Map "id" of the given type is "map_id.type", e.g. "map_12.mbtiles".
     */
    public static String generateMapName(long id, OfflineMapSource.Type type)
    {
        return "map_" + id + "." + type.name().toLowerCase();
    }

    public static File getNewTempMapFile(Context context, OfflineMapSource.Type type)
    {
        // The app's own maps folder is the plugin maps folder named after the app itself.
        return PluginsHelper.getNewTempMapFile(context, type, context.getApplicationContext().getPackageName());
    }

    //
    // FILE NAMES
    //

    /**
     * Name without its extension: "alps.mbtiles" gives "alps". A name without a dot, or with its
     * only dot first, is kept whole.
     */
    public static String getFileBaseName(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');

        return (dot > 0) ? name.substring(0, dot) : name;
    }

    /**
     * Extension without the dot: "alps.mbtiles" gives "mbtiles". A name without one gives "".
     */
    public static String getFileExtension(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');

        return (dot > 0) ? name.substring(dot + 1) : "";
    }

    /**
     * A valid name is not "." or "..", and holds no path separator, control character or any of
     * : * ? " < > |, which FAT storage refuses.
     */
    public static boolean isFileNameValid(String name)
    {
        return name != null && !name.equals(".") && !name.equals("..") && name.matches("[^/\\\\:*?\"<>|\\x00-\\x1F]+");
    }

    //
    // FILE OPERATIONS
    //

    /**
     * Folders and the files whose extension is one of the given ones (any case; all files when
     * none is given), folders first, each group by name. Hidden entries start with a dot.
     */
    public static ArrayList<File> getFilesInFolder(File folder, boolean showHidden, String[] extensions)
    {
        ArrayList<File> result = new ArrayList<>();
        File[] files = folder.listFiles();

        if (files != null)
        {
            for (File file : files)
            {
                if (!showHidden && file.getName().startsWith("."))
                    continue;

                if (file.isDirectory() || extensions == null)
                {
                    result.add(file);
                }
                else
                {
                    for (String extension : extensions)
                    {
                        if (getFileExtension(file).equalsIgnoreCase(extension))
                        {
                            result.add(file);
                            break;
                        }
                    }
                }
            }
        }

        Collections.sort(result, new FileSystemExplorerComparator());

        return result;
    }

    /**
     * Copies a file, or a folder with all its content.
     */
    public static void copy(File source, File destination) throws IOException
    {
        if (source.isDirectory())
        {
            if (!destination.exists() && !destination.mkdirs())
                throw new IOException("Unable to create folder: " + destination.getAbsolutePath());

            File[] files = source.listFiles();

            if (files != null)
                for (File file : files)
                    copy(file, new File(destination, file.getName()));
        }
        else
        {
            InputStream in = new FileInputStream(source);
            copy(in, openOutputOrCloseInput(in, destination));
        }
    }

    /**
     * Copies the whole stream, then closes both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;

            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
        finally
        {
            in.close();
            out.close();
        }
    }

    /**
     * Opens the destination for writing; closes the given input stream if that fails.
     */
    private static OutputStream openOutputOrCloseInput(InputStream in, File destination) throws IOException
    {
        try
        {
            return new FileOutputStream(destination);
        }
        catch (IOException ex)
        {
            in.close();
            throw ex;
        }
    }

    /**
     * A failed copy is only logged.
     */
    public static void copyAssetsFile(Context context, String assetName, File destination)
    {
        try
        {
            InputStream in = context.getAssets().open(assetName);
            copy(in, openOutputOrCloseInput(in, destination));
        }
        catch (IOException ex) { ex.printStackTrace(); }
    }

    /**
     * Deletes a file, or a folder with all its content.
     */
    public static void deleteRecursively(File file)
    {
        File[] files = file.listFiles();

        if (files != null)
            for (File child : files)
                deleteRecursively(child);

        file.delete();
    }
}
