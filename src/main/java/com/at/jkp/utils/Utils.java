package com.at.jkp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class Utils {

    private static final String KMZ_EXTENSION = ".kmz";

    /**
     * A file is KMZ when it starts like a zip archive; a file that can't be read is judged by its
     * name.
     */
    public static boolean isKmz(File file) {
        try (InputStream inputStream = new FileInputStream(file)) {
            return isKmz(inputStream);
        } catch (IOException e) {
            return file.getName().toLowerCase(Locale.ROOT).endsWith(KMZ_EXTENSION);
        }
    }

    /**
     * Judged by the path's name alone, so no connection is opened.
     */
    public static boolean isKmz(URL url) {
        return url.getPath().toLowerCase(Locale.ROOT).endsWith(KMZ_EXTENSION);
    }

    /**
     * Reads the first four bytes, which a zip archive starts with "PK\3\4", and doesn't close or
     * rewind the stream. A read failure gives false.
     */
    public static boolean isKmz(InputStream inputStream) {
        try {
            byte[] header = new byte[4];
            int length = 0, read;
            while (length < 4 && (read = inputStream.read(header, length, 4 - length)) > 0) {
                length += read;
            }
            return length == 4 && header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The last segment of the URL's path, which is empty when the path ends with "/".
     */
    public static String getFileNameFromUrl(URL url) {
        String path = url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
