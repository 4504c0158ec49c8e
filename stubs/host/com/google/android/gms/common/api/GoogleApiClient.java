/*
 * Stand-in for Google Play services' API client (no sign-in service is reached): connect answers
 * on the main thread, failing with SIGN_IN_REQUIRED until an account has been picked.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        /**
         * Apis and scopes are ignored here, and they come as strings rather than the library's Api
         * and Scope objects.
         */
        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    public boolean accountPicked = false;
    public boolean connected = false;

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Each connect answers afresh and calls onConnected again even when already
                // connected, whereas the library's connect does nothing for a connected client.
                connected = accountPicked;
                if (connected) callbacks.onConnected(null);
                else failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, GoogleApiClient.this));
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }
}
