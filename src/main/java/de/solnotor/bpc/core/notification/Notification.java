/*
 * A notification whose fields are fixed once built, made only through its Builder, which can start
 * empty, from another notification or from the stored NotificationData. The builder's date
 * defaults to the builder's creation time, and version stays null unless version() is called.
 */
package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * A notification to a user, to the users of a role or to the members of an organisation
 * (recipientsType "user", "role" or "organisation"; recipients their names). date is the time in
 * milliseconds; version is OpenSearch's and not stored in the document.
 */
public class Notification {

    private final String id;
    private final String recipientsType;
    private final List<String> recipients;
    private final String title;
    private final String message;
    private final String sender;
    private final long date;
    /**
     * Null when the notification was built without a version, for example from NotificationData.
     */
    private final Long version;

    /**
     * Fields are taken from the builder as they stand; the recipients list is the builder's own
     * reference, so a later change to that list shows here too.
     */
    private Notification(Builder builder) {
        this.id = builder.id;
        this.recipientsType = builder.recipientsType;
        this.recipients = builder.recipients;
        this.title = builder.title;
        this.message = builder.message;
        this.sender = builder.sender;
        this.date = builder.date;
        this.version = builder.version;
    }

    public String getId() {
        return id;
    }

    public String getRecipientsType() {
        return recipientsType;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getSender() {
        return sender;
    }

    public long getDate() {
        return date;
    }

    /**
     * Kept out of the JSON that Jackson writes, so the version never lands in the stored document.
     */
    @JsonIgnore
    public Long getVersion() {
        return version;
    }

    public static class Builder {

        private String id;
        private String recipientsType;
        private List<String> recipients;
        private String title;
        private String message;
        private String sender;
        /**
         * Set when the builder is made: a builder created at 1700 ms builds a notification dated
         * 1700 unless date() overrides it.
         */
        private long date = System.currentTimeMillis();
        private Long version;

        public Builder() {
        }

        /**
         * Copies every field, version included, so calling id(...) on the copy changes only the
         * id; the recipients list is shared, not copied.
         */
        public Builder(Notification notification) {
            id = notification.id;
            recipientsType = notification.recipientsType;
            recipients = notification.recipients;
            title = notification.title;
            message = notification.message;
            sender = notification.sender;
            date = notification.date;
            version = notification.version;
        }

        /**
         * NotificationData has no version, so version stays null here; the date comes from the
         * data and replaces the current-time default.
         */
        public Builder(NotificationData data) {
            id = data.getId();
            recipientsType = data.getRecipientsType();
            recipients = data.getRecipients();
            title = data.getTitle();
            message = data.getMessage();
            sender = data.getSender();
            date = data.getDate();
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder recipients(String recipientsType, List<String> recipients) {
            this.recipientsType = recipientsType;
            this.recipients = recipients;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder sender(String sender) {
            this.sender = sender;
            return this;
        }

        public Builder date(long date) {
            this.date = date;
            return this;
        }

        /**
         * Takes a primitive long, so this method cannot set version back to null.
         */
        public Builder version(long version) {
            this.version = version;
            return this;
        }

        public Notification build() {
            return new Notification(this);
        }
    }
}
