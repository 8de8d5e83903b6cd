package com.valdanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.valdanex.ui.activities.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its manifest declares it, with the host's web view at a given version, and
 * talks to it as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Requests the local server received: "METHOD path X-MobileId X-ApiKey body". */
    protected final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    protected HttpServer server;

    /** A server on 127.0.0.1 answering every path with the status and body given. */
    protected String startServer(final int status, final String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("X-MobileId") + " "
                    + exchange.getRequestHeaders().getFirst("X-ApiKey") + " " + received);
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    protected String nextRequest() throws InterruptedException {
        return requests.poll(20, TimeUnit.SECONDS);
    }

    protected MainActivity startApp(String webViewVersion) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app on a current native WebView with the page's handshake done. */
    protected MainActivity startReadyApp() {
        startApp("120.0.6099.230");
        bridge().notifyScriptInterfaceReady();
        return activity;
    }

    protected View webView() {
        return ((android.view.ViewGroup) activity.findViewById(com.trane.pivot.R.id.webViewContainer)).getChildAt(0);
    }

    protected MainActivity.WebAppInterface bridge() {
        return (MainActivity.WebAppInterface) shadowOf((WebView) webView()).getJavascriptInterface("AndroidAppInterface");
    }

    /** Runs the main thread until native code sends the page something containing text. */
    protected String awaitJavascript(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String javascript = lastJavascript();
            if (javascript != null && javascript.contains(text)) {
                return javascript;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The page was not sent " + text + "; last was " + lastJavascript());
    }

    /** What native code last sent to the page, once the main thread has run what it queued. */
    protected String lastJavascript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) webView()).getLastEvaluatedJavascript();
    }
}
