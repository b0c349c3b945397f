// Stand-in for Google Play services (ads consent): no consent server can be reached here, so updates fail.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class ConsentInformation {

    private ConsentInformation() {
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToUpdateConsentInfo("no consent server can be reached");
            }
        });
    }

    /** Nothing was fetched, so there are no providers. */
    public List<AdProvider> getAdProviders() {
        return new ArrayList<>();
    }
}
