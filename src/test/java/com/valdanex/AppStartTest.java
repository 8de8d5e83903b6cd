package com.valdanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.LinearLayout;

import com.trane.pivot.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {

    @Test
    public void startFillsContainerWithWebViewAndLoadsPageWithBridge() {
        startApp("120.0.6099.230");

        assertTrue(RuntimeEnvironment.getApplication() instanceof ValdanexApplication);
        LinearLayout container = activity.findViewById(R.id.webViewContainer);
        assertEquals(1, container.getChildCount());
        WebView webView = (WebView) container.getChildAt(0);
        assertEquals("file:///android_asset/www/index.html?platform=android", shadowOf(webView).getLastLoadedUrl());
        assertTrue(bridge() != null);
    }
}
