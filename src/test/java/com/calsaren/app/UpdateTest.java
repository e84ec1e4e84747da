/*
 * Tests the app-update path. The app fetches download/version.json and offers an update dialog
 * only for a newer versionCode whose URL is on its own site; the offer can be snoozed. Installing
 * first sends the user to the unknown-sources settings, marked by the pending_upgrade preference,
 * and finishes on resume once that permission is granted. Downloads are rejected on a wrong hash,
 * wrong signature, missing file or incomplete info, and ApkProvider serves the downloaded file
 * read-only through a single content URI.
 */
package com.calsaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {
    /**
     * The bytes served as the download; offers describe them by their hash and length.
     */
    static final byte[] APK = "not really an apk".getBytes(StandardCharsets.UTF_8);

    @After public void denyInstalls() {
        // Revokes the install permission that installPermissionRoundTrip grants, so later tests
        // start without it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    JSONObject version(long code, String url, byte[] apk) throws Exception {
        // sha256 and size describe apk; tests overwrite sha256 afterwards to make the description
        // wrong.
        return new JSONObject().put("versionCode", code).put("versionName", "2.0").put("url", url)
            .put("sha256", sha(apk)).put("size", apk.length);
    }

    void offer(JSONObject j) {
        site.put("download/version.json", j.toString().getBytes(StandardCharsets.UTF_8));
        site.put("download/lotus.apk", APK);
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void click(int button) throws Exception {
        dialog().getButton(button).performClick();
        // waitFor(() -> true) just idles the main looper once, so whatever the click posted gets
        // to run.
        waitFor(() -> true);
    }

    // waits until the update check has been answered, and its thread has had time to post
    void checked(int times) throws Exception {
        // The request count shows the check reached the server, but its answer is handled off the
        // main thread. The 300 ms sleep gives that thread time to post, and the final idle runs
        // what it posted.
        waitFor(() -> asked.stream().filter("download/version.json"::equals).count() >= times);
        Thread.sleep(300);
        waitFor(() -> true);
    }

    @Test public void newerVersionOffersUpdateUntilSnoozed() throws Exception {
        // The tests treat versionCode 2 as newer than the installed app and 1 as not newer.
        offer(version(2, base + "download/lotus.apk", APK));
        MainActivity a = start();
        waitFor(() -> dialog() != null);
        assertEquals("Lotus 有新版本 2.0", shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_NEGATIVE);
        // Declining stores a future time under a key that includes the versionCode, here snooze_2.
        assertTrue(a.getSharedPreferences("benji", 0).getLong("snooze_2", 0) > System.currentTimeMillis());
        ShadowAlertDialog.reset();
        // A second check made while the snooze is still active must show nothing.
        a.checkUpdate();
        checked(2);
        assertNull(dialog());
    }

    @Test public void olderOrForeignVersionOffersNothing() throws Exception {
        offer(version(1, base + "download/lotus.apk", APK));
        MainActivity a = start();
        checked(1);
        // Newer, but the URL is not on base, so nothing is offered.
        offer(version(2, "https://elsewhere.example/lotus.apk", APK));
        a.checkUpdate();
        checked(2);
        assertNull(dialog());
    }

    @Test public void installPermissionRoundTrip() throws Exception {
        offer(version(2, base + "download/lotus.apk", APK));
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        waitFor(() -> dialog() != null);
        // Accepting without install permission leads to a second dialog. Accepting that saves
        // pending_upgrade and opens the unknown-sources settings for the app's package.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("先允许 Lotus 安装更新", shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        SharedPreferences p = a.getSharedPreferences("benji", 0);
        assertNotNull(p.getString("pending_upgrade", null));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.calsaren.app", settings.getDataString());

        // Returning while the permission is still denied shows the reminder and clears
        // pending_upgrade.
        c.pause().resume();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("还没打开"));
        assertNull(p.getString("pending_upgrade", null));

        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        // After two more accepts, granting the permission and resuming starts the download:
        // upgrading is true right after resume and turns false once the download has run.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        assertTrue(a.upgrading);
        waitFor(() -> !a.upgrading);
        assertTrue(asked.contains("download/lotus.apk"));
    }

    @Test public void badDownloadsAreNotInstalled() throws Exception {
        MainActivity a = start();
        // The download goes to update.part next to the final file; after any failure neither file
        // may remain.
        File apk = ApkProvider.file(a), part = new File(apk.getParentFile(), "update.part");

        site.put("download/lotus.apk", APK);
        // The sha256 no longer describes APK, so the hash check fails.
        a.downloadApk(version(2, base + "download/lotus.apk", APK).put("sha256", "0".repeat(64)));
        waitFor(() -> !a.upgrading);
        assertEquals("没有安装", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("校验值不对"));
        assertFalse(apk.exists() || part.exists());

        PackageInfo signed = new PackageInfo();
        signed.packageName = a.getPackageName();
        signed.setLongVersionCode(2);
        signed.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
        // The archive claims the app's package and version 2 but carries a signature the test
        // expects to differ from the app's, so the signature check fails.
        shadowOf(a.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), signed);
        a.downloadApk(version(2, base + "download/lotus.apk", APK));
        waitFor(() -> !a.upgrading);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("签名不对"));
        assertFalse(apk.exists() || part.exists());

        // The missing file gets a 404; the app then reports that the download failed and offers a
        // browser download as the positive button.
        a.downloadApk(version(2, base + "download/gone.apk", APK));
        waitFor(() -> !a.upgrading);
        assertEquals("新版本没下载下来（服务器暂时拿不到安装包）", shadowOf(dialog()).getMessage().toString());
        assertEquals("用浏览器下载", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        int before = asked.size();
        // With sha256 blank, the info is rejected before any request is made or any activity is
        // started.
        a.downloadApk(version(2, base + "download/lotus.apk", APK).put("sha256", ""));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("新版本的信息不完整"));
        assertEquals(before, asked.size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void installHandsProviderUriToInstaller() {
        MainActivity a = start();
        // The installer gets the provider's content URI, not the download URL, together with the
        // APK MIME type and a read grant.
        a.install(base + "download/lotus.apk");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(ApkProvider.URI, i.getData());
        assertEquals(MainActivity.APK_MIME, i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void providerServesApkReadOnly() throws Exception {
        MainActivity a = start();
        File f = ApkProvider.file(a);
        f.getParentFile().mkdirs();
        WebStore.write(f, APK);
        ContentResolver cr = a.getContentResolver();
        assertArrayEquals(APK, WebStore.readAll(cr.openInputStream(ApkProvider.URI), 1 << 20));
        assertEquals(MainActivity.APK_MIME, cr.getType(ApkProvider.URI));
        try (Cursor c = cr.query(ApkProvider.URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 1 of the provider's single row holds the file size.
            assertEquals(APK.length, c.getLong(1));
        }
        // Opening for writing throws FileNotFoundException.
        try { cr.openOutputStream(ApkProvider.URI); throw new AssertionError("writable"); }
        catch (FileNotFoundException expected) { }
        // A path that tries to climb out with ".." is refused, so only the one APK file is
        // reachable.
        try { cr.openInputStream(Uri.parse("content://" + ApkProvider.AUTH + "/../x")); throw new AssertionError("other path"); }
        catch (FileNotFoundException expected) { }
    }
}
