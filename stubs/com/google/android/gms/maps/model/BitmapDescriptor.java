// Stand-in for Google Play services (maps): an image for a marker or ground overlay, read when first drawn.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDescriptor {

    private Bitmap _bitmap;
    private final int _resourceId;
    private final String _assetPath;

    BitmapDescriptor(Bitmap bitmap, int resourceId, String assetPath) {
        _bitmap = bitmap;
        _resourceId = resourceId;
        _assetPath = assetPath;
    }

    /** Null when the resource or asset can't be read. */
    synchronized Bitmap getBitmap(Context context) {
        if (_bitmap == null && _assetPath != null) {
            try (InputStream in = context.getAssets().open(_assetPath)) {
                _bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException ignored) {
            }
        } else if (_bitmap == null && _resourceId != 0) {
            // Any Drawable, vectors included, is rasterised here, whereas the real fromResource
            // takes only bitmap images.
            Drawable drawable = context.getResources().getDrawable(_resourceId, context.getTheme());
            int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
            _bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(_bitmap));
        }
        return _bitmap;
    }
}
