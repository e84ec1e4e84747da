/*
 * Keeps a manifest-listed set of web files, each with a SHA-256 hash and a size, and serves them
 * to a WebView by mapping same-origin https URLs to local paths. load picks the content source at
 * startup. update later fetches a newer manifest, builds a staged copy, verifies every file and
 * renames it to files/web/v-<version>, recording the version and APK stamp in preferences so the
 * next load can use it. The sha map doubles as the allow-list: serve and bytes answer only for
 * paths it contains.
 */
package com.calsaren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// manifest-driven web content loader.
// Order: verified downloaded dir -> else bundled assets -> else degraded ("").
final class WebStore {
    static final String TAG = "CafeWeb";
    static final String HOST = "www.eatery.example";
    static final String MANIFEST = ".content.json";
    static final long MAX_TOTAL = 30L * 1024 * 1024;

    /**
     * Combined with the checks in safe, this keeps manifest paths under app/ or assets/ with no
     * parent steps, so new File(dir, path) stays inside dir.
     */
    static final Pattern SAFE = Pattern.compile("(app|assets)/[A-Za-z0-9._\\-/]+");
    static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");
    static final Pattern VER = Pattern.compile("[0-9a-f]{8,64}");

    final String version;
    final File dir; // null => bundled assets
    final Context ctx;
    final Map<String, String> sha;
    final Map<String, Long> size;

    WebStore(Context c, String v, File d, Map<String, String> s, Map<String, Long> z) {
        ctx = c.getApplicationContext(); version = v; dir = d; sha = s; size = z;
    }

    /**
     * apk is a stamp stored alongside the downloaded version; if it differs on a later start, the
     * download is discarded and bundled assets are used.
     */
    static WebStore load(Context c, long apk) {
        SharedPreferences p = c.getSharedPreferences("benji", Context.MODE_PRIVATE);
        File root = new File(c.getFilesDir(), "web");
        String v = p.getString("web_ver", null);
        if (v != null && VER.matcher(v).matches() && p.getLong("web_apk", -1) == apk) {
            File d = new File(root, "v-" + v);
            try {
                WebStore w = parse(c, readAll(new FileInputStream(new File(d, MANIFEST)), 1 << 20), d);
                if (w.version.equals(v)) {
                    File[] all = root.listFiles();
                    // Keeps only the chosen v-<version> directory, removing older versions and any
                    // leftover stage directory.
                    if (all != null) for (File f : all) if (!f.equals(d)) deleteTree(f);
                    Log.i(TAG, "use downloaded " + v);
                    return w;
                }
            } catch (Exception e) { Log.w(TAG, "downloaded copy unusable " + e); }
        }
        // Any failure above lands here: all downloaded content and both preference keys are
        // cleared, so a broken copy is not tried again.
        if (root.exists()) deleteTree(root);
        p.edit().remove("web_ver").remove("web_apk").apply();
        try {
            WebStore w = parse(c, readAll(c.getAssets().open("web/app/content.json"), 1 << 20), null);
            Log.i(TAG, "use bundled " + w.version);
            return w;
        } catch (Exception e) {
            Log.w(TAG, "no bundled content " + e);
            // Degraded store: empty maps make serve and bytes return null for everything except
            // the sw.js 404, and its empty version makes any valid remote manifest count as new.
            return new WebStore(c, "", null, new HashMap<>(), new HashMap<>());
        }
    }

    static WebStore parse(Context c, byte[] b, File dir) throws Exception {
        JSONObject o = new JSONObject(new String(b, "UTF-8"));
        String v = o.getString("version");
        if (!VER.matcher(v).matches()) throw new IOException("bad version");
        JSONArray fa = o.getJSONArray("files");
        // Accepts 1 to 300 entries. If a path repeats, the later entry replaces the earlier hash
        // and size, but both sizes still count toward the total.
        if (fa.length() == 0 || fa.length() > 300) throw new IOException("bad file count");
        Map<String, String> s = new HashMap<>();
        Map<String, Long> z = new HashMap<>();
        long total = 0;
        for (int i = 0; i < fa.length(); i++) {
            JSONObject e = fa.getJSONObject(i);
            String pa = e.getString("path"), h = e.getString("sha256");
            long sz = e.getLong("size");
            if (!safe(pa) || !HEX64.matcher(h).matches() || sz < 0) throw new IOException("bad entry " + pa);
            s.put(pa, h);
            z.put(pa, sz);
            total += sz;
        }
        // Example: two files of 20 MiB each total 40 MiB, which exceeds the 30 MiB MAX_TOTAL, so
        // the manifest is rejected; a manifest lacking app/index.html is rejected whatever its
        // size.
        if (total > MAX_TOTAL || !s.containsKey("app/index.html")) throw new IOException("bad manifest");
        return new WebStore(c, v, dir, s, z);
    }

    static boolean safe(String p) {
        // For example app/js/main.js passes, while app/../x, app//x and app/img/ fail; the pattern
        // alone would allow the dots and the doubled slashes.
        return SAFE.matcher(p).matches() && !p.contains("..") && !p.contains("//") && !p.endsWith("/");
    }

    InputStream open(String path) throws IOException {
        return dir == null ? ctx.getAssets().open("web/" + path) : new FileInputStream(new File(dir, path));
    }

    // ---- intercept helpers ----

    // map a same-origin https URL to a local relative path; null if not ours
    static String local(Uri u) {
        if (u == null) return null;
        String host = u.getHost(), path = u.getPath();
        if (!"https".equals(u.getScheme()) || !HOST.equals(host) || path == null) return null;
        if (path.startsWith("/")) path = path.substring(1);
        // Example: a request for /app/ gives app/index.html, and / gives index.html; query strings
        // and fragments never reach the path.
        if (path.isEmpty() || path.endsWith("/")) path += "index.html";
        return path;
    }

    // Returns null for non-GET methods, foreign URLs, paths not in the manifest and unreadable
    // local files. app/sw.js always gets an empty 404; listed paths are served from local content.
    WebResourceResponse serve(Uri u, String method) {
        if (method != null && !"GET".equalsIgnoreCase(method)) return null;
        String path = local(u);
        if (path == null) return null;
        // Checked before the manifest lookup, so sw.js gets the 404 even when the manifest lists
        // it.
        if (path.equals("app/sw.js")) {
            Log.i(TAG, "sw.js blocked");
            return resp(path, 404, "Not Found", new ByteArrayInputStream(new byte[0]));
        }
        if (!sha.containsKey(path)) return null;
        try {
            return resp(path, 200, "OK", open(path));
        } catch (IOException e) {
            Log.w(TAG, "local miss " + path + " " + e);
            return null;
        }
    }

    byte[] bytes(Uri u) {
        String path = local(u);
        if (path == null || !sha.containsKey(path)) return null;
        // Caps the read at 20 MiB (20971520 bytes); a larger file or any read error yields null.
        try { return readAll(open(path), 20 << 20); } catch (IOException e) { return null; }
    }

    static WebResourceResponse resp(String path, int code, String reason, InputStream in) {
        String t = mime(path);
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-store");
        // Example: main.js maps to application/javascript and gets utf-8, while a png gets a null
        // encoding.
        boolean text = t.startsWith("text/") || t.endsWith("javascript") || t.endsWith("json");
        return new WebResourceResponse(t, text ? "utf-8" : null, code, reason, h, in);
    }

    static String mime(String p) {
        // With no dot, lastIndexOf returns -1 and the whole lowercased path is switched on, which
        // normally falls to the default. Matching ignores case, so LOGO.PNG is image/png.
        String x = p.substring(p.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (x) {
            case "html": return "text/html";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "gif": return "image/gif";
            case "woff2": return "font/woff2";
            case "woff": return "font/woff";
            case "ico": return "image/x-icon";
            case "webmanifest": return "application/manifest+json";
            default: return "application/octet-stream";
        }
    }

    // ---- update: fetches the remote manifest, stages and verifies every file, then swaps it in.
    //  Returns null if the version is unchanged or anything fails. ----
    WebStore update(String base, long apk) {
        File root = new File(ctx.getFilesDir(), "web");
        File stage = new File(root, "stage");
        try {
            // base is prefixed directly to each path, so it must end with a slash. The manifest
            // fetch allows 4 s to connect, 8 s to read and at most 1 MiB.
            byte[] mj = fetch(base + "app/content.json", 4000, 8000, 1 << 20);
            // Parsed with stage as its directory only for validation; the returned store points at
            // the final directory instead.
            WebStore n = parse(ctx, mj, stage);
            if (n.version.equals(version)) return null;
            // Clears anything already in stage so no stale file survives into the new version.
            deleteTree(stage);
            if (!stage.mkdirs()) throw new IOException("mkdir stage");
            int dl = 0;
            for (Map.Entry<String, String> en : n.sha.entrySet()) {
                String path = en.getKey(), h = en.getValue();
                long sz = n.size.get(path);
                File out = new File(stage, path);
                File parent = out.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("mkdir " + path);
                // A hash equal to the current store's means the bytes are read from the current
                // source, either the downloaded directory or the assets, instead of the network.
                if (h.equals(sha.get(path))) {
                    copy(open(path), out, sz); // unchanged: reuse the old bytes locally
                } else {
                    copy(connect(base + path, 8000, 15000).getInputStream(), out, sz);
                    dl++;
                }
                // copy only rejects oversized streams; this check also catches short ones and
                // content that differs from the hash.
                if (out.length() != sz || !h.equals(hex(sha256(new FileInputStream(out)))))
                    throw new IOException("mismatch " + path);
            }
            // Stored as .content.json so load can parse it again from v-<version>; every file is
            // verified by this point.
            write(new File(stage, MANIFEST), mj);
            File fin = new File(root, "v-" + n.version);
            deleteTree(fin);
            if (!stage.renameTo(fin)) throw new IOException("rename");
            // commit is synchronous, so a failed write aborts the update. load accepts the
            // directory only when both web_ver and web_apk match.
            if (!ctx.getSharedPreferences("benji", Context.MODE_PRIVATE)
                    .edit().putString("web_ver", n.version).putLong("web_apk", apk).commit()) {
                throw new IOException("prefs");
            }
            Log.i(TAG, "updated " + version + " -> " + n.version + " (downloaded " + dl + ", kept " + (n.sha.size() - dl) + ")");
            return new WebStore(ctx, n.version, fin, n.sha, n.size);
        } catch (Exception e) {
            Log.w(TAG, "update skipped " + e);
            deleteTree(stage);
            return null;
        }
    }

    // ---- io helpers ----

    static HttpURLConnection connect(String u, int connectMs, int readMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        int code = c.getResponseCode();
        if (code != 200) { c.disconnect(); throw new IOException("HTTP " + code + " " + u); }
        return c;
    }

    static byte[] fetch(String u, int connectMs, int readMs, int cap) throws IOException {
        return readAll(connect(u, connectMs, readMs).getInputStream(), cap);
    }

    static byte[] readAll(InputStream in, int cap) throws IOException {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Stops at the end of the stream. The cap is checked after each chunk, so with a cap
            // of 1 MiB the first chunk that takes the total past 1048576 bytes throws.
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
                if (b.size() > cap) throw new IOException("too big");
            }
            return b.toByteArray();
        } finally { in.close(); }
    }

    static void copy(InputStream in, File out, long expected) throws IOException {
        FileOutputStream fos = new FileOutputStream(out);
        try {
            byte[] b = new byte[16384];
            int n;
            long total = 0;
            while ((n = in.read(b)) > 0) {
                total += n;
                // Throws before writing a chunk that would exceed the declared size, so nothing is
                // written past that size.
                if (total > expected) throw new IOException("too big " + out.getName());
                fos.write(b, 0, n);
            }
        } finally { fos.close(); in.close(); }
    }

    static void write(File f, byte[] b) throws IOException {
        FileOutputStream o = new FileOutputStream(f);
        try { o.write(b); } finally { o.close(); }
    }

    static byte[] sha256(InputStream in) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
            return md.digest();
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        finally { in.close(); }
    }

    static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        // Two lowercase digits per byte, so a 32-byte digest gives the 64 characters that HEX64
        // expects.
        for (byte x : d) s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return s.toString();
    }

    static void deleteTree(File f) {
        File[] k = f.listFiles();
        // listFiles is null for plain files and missing paths, so recursion stops there; delete
        // failures are ignored.
        if (k != null) for (File c : k) deleteTree(c);
        f.delete();
    }
}
