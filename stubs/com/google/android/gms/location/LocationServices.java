// Stand-in for Google Play services (location): the fused location API and its name for GoogleApiClient.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new LocationManagerFusedLocationProvider();

    private LocationServices() {
    }
}
