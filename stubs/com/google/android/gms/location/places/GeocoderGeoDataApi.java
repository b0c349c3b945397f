// Stand-in for Google Play services (places): GeoDataApi over android.location.Geocoder.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Predictions come from Geocoder.getFromLocationName, at most five per query with the filter
 * ignored, not from the Places service, and place ids are made here and kept only in this object's
 * map, so, unlike real place ids, they are known only within this process.
 */
final class GeocoderGeoDataApi implements GeoDataApi {

    private static final int MAX_PREDICTIONS = 5;

    /** The addresses behind the place ids given out. */
    private final Map<String, Address> _addresses = new ConcurrentHashMap<>();

    /** The Geocoder's addresses for the text, those inside bounds first. */
    @Override
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        final Context context = client.getContext();
        return new PendingResult<>(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                List<Address> addresses;
                try {
                    addresses = geocode(context, query);
                } catch (IOException | IllegalArgumentException e) {
                    return new AutocompletePredictionBuffer(new Status(Status.ERROR, "Geocoder failed: " + e.getMessage()), Collections.<AutocompletePrediction>emptyList());
                }
                Collections.sort(addresses, new Comparator<Address>() {
                    @Override
                    public int compare(Address a, Address b) {
                        return Boolean.compare(!inBounds(a), !inBounds(b));
                    }

                    private boolean inBounds(Address address) {
                        return bounds != null && address.hasLatitude() && address.hasLongitude() && bounds.contains(new LatLng(address.getLatitude(), address.getLongitude()));
                    }
                });
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (Address address : addresses) {
                    if (address.hasLatitude() && address.hasLongitude()) {
                        final String text = fullText(address);
                        // The id is built from the coordinates and the hash of the text, and
                        // getPlaceById can resolve it only through the map entry put next.
                        final String placeId = String.format(Locale.US, "geocoder:%.6f,%.6f:%08x", address.getLatitude(), address.getLongitude(), text.hashCode());
                        _addresses.put(placeId, address);
                        predictions.add(new AutocompletePrediction() {
                            @Override
                            public String getPlaceId() {
                                return placeId;
                            }

                            @Override
                            public CharSequence getFullText(CharacterStyle matchStyle) {
                                return text;
                            }
                        });
                    }
                }
                return new AutocompletePredictionBuffer(new Status(Status.SUCCESS, null), predictions);
            }
        }, new AutocompletePredictionBuffer(new Status(Status.TIMEOUT, "Geocoder gave no answer in time"), Collections.<AutocompletePrediction>emptyList()));
    }

    private static List<Address> geocode(Context context, String query) throws IOException {
        Geocoder geocoder = new Geocoder(context);
        final List<Address> found = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 33) {
            @SuppressWarnings("deprecation")
            List<Address> addresses = geocoder.getFromLocationName(query, MAX_PREDICTIONS);
            if (addresses != null) {
                found.addAll(addresses);
            }
            return found;
        }
        final String[] error = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        geocoder.getFromLocationName(query, MAX_PREDICTIONS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.addAll(addresses);
                done.countDown();
            }

            @Override
            public void onError(String message) {
                error[0] = String.valueOf(message);
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (error[0] != null) {
            throw new IOException(error[0]);
        }
        return found;
    }

    /** Only ids that getAutocompletePredictions gave out are known. */
    @Override
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new PendingResult<>(new Callable<PlaceBuffer>() {
            @Override
            public PlaceBuffer call() {
                List<Place> places = new ArrayList<>();
                for (String placeId : placeIds) {
                    Address address = _addresses.get(placeId);
                    if (address == null) {
                        return new PlaceBuffer(new Status(Status.ERROR, "unknown place id " + placeId), Collections.<Place>emptyList());
                    }
                    places.add(new AddressPlace(placeId, address));
                }
                return new PlaceBuffer(new Status(Status.SUCCESS, null), places);
            }
        }, new PlaceBuffer(new Status(Status.TIMEOUT, "no answer in time"), Collections.<Place>emptyList()));
    }

    /** The name, then the address lines that differ from it, joined with commas. */
    private static String fullText(Address address) {
        List<String> parts = new ArrayList<>();
        if (address.getFeatureName() != null) {
            parts.add(address.getFeatureName());
        }
        for (String line : addressLines(address)) {
            if (!parts.contains(line)) {
                parts.add(line);
            }
        }
        return parts.isEmpty() ? String.format(Locale.US, "%.6f, %.6f", address.getLatitude(), address.getLongitude()) : TextUtils.join(", ", parts);
    }

    private static List<String> addressLines(Address address) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (address.getAddressLine(i) != null) {
                lines.add(address.getAddressLine(i));
            }
        }
        return lines;
    }

    private static final class AddressPlace implements Place {

        private final String _id;
        private final Address _address;

        AddressPlace(String id, Address address) {
            _id = id;
            _address = address;
        }

        @Override
        public String getId() {
            return _id;
        }

        @Override
        public CharSequence getName() {
            return _address.getFeatureName() != null ? _address.getFeatureName() : fullText(_address).split(",")[0];
        }

        @Override
        public CharSequence getAddress() {
            return TextUtils.join(", ", addressLines(_address));
        }

        @Override
        public CharSequence getPhoneNumber() {
            return _address.getPhone();
        }

        @Override
        public Uri getWebsiteUri() {
            return _address.getUrl() == null ? null : Uri.parse(_address.getUrl());
        }

        @Override
        public LatLng getLatLng() {
            return new LatLng(_address.getLatitude(), _address.getLongitude());
        }
    }
}
