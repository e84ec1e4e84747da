/*
 * Base for the Robolectric tests below. Before each test it starts a JDK HttpServer on a loopback
 * port, which serves whatever bytes the test put in site and records every requested path in
 * asked, then points the app at that server; after each test it stops the server. Subclasses
 * launch MainActivity, wait for its background work with waitFor, and call its WebView clients
 * directly with request objects. Both collections are concurrent because the server thread reads
 * site and appends to asked while the test thread fills site and reads asked.
 */
package com.calsaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The site on 127.0.0.1 (files the test puts in `site`) and MainActivity started from the manifest
// with its setting benji.base pointed at it.
public abstract class AppTest {
    /**
     * Taken from MainActivity so that the URLs a test builds match the ones the app loads and
     * intercepts.
     */
    static final String HOME = MainActivity.HOME;
    /**
     * Keys have no leading slash, e.g. "app/content.json", the same form the handler looks up and
     * records.
     */
    final Map<String, byte[]> site = new ConcurrentHashMap<>();
    /**
     * Keeps request order; tests count entries and slice ranges of it.
     */
    final List<String> asked = new CopyOnWriteArrayList<>();
    HttpServer server;
    String base;

    @Before public void startSite() throws Exception {
        // Port 0 lets the OS pick a free port; the port actually bound is read back when base is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // substring(1) drops the leading slash, so "/app/menu.html" becomes "app/menu.html".
            // getPath excludes any query string, so a query never affects the lookup.
            String p = x.getRequestURI().getPath().substring(1);
            asked.add(p);
            byte[] b = site.get(p);
            // A length of -1 tells HttpServer there is no body, so a missing path gives an empty
            // 404; a known path gives a 200 with its exact byte count.
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) try (OutputStream o = x.getResponseBody()) { o.write(b); }
            x.close();
        });
        server.start();
        // base ends in a slash so tests can append paths such as "download/lotus.apk".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        pointAt(base);
    }

    // sets the app's own setting, the manifest meta-data benji.base
    static void pointAt(String base) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes into the package info that Robolectric hands the app, so MainActivity sees the
        // new value when it reads its meta-data; it must therefore run before launch.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData.putString("benji.base", base);
    }

    static String sha(byte[] b) throws Exception {
        // Uses the app's own hashing helpers, so hashes in test manifests are computed the same
        // way the app checks downloads.
        return WebStore.hex(WebStore.sha256(new ByteArrayInputStream(b)));
    }

    static byte[] bundledIndex() throws Exception {
        // The read is capped at 1 << 20 bytes, i.e. 1 MiB, enough for the bundled page.
        return WebStore.readAll(RuntimeEnvironment.getApplication().getAssets().open("web/app/index.html"), 1 << 20);
    }

    // content.json as WebStore.parse reads it: version, then path and bytes of each file
    static byte[] manifest(String version, Object... files) throws Exception {
        // files alternates path and bytes, e.g. manifest("2", "a", x, "b", y) gives two entries;
        // an odd count throws when i + 1 runs past the end. Paths are put into the JSON unescaped.
        StringBuilder s = new StringBuilder("{\"version\":\"" + version + "\",\"files\":[");
        for (int i = 0; i < files.length; i += 2) {
            byte[] b = (byte[]) files[i + 1];
            s.append(i == 0 ? "" : ",").append("{\"path\":\"").append(files[i])
                .append("\",\"sha256\":\"").append(sha(b))
                .append("\",\"size\":").append(b.length).append('}');
        }
        return s.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    @After public void stopSite() { server.stop(0); }

    ActivityController<MainActivity> launch() { return Robolectric.buildActivity(MainActivity.class).setup(); }

    MainActivity start() { return launch().get(); }

    // runs the main looper until the background work that the app posts back has made ok true
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about 5 s in all; each round idles the main looper
        // so the Runnables the app posted from its threads get to run.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!ok.getAsBoolean()) throw new AssertionError("timed out");
        // One more idle runs anything posted together with the change that made ok true;
        // waitFor(() -> true) is used elsewhere just for this single idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // what the WebView hands its client for a request
    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        // Implements only what the app's clients read; every call gets a fresh, empty header map.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
