package com.valdanex.messaging;

/**
 * A push message received for the user.
 */
public class Notification {
    private final String message;

    public Notification(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
