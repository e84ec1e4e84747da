/*
 * Checks how MainActivity serves its web app. It covers loading from the bundled copy at launch,
 * intercepting its own GET requests, and swapping in a newer copy described by app/content.json
 * when every listed file matches its hash. It also covers keeping the old copy when a file does
 * not match, showing the offline page on main-frame errors, and clearing service workers once.
 * Tests that depend on the refresh wait until webBusy turns false.
 */
package com.calsaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SiteTest extends AppTest {
    @Test public void launchLoadsHomeFromBundledCopy() throws Exception {
        // Puts a file at the APK location before launch; the test expects the launch to delete its
        // whole directory.
        File old = ApkProvider.file(RuntimeEnvironment.getApplication());
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        MainActivity a = start();
        assertFalse(old.getParentFile().exists());
        WebSettings s = a.web.getSettings();
        assertEquals(HOME, shadowOf(a.web).getLastLoadedUrl());
        assertTrue(s.getUserAgentString().endsWith(" LotusApp/1.0"));
        assertTrue(s.getJavaScriptEnabled());
        assertFalse(s.getAllowFileAccess());
        // With nothing on the site, the store stays on the bundled version "00000001" and has no
        // directory on disk.
        assertEquals("00000001", MainActivity.store.version);
        assertNull(MainActivity.store.dir);
    }

    @Test public void servesOwnPagesFromLocalCopy() throws Exception {
        MainActivity a = start();
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        WebResourceResponse r = c.shouldInterceptRequest(a.web, request(HOME, "GET", true));
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(bundledIndex(), WebStore.readAll(r.getData(), 1 << 20));

        // Service worker fetches go through the client the app registered. sw.js gets a non-null
        // 404 with an empty body, so the app answers that request itself.
        WebResourceResponse sw = ShadowServiceWorkerController.INSTANCE.client
            .shouldInterceptRequest(request(HOME + "sw.js", "GET", false));
        assertEquals(404, sw.getStatusCode());
        assertEquals(-1, sw.getData().read());

        // Each of these returns null, so the WebView loads it normally: a POST, a host that is not
        // the app's, and menu.html, which the bundled copy does not contain.
        assertNull(c.shouldInterceptRequest(a.web, request(HOME, "POST", true)));
        assertNull(c.shouldInterceptRequest(a.web, request("https://other.example/app/", "GET", true)));
        assertNull(c.shouldInterceptRequest(a.web, request(HOME + "menu.html", "GET", false)));
    }

    @Test public void refreshSwapsInNewerCopy() throws Exception {
        byte[] menu = "<p>menu</p>".getBytes(StandardCharsets.UTF_8);
        // index.html is listed with the bundled bytes and menu.html is new. Only menu.html is
        // fetched because the local index already matches its hash, as the checks on asked below
        // show.
        site.put("app/content.json", manifest("00000002", "app/index.html", bundledIndex(), "app/menu.html", menu));
        site.put("app/menu.html", menu);
        MainActivity a = start();
        waitFor(() -> !a.webBusy.get());

        assertEquals("00000002", MainActivity.store.version);
        assertTrue(asked.contains("app/menu.html"));
        assertFalse(asked.contains("app/index.html"));
        WebResourceResponse r = shadowOf(a.web).getWebViewClient()
            .shouldInterceptRequest(a.web, request(HOME + "menu.html", "GET", false));
        assertArrayEquals(menu, WebStore.readAll(r.getData(), 1 << 20));
        // The swap triggers exactly one reload of the page.
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
        SharedPreferences p = a.getSharedPreferences("benji", Context.MODE_PRIVATE);
        assertEquals("00000002", p.getString("web_ver", null));
        assertEquals(1, p.getLong("web_apk", 0));

        // With the site emptied, the second launch can fetch nothing, so the copy it uses must
        // come from web/v-00000002 on disk; store is static and is replaced by that launch.
        site.clear();
        start();
        assertEquals(new File(a.getFilesDir(), "web/v-00000002"), MainActivity.store.dir);
    }

    @Test public void badFileLeavesOldCopy() throws Exception {
        byte[] page = "<p>new</p>".getBytes(StandardCharsets.UTF_8);
        // The manifest hashes "<p>new</p>" but the server sends different bytes, so verification
        // of index.html fails.
        site.put("app/content.json", manifest("00000002", "app/index.html", page));
        site.put("app/index.html", "<p>tampered</p>".getBytes(StandardCharsets.UTF_8));
        MainActivity a = start();
        waitFor(() -> !a.webBusy.get());
        assertTrue(asked.contains("app/index.html"));
        assertEquals("00000001", MainActivity.store.version);
        // After the failure the staging directory is gone, the version is unchanged and web_ver
        // was never saved.
        assertFalse(new File(a.getFilesDir(), "web/stage").exists());
        assertNull(a.getSharedPreferences("benji", Context.MODE_PRIVATE).getString("web_ver", null));
    }

    @Test public void mainFrameErrorShowsOfflinePage() throws Exception {
        MainActivity a = start();
        ShadowWebView w = shadowOf(a.web);
        // An error on a sub-resource leaves the page alone; only the main-frame error on the next
        // line loads OFFLINE.
        w.getWebViewClient().onReceivedError(a.web, request(HOME + "logo.png", "GET", false), null);
        assertNull(w.getLastLoadDataWithBaseURL());
        w.getWebViewClient().onReceivedError(a.web, request(HOME, "GET", true), null);
        // OFFLINE is loaded with HOME as its base URL, so relative URLs in it resolve against the
        // app's home.
        assertEquals(HOME, w.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(MainActivity.OFFLINE, w.getLastLoadDataWithBaseURL().data);
    }

    @Test public void firstHomePageClearsServiceWorkerOnce() throws Exception {
        MainActivity a = start();
        ShadowWebView w = shadowOf(a.web);
        // Finishing a page other than HOME runs no script.
        w.getWebViewClient().onPageFinished(a.web, "https://www.eatery.example/about");
        assertNull(w.getLastEvaluatedJavascript());
        w.getWebViewClient().onPageFinished(a.web, HOME);
        assertTrue(w.getLastEvaluatedJavascript().contains("r.unregister()"));
        // Sets the last evaluated script to "page()". If the second HOME load ran the unregister
        // script again, it would replace "page()", so this shows the clear happens only once.
        a.web.evaluateJavascript("page()", null);
        w.getWebViewClient().onPageFinished(a.web, HOME);
        assertEquals("page()", w.getLastEvaluatedJavascript());
    }
}
