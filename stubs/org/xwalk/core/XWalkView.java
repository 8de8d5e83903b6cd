/*
 * Stand-in for Crosswalk's XWalkView (Crosswalk, a web runtime, is not served). A plain view with
 * no page engine: it keeps its clients and bridge objects, and loadAppFromManifest reads the
 * manifest's start_url from the app's assets and takes it as the loaded URL.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class XWalkView extends View {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Map<String, Object> mJavascriptInterfaces = new HashMap<String, Object>();
    private XWalkResourceClient mResourceClient;
    private XWalkUIClient mUIClient;
    private String mUrl;

    public XWalkView(Context context) {
        super(context);
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public XWalkUIClient getUIClient() {
        return mUIClient;
    }

    public void addJavascriptInterface(Object object, String name) {
        mJavascriptInterfaces.put(name, object);
    }

    public void loadAppFromManifest(String url, String content) {
        try {
            if (content == null) {
                InputStream in = getContext().getAssets().open(url.substring(ASSET_PREFIX.length()));
                content = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                in.close();
            }
            String base = url.substring(0, url.lastIndexOf('/') + 1);
            mUrl = base + new JSONObject(content).getString("start_url");
        } catch (Exception e) {
            Log.e("XWalkView", "Cannot load the app manifest " + url + ": " + e);
        }
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Only logs the script here: nothing runs and the callback is never called. Crosswalk
     * evaluates the script and passes the result to the callback.
     */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        Log.d("XWalkView", "evaluateJavascript " + script);
    }

    public void onHide() {
    }

    public void onShow() {
    }

    /**
     * Empty here, while Crosswalk pauses the page's timers.
     */
    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    public void onDestroy() {
        mJavascriptInterfaces.clear();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
