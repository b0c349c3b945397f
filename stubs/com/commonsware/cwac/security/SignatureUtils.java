// Stand-in for CommonsWare CWAC-Security's SignatureUtils.
package com.commonsware.cwac.security;

import android.content.Context;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtils {

    /**
     * SHA-256 of the package's first signing certificate, as upper-case hex pairs joined by ':'.
     */
    public static String getSignatureHash(Context context, String packageName)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        byte[] cert = context.getPackageManager().getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) {
            if (hash.length() > 0) {
                hash.append(':');
            }
            hash.append(String.format("%02X", b));
        }
        return hash.toString();
    }
}
