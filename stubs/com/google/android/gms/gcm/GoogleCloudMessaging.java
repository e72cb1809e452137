/*
 * Stand-in for Google Play services' GCM client, which no registry serves. It holds only the members
 * this app calls. No GCM server answers here, so register makes the registration id itself; messages
 * arrive as the com.google.android.c2dm.intent.RECEIVE broadcasts that GCM would send.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * The type a GCM broadcast carries in its message_type extra; a plain message has none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }

    /**
     * Registers for messages from the given senders and returns a new registration id.
     */
    public String register(String... senderIds) throws IOException {
        // senderIds are ignored and a random 32-hex id is made locally, whereas real GCM asks its
        // server.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
