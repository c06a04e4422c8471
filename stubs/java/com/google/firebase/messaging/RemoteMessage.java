// Stand-in for the Firebase Cloud Messaging SDK (not served by Maven Central): RemoteMessage, an
// inbound push message. Built with RemoteMessage.Builder so a run can deliver one to a
// FirebaseMessagingService.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An inbound push message that a run builds itself through Builder, where the SDK makes inbound
 * messages from what the push service delivers.
 */
public class RemoteMessage {

    /** The notification part of a message: the title and body shown to the user. */
    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final String from;
        private String messageId;
        private String collapseKey;
        private long sentTime;
        private final Map<String, String> data = new HashMap<String, String>();
        private Notification notification;

        /**
         * The SDK's Builder takes the upstream destination ("to"), but this argument becomes the
         * sender read by getFrom(). setSentTime and setNotification have no SDK counterpart.
         */
        public Builder(String from) {
            this.from = from;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setCollapseKey(String collapseKey) {
            this.collapseKey = collapseKey;
            return this;
        }

        public Builder setSentTime(long sentTime) {
            this.sentTime = sentTime;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setNotification(String title, String body) {
            this.notification = new Notification(title, body);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }

    private final String from;
    private final String messageId;
    private final String collapseKey;
    private final long sentTime;
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(Builder builder) {
        this.from = builder.from;
        this.messageId = builder.messageId;
        this.collapseKey = builder.collapseKey;
        this.sentTime = builder.sentTime;
        this.data = Collections.unmodifiableMap(new HashMap<String, String>(builder.data));
        this.notification = builder.notification;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public long getSentTime() {
        return sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }
}
