// Stand-in for the Nearby Messages API (com.google.android.gms.nearby.messages.Messages), which
// no registry serves: publishing this device's messages and subscribing to those of others.
package com.google.android.gms.nearby.messages;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Only four of the real interface's methods, and none of the overloads that take publish or
 * subscribe options.
 */
public interface Messages {
    PendingResult<Status> publish(GoogleApiClient client, Message message);

    PendingResult<Status> subscribe(GoogleApiClient client, MessageListener listener);

    PendingResult<Status> unpublish(GoogleApiClient client, Message message);

    PendingResult<Status> unsubscribe(GoogleApiClient client, MessageListener listener);
}
