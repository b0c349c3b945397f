// Stand-in for Google Play services (places): the predictions for typed text, with the status of the lookup.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBuffer implements Result, Iterable<AutocompletePrediction> {

    private final Status _status;
    private final List<AutocompletePrediction> _predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        _status = status;
        _predictions = new ArrayList<>(predictions);
    }

    @Override
    public Status getStatus() {
        return _status;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return _predictions.iterator();
    }

    /** Holds nothing that needs freeing. */
    public void release() {
    }
}
