/*
 * A mutable bean that Jackson fills from a stored notification document, ignoring fields it does
 * not know; Notification.Builder turns it into a Notification.
 */
package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A notification as its document stores it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationData {

    private String id;
    private String recipientsType;
    /**
     * Handed on as the same reference to Notification.Builder, which keeps it.
     */
    private List<String> recipients;
    private String title;
    private String message;
    private String sender;
    /**
     * Primitive, so a document without a date yields 0 rather than null.
     */
    private long date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRecipientsType() {
        return recipientsType;
    }

    public void setRecipientsType(String recipientsType) {
        this.recipientsType = recipientsType;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
