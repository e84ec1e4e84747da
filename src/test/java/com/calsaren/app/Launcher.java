/*
 * Runs MainActivity against whatever site the benji.base system property names and prints what
 * happened instead of asserting. It waits for the web refresh to finish, then waits up to about
 * five seconds for a dialog. It then prints the app's log lines, the page the WebView client
 * returns for the current URL, and the title and message of any dialog.
 */
package com.calsaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// The host's part of starting the app, left out of the test run: points benji.base at
// -Dbenji.base, starts MainActivity as Android would (Robolectric as host), lets its start-up work
// finish, then asks for the loaded page as the WebView would and prints what the app did.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        // Without -Dbenji.base, getProperty returns null and that null is stored as the setting.
        AppTest.pointAt(System.getProperty("benji.base"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.waitFor(() -> !a.webBusy.get());
        // A run without any dialog is a normal outcome, so the timeout's AssertionError is
        // swallowed.
        try { AppTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); }
        catch (AssertionError none) { }
        // Only log tags starting with "Cafe" or "Lotus" are printed.
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            if (l.tag.startsWith("Cafe") || l.tag.startsWith("Lotus")) System.out.println("log " + l.tag + ": " + l.msg);

        String url = a.web.getUrl();
        // Builds the same main-frame GET request the WebView would make for the loaded URL.
        WebResourceResponse r = shadowOf(a.web).getWebViewClient()
            .shouldInterceptRequest(a.web, AppTest.request(url, "GET", true));
        System.out.println("page: " + url);
        // A null response means the client leaves the request to the WebView rather than serving
        // it from its local copy.
        if (r == null) System.out.println("served: (not from the local copy)");
        else System.out.println("served: " + r.getStatusCode() + " " + r.getMimeType() + "\n"
            + new String(WebStore.readAll(r.getData(), 1 << 20), StandardCharsets.UTF_8));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + (d == null ? "(none)" : shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage()));
    }
}
