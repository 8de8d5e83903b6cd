package com.valdanex.webview.versioncheck;

/**
 * Checked exception carrying a message about a failed version parse.
 */
public class UnableToParseUserAgentException extends Exception {

    UnableToParseUserAgentException(String message) {
        super(message);
    }
}
