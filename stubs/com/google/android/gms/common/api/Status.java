// Stand-in for Google Play services (common): whether a call succeeded, and why not.
package com.google.android.gms.common.api;

/**
 * Only code 0 counts as success here, while the real isSuccess also accepts negative codes.
 */
public final class Status implements Result {

    public static final int SUCCESS = 0;
    public static final int ERROR = 13;
    public static final int TIMEOUT = 15;

    private final int _statusCode;
    private final String _statusMessage;

    public Status(int statusCode, String statusMessage) {
        _statusCode = statusCode;
        _statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return _statusCode == SUCCESS;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + _statusCode + ", statusMessage=" + _statusMessage + "}";
    }
}
