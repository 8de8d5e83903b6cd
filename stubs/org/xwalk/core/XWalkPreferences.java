/*
 * Stand-in for Crosswalk's XWalkPreferences: process-wide settings of the web runtime.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    private static final Map<String, Boolean> sValues = new HashMap<String, Boolean>();

    public static synchronized void setValue(String key, boolean enabled) {
        sValues.put(key, enabled);
    }

    /**
     * Unset keys read false here; Crosswalk throws for keys it does not support.
     */
    public static synchronized boolean getValue(String key) {
        return Boolean.TRUE.equals(sValues.get(key));
    }
}
