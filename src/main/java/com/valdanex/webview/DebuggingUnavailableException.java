package com.valdanex.webview;

/**
 * Thrown when a web view cannot turn on remote debugging.
 */
public class DebuggingUnavailableException extends Exception {

    DebuggingUnavailableException(String message) {
        super(message);
    }
}
