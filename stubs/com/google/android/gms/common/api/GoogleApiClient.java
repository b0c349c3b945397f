// Stand-in for Google Play services (common): connects at once, telling its callbacks on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to no service, so, unlike the real client, it never fails to connect and never calls
 * onConnectionSuspended, and onConnected always gets a null hint.
 */
public final class GoogleApiClient {

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context _context;
    private final List<ConnectionCallbacks> _callbacks;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private volatile int _state = DISCONNECTED;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        _context = context;
        _callbacks = callbacks;
    }

    public Context getContext() {
        return _context;
    }

    /** onConnected follows on the main thread, unless disconnect comes first. */
    public void connect() {
        if (_state != DISCONNECTED) {
            return;
        }
        _state = CONNECTING;
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_state == CONNECTING) {
                    _state = CONNECTED;
                    for (ConnectionCallbacks callbacks : _callbacks) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public boolean isConnected() {
        return _state == CONNECTED;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public void disconnect() {
        _state = DISCONNECTED;
    }

    public interface ConnectionCallbacks {

        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {

        private final Context _context;
        private final List<ConnectionCallbacks> _callbacks = new ArrayList<>();

        public Builder(Context context) {
            _context = context;
        }

        /** Every API is served by the stand-in itself. */
        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _callbacks.add(callbacks);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(_context, new ArrayList<>(_callbacks));
        }
    }
}
