/*
 * Shows a web site in a full-screen WebView and first offers each request, service-worker ones
 * included, to a shared static store. A background thread refreshes that store and swaps in a new
 * one, and the page reloads only if the refresh finished quickly. The activity also reads a
 * version file from the site and offers an update. It downloads the package with size and SHA-256
 * checks, verifies package name, version and signing certificate, then opens the system installer.
 * A pending record in shared preferences carries the upgrade across a trip to system settings.
 * Long-pressing an image offers to save it to the gallery, and links to other hosts open in other
 * apps.
 */
package com.calsaren.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Start page, and also the prefix that decides whether a finished refresh may reload the page
     * and whether the one-time service-worker cleanup runs. It is the base URL of the offline page
     * too, so that page's retry link works.
     */
    static final String HOME = "https://www.eatery.example/app/";
    /**
     * Host used by ours(): it matches the exact host or any subdomain. A subdomain like m.<SITE>
     * passes, but a host that only ends with the same letters and has no dot before them does not.
     */
    static final String SITE = "eatery.example";
    // 更新包签名证书的 SHA-256（小写十六进制）
    static final String CERT_SHA256 =
        "cb8522d4517bc554a97835d29fcebec1cde57bc06210902fa1da1c5f79d8e41e";
    /**
     * MIME type put on the install intent together with ApkProvider.URI.
     */
    static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * 30 * 60,000 = 1,800,000 ms. onResume compares the time away against this.
     */
    static final long STALE_MS = 30 * 60_000L;   // 离开超过 30 分钟 → 回来刷新网络
    /**
     * Window measured from the start of refreshWeb. A new store that arrives later is still used,
     * but only by the next load.
     */
    static final long FRESH_MS = 8000L;          // 刷新完成后只在这段时间内自动换页
    /**
     * 24 * 3,600,000 = 86,400,000 ms, added to the current time when the user declines an update.
     */
    static final long SNOOZE_MS = 24 * 3600_000L; // 弹过的版本 24 小时内不再弹

    /**
     * Loaded only for main-frame errors. Its single link points at HOME, so tapping it tries the
     * live site again.
     */
    static final String OFFLINE =
        "<!doctype html><html><head><meta charset='utf-8'>"
        + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
        + "<style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;"
        + "background:#FAF6EA;color:#4D1739;font-family:sans-serif;text-align:center}"
        + "a{display:inline-block;margin-top:18px;padding:12px 28px;border-radius:24px;"
        + "background:#4D1739;color:#fff;text-decoration:none}</style></head><body><div>"
        + "<p style='font-size:18px;margin:0 0 6px'>网络没连上</p>"
        + "<p style='opacity:.7;margin:0'>No connection</p>"
        + "<a href='" + HOME + "'>重新加载 · Retry</a></div></body></html>";

    /**
     * Set by compareAndSet in refreshWeb and cleared in its worker's finally block, so it never
     * stays stuck after a failed update.
     */
    final AtomicBoolean webBusy = new AtomicBoolean(); // 同一时间只跑一次刷新
    WebView web;
    /**
     * Per activity instance, so a recreated activity runs the service-worker cleanup again.
     */
    boolean swCleared;
    /**
     * Assigned in onCreate before refreshWeb or checkUpdate run. Both build URLs from it, and the
     * update checks require download URLs to start with it.
     */
    String base;
    /**
     * Zero means no pause has been recorded yet, so the first onResume after launch never counts
     * as stale.
     */
    long pausedAt;
    /**
     * Read and written only on the UI thread. It blocks a second download and the update prompt
     * while one is running.
     */
    boolean upgrading;

    // 后台刷新本地站点缓存，拿到新的就换上
    void refreshWeb() {
        // A call that arrives while a refresh is running is dropped, not queued.
        if (!webBusy.compareAndSet(false, true)) return;
        // Snapshot of the store so the worker updates from the one current at call time, even if
        // another refresh swaps it meanwhile.
        final WebStore cur = store;
        final long t0 = System.currentTimeMillis();
        final long ver = versionCode();
        new Thread(() -> {
            try {
                // update is given the site root and the installed version code. A null result is
                // treated as nothing new, which leaves the store unchanged.
                WebStore next = cur.update(base, ver);
                if (next == null) return; // 没有新内容
                // Later requests start reading the new store as soon as it is assigned; the reload
                // below only refreshes what is already on screen.
                store = next;
                runOnUiThread(() -> {
                    String now = web.getUrl();
                    // Example: a refresh that completes 5,000 ms after t0 reloads the page, but
                    // one at 9,000 ms does not, since 8000 is the limit. The page must also still
                    // be under HOME and the activity not finishing.
                    if (!isFinishing() && System.currentTimeMillis() - t0 < FRESH_MS
                            && now != null && now.startsWith(HOME)) {
                        web.reload(); // 刷新得够快才换页
                    }
                });
            } finally {
                webBusy.set(false);
            }
        }).start();
    }

    /**
     * Static and volatile because the WebView client, the service-worker client and worker threads
     * all read it, and refreshWeb replaces it from a background thread.
     */
    static volatile WebStore store;

    @Override @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        base = base();
        // Loaded before the WebView clients are attached, because every intercepted request calls
        // store.serve.
        store = WebStore.load(this, versionCode());
        // A null bundle means a fresh launch, not a recreation. Only then is the cached package
        // directory deleted, so a download from an earlier session does not linger.
        if (b == null) WebStore.deleteTree(new File(getCacheDir(), "apk")); // 清掉上次留下的安装包

        web = new WebView(this);
        web.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        // File and content access are off, so pages cannot read local files or content-provider
        // URIs.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // https 页面里的 http 子资源一律不加载
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The site can recognise the app from the user-agent suffix. versionName falls back to "1"
        // if the package lookup fails.
        s.setUserAgentString(s.getUserAgentString() + " LotusApp/" + versionName());

        web.setWebViewClient(new Client());

        // Service Worker 发出的请求也交给本地 store 处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceWorkerController.getInstance()
                .setServiceWorkerClient(new ServiceWorkerClient() {
                    @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest r) {
                        return store.serve(r.getUrl(), r.getMethod());
                    }
                });
        }

        web.setWebChromeClient(new WebChromeClient());

        // Every download link, whatever its type, is handed to another app instead of being
        // fetched here.
        web.setDownloadListener((url, ua, cd, mime, len) -> openOutside(url));

        // 长按图片 → 问是否保存到手机相册；别的长按交给默认处理
        web.setOnLongClickListener(v -> {
            WebView.HitTestResult h = web.getHitTestResult();
            // A null hit-test result is mapped to UNKNOWN_TYPE so the check below needs no
            // separate null branch.
            int t = h == null ? WebView.HitTestResult.UNKNOWN_TYPE : h.getType();
            if (t == WebView.HitTestResult.IMAGE_TYPE
                    || t == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // For these hit types getExtra holds the image URL. askSave ignores anything that
                // is not http or https.
                askSave(h.getExtra());
                // Returning true consumes the long press, so the WebView's own context handling
                // does not also run.
                return true;
            }
            return false;
        });

        // Called before the first load, so the page loads from the store already on disk while the
        // new one downloads.
        refreshWeb(); // 后台刷新缓存；这次启动先用已有的

        // restoreState returns null when the bundle holds no usable history. On success the method
        // returns here and skips both the HOME load and the update check, so a recreated activity
        // does not prompt again.
        if (b != null && web.restoreState(b) != null) return;
        web.loadUrl(HOME);

        checkUpdate(); // 后台检查有没有新版本
    }

    // 站点根地址：优先取 manifest 里的 benji.base（须以 / 结尾），否则用内置默认
    String base() {
        // Any failure to read the metadata, and any value without a trailing slash, falls back to
        // the built-in root. Callers append paths like "download/version.json" directly.
        try {
            ApplicationInfo ai = getPackageManager()
                .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String b = ai.metaData == null ? null : ai.metaData.getString("benji.base");
            if (b != null && b.endsWith("/")) return b;
        } catch (Exception ignored) {}
        return "https://www.eatery.example/";
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with restoreState in onCreate to keep the back history across recreation.
        web.saveState(out);
    }

    @Override protected void onResume() {
        super.onResume();
        web.onResume();
        // 离开超过 30 分钟 → 回来时重新加载并刷新缓存、检查更新
        if (pausedAt > 0 && System.currentTimeMillis() - pausedAt > STALE_MS) {
            web.reload(); refreshWeb(); checkUpdate();
        }
        // Cleared on every resume so only the next pause counts.
        pausedAt = 0;
        // Runs on every resume but returns at once unless startUpgrade left a pending record.
        resumeUpgrade(); // 从「先允许安装」打开设置回来：接着下载安装
    }

    @Override protected void onPause() {
        // Recorded before the WebView and superclass pause, so the timestamp covers the whole time
        // away.
        pausedAt = System.currentTimeMillis();
        web.onPause();
        super.onPause();
    }

    long versionCode() {
        try {
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            // API 28 (P) added the long version code. Older releases only have the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) { return 0; }
    }

    // ---- 自更新 ----
    void checkUpdate() {
        // The "benji" preferences file is shared with startUpgrade and resumeUpgrade. It holds
        // per-version snooze deadlines and the pending-upgrade record.
        SharedPreferences sp = getSharedPreferences("benji", MODE_PRIVATE);
        new Thread(() -> {
            try {
                // Both timeouts are 8000 ms, and the last argument is 64 << 10 = 65,536. The bytes
                // are decoded as UTF-8 before JSON parsing.
                JSONObject j = new JSONObject(new String(
                    WebStore.fetch(base + "download/version.json", 8000, 8000, 64 << 10),
                    "UTF-8"));
                final long code = j.optLong("versionCode", 0);
                final String url = j.optString("url", "");
                // Example: with version 12 installed, a file that says 12 or less stops here. So
                // does any url that does not start with base, and a missing url, which defaults to
                // "".
                if (code <= versionCode() || !url.startsWith(base)) return;
                // 这一版点过「以后再说」24 小时内不弹；正在等设置里放行安装时也不弹
                if (System.currentTimeMillis() < sp.getLong("snooze_" + code, 0)) return;
                if (sp.getString("pending_upgrade", null) != null) return;
                runOnUiThread(() -> {
                    // Checked again on the UI thread, because a download may have started while
                    // the fetch ran.
                    if (isFinishing() || upgrading) return;
                    new AlertDialog.Builder(this)
                        .setTitle("Lotus 有新版本 " + j.optString("versionName", ""))
                        .setMessage(j.optString("notes", "点「去更新」下载新版本，装上就好（不用先卸载）。"))
                        .setPositiveButton("去更新", (d, w) -> startUpgrade(j))
                        .setNegativeButton("以后再说", (d, w) -> sp.edit()
                            .putLong("snooze_" + code, System.currentTimeMillis() + SNOOZE_MS)
                            .apply())
                        .show();
                });
            } catch (Exception ignore) { } // 断网 / 没发过：静默
        }).start();
    }

    void startUpgrade(JSONObject j) {
        final String url = j.optString("url", "");
        // Below API 24 the URL goes to another app instead of the in-app download.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { openOutside(url); return; }
        // From API 26 (O) installing needs a per-app permission from settings. Without it the user
        // is sent there, and the flow resumes in onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                .setTitle("先允许 Lotus 安装更新")
                .setMessage("安卓第一次要你同意一下：点「去打开」→ 打开「允许来自此来源的应用」→ "
                    + "按返回键回到这里，就接着下载。\n\n只用来装 Lotus 自己的新版本。")
                .setPositiveButton("去打开", (d, w) -> {
                    // 去设置前先记下来，回来后由 resumeUpgrade 接着下载
                    getSharedPreferences("benji", MODE_PRIVATE).edit()
                        .putString("pending_upgrade", j.toString())
                        .putLong("pending_at", System.currentTimeMillis()).commit();
                    try {
                        startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) {
                        // The settings screen could not open, so the record is removed and
                        // resumeUpgrade will not act on it later.
                        getSharedPreferences("benji", MODE_PRIVATE).edit()
                            .remove("pending_upgrade").apply();
                        openOutside(url);
                    }
                })
                .setNegativeButton("用浏览器下载", (d, w) -> openOutside(url))
                .show();
            return;
        }
        // Reached on API 24–25, or on 26 and later once install permission is already granted.
        downloadApk(j);
    }

    // 从「先允许安装」打开设置回来：已放行就接着下载，没放行就再问一次或改用浏览器
    void resumeUpgrade() {
        SharedPreferences sp = getSharedPreferences("benji", MODE_PRIVATE);
        String pending = sp.getString("pending_upgrade", null);
        if (pending == null) return;
        long at = sp.getLong("pending_at", 0);
        // Removed before any check, so each record is acted on at most once, even if parsing or
        // the time check fails.
        sp.edit().remove("pending_upgrade").remove("pending_at").apply();
        // 600,000 ms is ten minutes. Example: coming back 11 minutes after leaving for settings
        // drops the upgrade without a prompt.
        if (System.currentTimeMillis() - at > 600_000) return; // 打开设置已超过 10 分钟：默默放弃
        final JSONObject j; // 记下来的版本信息，downloadApk 会再校验一遍
        try { j = new JSONObject(pending); } catch (Exception e) { return; }
        // Permission now granted, so download at once. Otherwise, "再去打开" goes back through
        // startUpgrade, which writes a new pending record.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()) {
            downloadApk(j);
            return;
        }
        new AlertDialog.Builder(this)
            .setMessage("还没打开「允许来自此来源的应用」，装不了新版本。")
            .setPositiveButton("再去打开", (d, w) -> startUpgrade(j))
            .setNegativeButton("用浏览器下载",
                (d, w) -> openOutside(j.optString("url", "")))
            .show();
    }

    // 下载安装包并校验大小、SHA-256、包名、版本和签名；都通过才交给安装器。
    // 网络/存储出错时给浏览器下载的退路，校验不过则不装。
    void downloadApk(JSONObject j) {
        final String url = j.optString("url", "");
        // Lowercased so it can be compared directly with the hex digest below.
        final String want = j.optString("sha256", "").toLowerCase(Locale.ROOT);
        final long size = j.optLong("size", -1);
        // A second call while a download runs returns without any message.
        if (upgrading) return;
        // 地址、校验值、大小缺任何一样 → 不下载
        if (!url.startsWith(base) || !WebStore.HEX64.matcher(want).matches()
                || size <= 0 || size > (200 << 20)) {
            rejected("新版本的信息不完整");
            return;
        }
        upgrading = true;
        // One-element array so the Cancel button's lambda can set it. The worker thread checks it
        // after each read.
        final boolean[] stop = {false}; // 进度框的「取消」按钮置位
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding(pad, pad, pad, 0);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is in tenths of a percent. Example: 30 MB of 60 MB gives 500.
        bar.setMax(1000);
        TextView tv = new TextView(this);
        tv.setText("开始下载…");
        lay.addView(bar);
        lay.addView(tv);
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("正在下载新版本 " + j.optString("versionName", ""))
            .setView(lay).setCancelable(false)
            .setNegativeButton("取消", (d, w) -> stop[0] = true)
            .show();
        new Thread(() -> {
            File dst = ApkProvider.file(this);
            // The partial file sits next to dst, so renameTo only moves a finished, hash-checked
            // file into place.
            File tmp = new File(dst.getParentFile(), "update.part");
            String why = null;
            boolean rejected = false;
            try {
                if (!dst.getParentFile().isDirectory()
                        && !dst.getParentFile().mkdirs()) throw new IOException("建不了目录");
                // Deletes leftovers from an earlier attempt, so the output stream starts on an
                // empty file.
                dst.delete(); tmp.delete();
                HttpURLConnection c = WebStore.connect(url, 10_000, 20_000);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long got = 0;
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[16384];
                    int n; long uiAt = 0;
                    while ((n = in.read(buf)) > 0) {
                        // Cancelling is noticed only when the next chunk arrives, not while a read
                        // is blocked.
                        if (stop[0]) throw new InterruptedIOException("取消");
                        got += n;
                        // Checked before writing, so a server that sends more than the announced
                        // size is cut off at once instead of filling storage.
                        if (got > size) throw new Rejected("大小不对");
                        md.update(buf, 0, n);
                        out.write(buf, 0, n);
                        // Progress updates are posted at most about every 150 ms, not once per 16
                        // KB chunk.
                        if (System.currentTimeMillis() - uiAt > 150) {
                            uiAt = System.currentTimeMillis();
                            final long dn = got;
                            runOnUiThread(() -> {
                                bar.setProgress((int) (dn * 1000 / size));
                                tv.setText(String.format(Locale.ROOT, "%.1f / %.1f MB",
                                    dn / 1048576.0, size / 1048576.0));
                            });
                        }
                    }
                }
                // Catches a cancel tapped during the final chunk, after the loop has ended.
                if (stop[0]) throw new InterruptedIOException("取消");
                // Checked after the loop so a short download, where the stream ended early, is
                // rejected too.
                if (got != size) throw new Rejected("大小不对");
                if (!want.equals(WebStore.hex(md.digest()))) throw new Rejected("校验值不对");
                // Renamed only after size and hash pass, so dst never holds unchecked bytes.
                if (!tmp.renameTo(dst)) throw new IOException("存不下");
                // checkApk reads the renamed file. A non-null reason is raised as Rejected, and
                // the catch below deletes the file.
                String sigWhy = checkApk(dst);
                if (sigWhy != null) throw new Rejected(sigWhy);
                Log.i("LotusUpdate", "verified " + got + " " + want);
            } catch (Rejected e) {
                why = e.getMessage(); rejected = true;
            } catch (SocketTimeoutException e) {
                why = "网络太慢，超时了";
            } catch (UnknownHostException | ConnectException e) {
                why = "网络没连上";
            } catch (Exception e) {
                why = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            if (why != null) {
                // On any failure both files are deleted, so nothing partial or rejected is left
                // for the installer.
                dst.delete(); tmp.delete();
                Log.w("LotusUpdate", (rejected ? "rejected " : "failed ") + why);
                // A message that begins with "HTTP " is replaced by a general "server can't
                // provide the package" text.
                if (why.startsWith("HTTP ")) why = "服务器暂时拿不到安装包";
            }
            final String fwhy = why;
            final boolean frej = rejected;
            runOnUiThread(() -> {
                // Cleared before the isFinishing check, so a later launch of the flow is not
                // blocked even when this activity is closing.
                upgrading = false;
                // dismiss can throw if the window is already gone. That is ignored so the flag and
                // messages still run.
                try { dlg.dismiss(); } catch (Exception ignored) {}
                if (isFinishing()) return;
                if (fwhy == null) { install(url); return; }
                // Checked before frej: a cancel arrives as InterruptedIOException with a non-null
                // reason, and it should show only the short cancelled message.
                if (stop[0]) { Toast.makeText(this, "已取消更新", Toast.LENGTH_SHORT).show(); return; }
                if (frej) { rejected(fwhy); return; }
                // 网络/存储问题：给浏览器下载的退路
                new AlertDialog.Builder(this)
                    .setMessage("新版本没下载下来（" + fwhy + "）")
                    .setPositiveButton("用浏览器下载", (d, w) -> openOutside(url))
                    .setNegativeButton("取消", null).show();
            });
        }).start();
    }

    // 校验没通过：不装，也不给浏览器下载的退路
    static final class Rejected extends Exception {
        Rejected(String m) { super(m); }
    }

    /**
     * Offers only an acknowledge button, with no browser download, because verification failed.
     */
    void rejected(String why) {
        new AlertDialog.Builder(this)
            .setTitle("没有安装")
            .setMessage("新版本的安装包校验没通过（" + why + "），为了安全没有安装。\n"
                + "请过一会儿再试；一直这样请告诉我们。")
            .setPositiveButton("知道了", null)
            .show();
    }

    // 安装包必须同包名、版本更高，且只有一个签名证书、其 SHA-256 等于 CERT_SHA256。
    // 返回 null = 放行；否则错误原因，调用方据此明示给用户，不硬装。
    String checkApk(File f) {
        PackageManager pm = getPackageManager();
        // GET_SIGNATURES is always requested. On API 28 and later signing certificates are
        // requested too, and the older signatures array is the fallback below.
        int flags = PackageManager.GET_SIGNATURES
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
        PackageInfo p = pm.getPackageArchiveInfo(f.getAbsolutePath(), flags);
        if (p == null) return "不是有效的安装包";
        if (!getPackageName().equals(p.packageName)) return "包名不对";
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
        // Example: with version 12 installed, an archive that reports 12 is refused; it must be 13
        // or higher.
        if (code <= versionCode()) return "版本不比现在的新";
        Signature[] sigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && p.signingInfo != null ? p.signingInfo.getApkContentsSigners() : null;
        // Falls back to the legacy array when signingInfo is missing or lists no signers.
        if (sigs == null || sigs.length == 0) sigs = p.signatures;
        // Exactly one signer is required. An archive with several signers is refused even if one
        // of them would match.
        if (sigs == null || sigs.length != 1) return "签名不对";
        try {
            // The certificate's encoded bytes are hashed with SHA-256 and turned to hex by
            // WebStore, then must equal CERT_SHA256 exactly.
            if (!CERT_SHA256.equals(WebStore.hex(WebStore.sha256(
                    new ByteArrayInputStream(sigs[0].toByteArray()))))) return "签名不对";
        } catch (Exception e) {
            return "签名读不出来";
        }
        return null;
    }

    void install(String url) {
        // 通过 ApkProvider 把安装包交给系统安装器
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(ApkProvider.URI, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(i); Log.i("LotusUpdate", "installer opened"); }
        catch (Exception e) {
            // If no activity handles the install intent, the update is offered through the
            // download URL instead.
            Toast.makeText(this, "手机上找不到安装器，改用浏览器下载", Toast.LENGTH_LONG).show();
            openOutside(url);
        }
    }

    @Override public void onBackPressed() {
        // Back steps through WebView history first, and only leaves the activity when there is
        // none.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    String versionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "1"; }
    }

    static boolean ours(Uri u) {
        if (u == null) return false;
        String s = u.getScheme(), h = u.getHost();
        // Both http and https count as the site. The host check is case-sensitive, as written.
        return ("https".equals(s) || "http".equals(s))
            && h != null && (h.equals(SITE) || h.endsWith("." + SITE));
    }

    void openOutside(String url) {
        try {
            // intent: 链接由系统解析；打不开时走它的 browser_fallback_url
            if (url.startsWith("intent:")) {
                // Parsed as an intent URI. The component and selector are cleared and BROWSABLE is
                // added, so only activities that accept browser links can receive it.
                Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                try { startActivity(i); }
                catch (android.content.ActivityNotFoundException nf) {
                    // With no matching app, the browser_fallback_url extra is opened if present.
                    // Otherwise the exception goes to the catch below.
                    String fb = i.getStringExtra("browser_fallback_url");
                    if (fb == null) throw nf;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fb)).addCategory(Intent.CATEGORY_BROWSABLE));
                }
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
        } catch (Exception e) {
            // Any failure, including a malformed URI, ends with this toast.
            Toast.makeText(this, "手机上没有能打开这个链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    // ---- 长按图片保存到相册 ----
    static final int REQ_SAVE = 7;
    /**
     * Holds one URL only, so a second save asked before the permission answer replaces the first.
     */
    String pendingSave;

    void askSave(String url) {
        // Only http and https image URLs are offered for saving. Any other scheme is ignored
        // without a message.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
        new AlertDialog.Builder(this)
            .setMessage("把这张图片保存到相册？")
            .setPositiveButton("保存", (d, w) -> save(url))
            .setNegativeButton("取消", null)
            .show();
    }

    void save(String url) {
        // 老安卓要先授存储权限；新安卓写公共相册不用权限（靠 MediaStore）。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            pendingSave = url; // 记下，授权后回调里接着存
            requestPermissions(new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_SAVE);
            return;
        }
        Toast.makeText(this, "正在保存…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String why;
            try {
                String name = Uri.parse(url).getLastPathSegment();
                if (name == null || name.isEmpty()) name = "lotus.png";
                // A millisecond prefix keeps names from colliding. Example: ".../a.jpg" becomes
                // "123_a.jpg"; a URL with no path segment becomes "123_lotus.png".
                name = System.currentTimeMillis() + "_" + name;
                // 优先用本地缓存的图片字节；没缓存才走网络
                byte[] img = store.bytes(Uri.parse(url));
                String via = "local";
                // For store bytes the type comes from the file name. The network branch replaces
                // it with the response's Content-Type.
                String mime = WebStore.mime(name);
                if (img == null) {
                    via = "net";
                    HttpURLConnection c =
                        (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(10000); c.setReadTimeout(10000);
                    int code = c.getResponseCode();
                    // Only status 200 is accepted. The connection is closed before the status is
                    // turned into the error message.
                    if (code != 200) { c.disconnect(); throw new Exception("服务器回 " + code); }
                    String ct = c.getContentType();
                    // Example: "image/jpeg; charset=x" becomes "image/jpeg". A missing or
                    // non-image type becomes "image/png".
                    mime = (ct == null || !ct.startsWith("image/") ? "image/png" : ct)
                        .split(";")[0].trim();
                    // The second argument is 20 * 1048576 = 20,971,520.
                    img = WebStore.readAll(c.getInputStream(), 20 * 1048576);
                }
                if (img.length == 0) throw new Exception("下载到的是空的");
                // 磁盘满 / 相册不给写：抛出原因，走「没存上」提示
                writeToGallery(name, mime, img);
                Log.i("LotusSave", "ok " + via + " " + name + " " + img.length);
                why = null;
            } catch (SocketTimeoutException e) {
                Log.w("LotusSave", "fail timeout"); why = "网络太慢，超时了";
            } catch (UnknownHostException | ConnectException e) {
                Log.w("LotusSave", "fail offline " + e); why = "网络没连上";
            } catch (Exception e) {
                why = e.getMessage() == null ? e.toString() : e.getMessage();
                Log.w("LotusSave", "fail " + why);
            }
            final String fwhy = why;
            // The result toast always runs on the UI thread, and shows either success or the
            // reason collected above.
            runOnUiThread(() -> Toast.makeText(this,
                fwhy == null ? "已保存到相册（图片 / Lotus），可以用微信扫一扫"
                             : "没存上（" + fwhy + "）—— 检查一下网络再试",
                Toast.LENGTH_LONG).show());
        }).start();
    }

    // 写进系统相册公共目录：Android 10+ 走 MediaStore（无需权限），
    // 旧版写 Pictures/Lotus + 通知媒体库，相册立刻可见。
    void writeToGallery(String name, String mime, byte[] data) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name);
            v.put(android.provider.MediaStore.Images.Media.MIME_TYPE, mime);
            v.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/Lotus");
            // IS_PENDING = 1 keeps the entry hidden from other apps until the bytes are written
            // and the flag is reset below.
            v.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
            ContentResolver cr = getContentResolver();
            Uri uri = cr.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new Exception("相册不让写");
            OutputStream out = cr.openOutputStream(uri);
            // With no stream the new row is deleted, so the gallery is not left with an empty
            // placeholder.
            if (out == null) { cr.delete(uri, null, null); throw new Exception("相册不让写"); }
            try {
                out.write(data);
            } catch (Exception e) {
                // 磁盘满等：删掉没写完的 pending 占位，别在相册留个脏条目
                out.close(); cr.delete(uri, null, null); throw e;
            }
            out.close();
            // Cleared first so the update changes only IS_PENDING and publishes the finished
            // image.
            v.clear(); v.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
            cr.update(uri, v, null, null);
        } else {
            // Before API 29 the file goes straight into Pictures/Lotus. That needs the storage
            // permission checked in save on API 23–28.
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Lotus");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("建不了相册目录");
            File f = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(data);
            }
            // Asks the media scanner to index the new file so the gallery shows it without waiting
            // for a later scan.
            MediaScannerConnection.scanFile(this,
                new String[]{f.getAbsolutePath()}, new String[]{mime}, null);
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Responds only to REQ_SAVE with a stored URL. Clearing pendingSave first lets save() set
        // it again if it asks once more.
        if (code == REQ_SAVE && pendingSave != null) {
            String u = pendingSave; pendingSave = null;
            // An empty result array, as when the request is interrupted, is treated as a denial.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) save(u);
            else Toast.makeText(this, "没有存储权限，存不了图片", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used as the WebView's client: it decides which links stay in the app, routes requests
     * through the store and swaps in the offline page on main-frame errors.
     */
    class Client extends WebViewClient {
        // 自家域名留在 WebView 里打开；其余一律交给外部应用
        boolean handle(String u) {
            // Returning false lets the WebView load the site's own pages. Any other link opens
            // elsewhere, and true stops the WebView from loading it.
            if (ours(Uri.parse(u))) return false;
            openOutside(u);
            return true;
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            return handle(r.getUrl().toString());
        }
        @SuppressWarnings("deprecation")
        @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
            return handle(u);
        }

        // 请求先交给本地 store 处理
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            // The store's response is handed back as is. Per WebView rules, a null response means
            // the WebView loads the URL itself.
            return store.serve(r.getUrl(), r.getMethod());
        }

        // 首次打开主页后：注销旧的 Service Worker，清掉 Cache API 里的旧缓存（只做一次）
        @Override public void onPageFinished(WebView v, String url) {
            // Runs once per activity instance, on the first finished page under HOME. It
            // unregisters every service worker and deletes every Cache API entry, with errors
            // swallowed in the script.
            if (!swCleared && url != null && url.startsWith(HOME)) {
                swCleared = true;
                v.evaluateJavascript("(function(){try{"
                    + "if(navigator.serviceWorker)navigator.serviceWorker.getRegistrations()"
                    + ".then(function(rs){rs.forEach(function(r){r.unregister()})});"
                    + "if(window.caches)caches.keys()"
                    + ".then(function(ks){ks.forEach(function(k){caches.delete(k)})})"
                    + "}catch(e){}})()", null);
            }
        }

        // 主页面加载失败：显示离线页
        @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Only main-frame failures swap in the offline page. A failed image or script leaves
            // the current page alone.
            if (r.isForMainFrame()) v.loadDataWithBaseURL(HOME, OFFLINE, "text/html", "utf-8", null);
        }
        @SuppressWarnings("deprecation")
        @Override public void onReceivedError(WebView v, int code, String desc, String url) {
            // Acts only below API 23, where the request-based overload is not called. That keeps a
            // single failure from loading the offline page twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                v.loadDataWithBaseURL(HOME, OFFLINE, "text/html", "utf-8", null);
        }
    }
}
