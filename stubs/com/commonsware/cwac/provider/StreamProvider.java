// Stand-in for CommonsWare CWAC-Provider's StreamProvider, handing on to the support library's FileProvider.
package com.commonsware.cwac.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class StreamProvider extends FileProvider {

    private static Context _context = null;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        _context = context;
    }

    /**
     * The content Uri of a file under the provider's configured paths, null for any other file.
     */
    public static Uri getUriForFile(String authority, File file) {
        try {
            return FileProvider.getUriForFile(_context, authority, file);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
