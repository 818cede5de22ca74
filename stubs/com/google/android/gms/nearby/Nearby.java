// Stand-in for Nearby (com.google.android.gms.nearby.Nearby), which no registry serves. The
// Nearby Messages service no longer exists: MESSAGES_API is a real Api whose client reports a
// failed connection (API_UNAVAILABLE), and every Messages call ends with API_NOT_CONNECTED, so no
// device is ever found.
package com.google.android.gms.nearby;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.Messages;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Nearby {

    private static final Api.ClientKey<MessagesClient> MESSAGES_CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<MessagesClient, Api.ApiOptions.NoOptions>
            MESSAGES_CLIENT_BUILDER =
            new Api.AbstractClientBuilder<MessagesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public MessagesClient buildClient(Context context, Looper looper,
                        ClientSettings settings, Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new MessagesClient(looper);
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> MESSAGES_API =
            new Api<>("Nearby.MESSAGES_API", MESSAGES_CLIENT_BUILDER, MESSAGES_CLIENT_KEY);

    public static final Messages Messages = new Messages() {
        @Override
        public PendingResult<Status> publish(GoogleApiClient client, Message message) {
            return notConnected(client);
        }

        @Override
        public PendingResult<Status> subscribe(GoogleApiClient client, MessageListener listener) {
            return notConnected(client);
        }

        @Override
        public PendingResult<Status> unpublish(GoogleApiClient client, Message message) {
            return notConnected(client);
        }

        @Override
        public PendingResult<Status> unsubscribe(GoogleApiClient client, MessageListener listener) {
            return notConnected(client);
        }
    };

    private Nearby() {
    }

    private static PendingResult<Status> notConnected(GoogleApiClient client) {
        // The result is already complete when returned, so a callback set on it runs without any
        // service call or queueing on the client, unlike the real API, which runs the call through
        // the client.
        return PendingResults.immediatePendingResult(
                new Status(CommonStatusCodes.API_NOT_CONNECTED, "The Nearby service is gone"),
                client);
    }

    /**
     * The client of a service that is gone: connect() reports, on the client's looper, that the
     * connection failed, and the client never becomes connected.
     */
    private static final class MessagesClient implements Api.Client {
        private final Handler handler;
        private boolean connecting;

        MessagesClient(Looper looper) {
            this.handler = new Handler(looper);
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connecting = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connecting = false;
                    callbacks.onReportServiceBinding(
                            new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                }
            });
        }

        @Override
        public void disconnect() {
            connecting = false;
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        /**
         * Empty: a real client gets its remote service from the broker here, and this stub has
         * none to get.
         */
        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // A real Play services client answers true here; this stub does not depend on Google
            // Play services being installed.
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.append(prefix).append("Nearby.MESSAGES_API: service gone, connecting=")
                    .println(connecting);
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            // Always null; a real client returns the binder of its connected service broker.
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            // Always 0, so no minimum Google Play services version is asked for, unlike a real
            // client.
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
