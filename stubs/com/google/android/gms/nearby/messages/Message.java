// Stand-in for the Nearby Messages Message (com.google.android.gms.nearby.messages.Message),
// which no registry serves: the bytes one device publishes to others nearby.
package com.google.android.gms.nearby.messages;

public class Message {
    private final byte[] content;

    public Message(byte[] content) {
        // No checks, where the real constructor rejects null or oversized content.
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
