/*
 * Tests the activity's browser-like behavior. It checks which links stay in the WebView and which
 * leave through ACTION_VIEW intents, and how a long-pressed image is saved into MediaStore. It
 * also checks that back steps through web history, that a long pause reloads the page and checks
 * the site again, and that a recreated activity restores its page. Outside intents are read back
 * from the shadow activity in the order they were started.
 */
package com.calsaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UiTest extends AppTest {
    static boolean stays(MainActivity a, String url) {
        // shouldOverrideUrlLoading returns false when the WebView should load the URL itself, so
        // stays is its negation.
        return !shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, request(url, "GET", true));
    }

    @Test public void ownLinksStayOthersOpenOutside() {
        MainActivity a = start();
        assertTrue(stays(a, "https://www.eatery.example/menu"));
        assertTrue(stays(a, "http://order.eatery.example/"));
        // A host that only begins with the site's domain and continues with another domain is
        // treated as foreign and sent out.
        assertFalse(stays(a, "https://eatery.example.evil.example/"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://eatery.example.evil.example/", out.getDataString());

        // A download goes to an outside activity as a plain VIEW of its URL; the other arguments
        // are blank.
        shadowOf(a.web).getDownloadListener().onDownloadStart("https://files.example/menu.pdf", "", "", "", 1);
        assertEquals("https://files.example/menu.pdf", shadowOf(a).getNextStartedActivity().getDataString());

        shadowOf(a.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://fallback.example/")).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        assertFalse(stays(a, "intent://x#Intent;scheme=lotus;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"));
        out = shadowOf(a).getNextStartedActivity();
        assertEquals("https://fallback.example/", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    // long-presses an image, answers 保存, and waits for the toast
    static void save(MainActivity a, String url) throws Exception {
        ShadowToast.reset();
        // Fakes the hit test so the long-click handler sees an image at url.
        shadowOf(a.web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        assertTrue(shadowOf(a.web).getOnLongClickListener().onLongClick(a.web));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("把这张图片保存到相册？", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving counts as finished only after two toasts have been shown.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    static byte[] saved(ContentResolver cr, String name) throws Exception {
        try (Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING,
                MediaStore.Images.Media.DISPLAY_NAME }, null, null, null)) {
            while (c.moveToNext()) {
                // Matches on the suffix "_" + name, so whatever comes before the underscore in the
                // display name does not matter; the first match is returned.
                if (!c.getString(3).endsWith("_" + name)) continue;
                assertTrue(c.getString(1).startsWith("Pictures/Lotus"));
                // IS_PENDING 0 means the entry was completed and published, not left half-written.
                assertEquals(0, c.getInt(2));
                return WebStore.readAll(cr.openInputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0))), 1 << 20);
            }
        }
        // null when no matching entry exists, which is how a failed save is detected.
        return null;
    }

    @Test public void longPressSavesImagesToGallery() throws Exception {
        byte[] logo = "local logo".getBytes(StandardCharsets.UTF_8), dish = "dish photo".getBytes(StandardCharsets.UTF_8);
        // logo.png belongs to the new local copy and is removed from the server after the refresh,
        // so saving HOME + "logo.png" can only succeed from the local copy. dish.png lives only on
        // the server.
        site.put("app/content.json", manifest("00000002", "app/index.html", bundledIndex(), "app/logo.png", logo));
        site.put("app/logo.png", logo);
        site.put("dish.png", dish);
        // A zero-byte image must produce the failure toast and no gallery entry.
        site.put("empty.png", new byte[0]);
        MainActivity a = start();
        waitFor(() -> !a.webBusy.get());
        site.remove("app/logo.png");

        save(a, HOME + "logo.png");
        assertEquals("已保存到相册（图片 / Lotus），可以用微信扫一扫", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(logo, saved(a.getContentResolver(), "logo.png"));
        save(a, base + "dish.png");
        assertArrayEquals(dish, saved(a.getContentResolver(), "dish.png"));
        save(a, base + "empty.png");
        assertEquals("没存上（下载到的是空的）—— 检查一下网络再试", ShadowToast.getTextOfLatestToast());
        assertNull(saved(a.getContentResolver(), "empty.png"));

        ShadowAlertDialog.reset();
        shadowOf(a.web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, base));
        // For a link hit the handler returns false and shows no dialog.
        assertFalse(shadowOf(a.web).getOnLongClickListener().onLongClick(a.web));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void backWalksWebHistoryFirst() {
        MainActivity a = start();
        // With two history entries, the first back press calls goBack; after that there is nothing
        // left behind, so the second press finishes the activity.
        shadowOf(a.web).pushEntryToHistory(HOME);
        shadowOf(a.web).pushEntryToHistory(HOME + "menu.html");
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void longAbsenceReloadsRefreshesAndChecks() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        // Start-up makes two requests, the web manifest and the update check, and the refresh must
        // finish before the test goes on.
        waitFor(() -> asked.size() == 2 && !a.webBusy.get());
        // A short pause triggers no reload.
        c.pause().resume();
        assertEquals(0, shadowOf(a.web).getReloadInvocations());
        c.pause();
        // Moving pausedAt back by more than STALE_MS makes the next resume count as a long
        // absence. It reloads once and asks for both files again, taking asked from 2 to 4; their
        // order is not fixed, hence containsAll.
        a.pausedAt -= MainActivity.STALE_MS + 1000;
        c.resume();
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
        waitFor(() -> asked.size() == 4);
        assertTrue(asked.subList(2, 4).containsAll(List.of("app/content.json", "download/version.json")));
    }

    @Test public void recreatedActivityRestoresItsPage() {
        ActivityController<MainActivity> c = launch();
        shadowOf(c.get().web).pushEntryToHistory(HOME + "menu.html");
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        // setup(saved) hands the bundle to the new activity, which is expected to open menu.html
        // rather than HOME.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals(HOME + "menu.html", b.web.getUrl());
    }
}
