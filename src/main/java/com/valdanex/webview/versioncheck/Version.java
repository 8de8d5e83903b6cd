package com.valdanex.webview.versioncheck;

import android.app.Activity;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web view version such as "51.0.2704.106"; only the major part is kept.
 */
public class Version {
    private static final Pattern VERSION = Pattern.compile("^(\\d+)(\\.\\d+)*");
    private static final Pattern CHROME_IN_USER_AGENT = Pattern.compile("Chrome/([\\d.]+)");

    private final int major;

    private Version(int major) {
        this.major = major;
    }

    public static Version getFromString(String version) throws UnableToParseUserAgentException {
        Matcher matcher = VERSION.matcher(version == null ? "" : version.trim());
        if (!matcher.find()) {
            throw new UnableToParseUserAgentException("Unable to parse the version \"" + version + "\"");
        }
        return new Version(Integer.parseInt(matcher.group(1)));
    }

    /**
     * Reads the Chrome version from the user agent of a web view made for the activity.
     */
    public static Version getFromNougatActivity(Activity activity) throws UnableToParseUserAgentException {
        String userAgent = new WebView(activity).getSettings().getUserAgentString();
        Matcher matcher = CHROME_IN_USER_AGENT.matcher(userAgent == null ? "" : userAgent);
        if (!matcher.find()) {
            throw new UnableToParseUserAgentException("No Chrome version in the user agent \"" + userAgent + "\"");
        }
        return getFromString(matcher.group(1));
    }

    public int getMajor() {
        return major;
    }
}
