/*
 * Stand-in for Crosswalk's XWalkUIClient: asked to show a page's alert, confirm or prompt.
 */
package org.xwalk.core;

public class XWalkUIClient {

    public enum JavascriptMessageType {
        JAVASCRIPT_ALERT,
        JAVASCRIPT_CONFIRM,
        JAVASCRIPT_PROMPT,
        JAVASCRIPT_BEFOREUNLOAD
    }

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message,
                                           String defaultValue, XWalkJavascriptResult result) {
        return false;
    }
}
