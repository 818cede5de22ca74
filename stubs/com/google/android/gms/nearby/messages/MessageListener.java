// Stand-in for the Nearby Messages MessageListener
// (com.google.android.gms.nearby.messages.MessageListener), which no registry serves. The stand-in
// Nearby service never finds a device, so onFound is never called.
package com.google.android.gms.nearby.messages;

/**
 * Lacks the real listener's onLost and other callbacks.
 */
public abstract class MessageListener {
    public abstract void onFound(Message message);
}
