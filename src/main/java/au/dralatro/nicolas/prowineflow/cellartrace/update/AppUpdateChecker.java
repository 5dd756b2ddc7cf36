/*
 * AppUpdateChecker.checkOnLaunch reads the endpoint, the installed version and the hidden version
 * on the calling thread. It then fetches and parses the answer on one background thread. It posts
 * to the main thread only when the server's version compares greater than the installed one and
 * differs from the hidden one. A network error, timeout, error status, malformed JSON or missing
 * version ends the check with no callback. hideVersion stores a single version to suppress, and
 * storing another replaces it.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks update_check_url for the newest version. The server answers JSON
 * {"version": "1.2.0", "url": download page}. Silent when offline or up to date.
 */
public final class AppUpdateChecker {

    public interface Listener {
        /** Called on the main thread, only for a newer version the user has not hidden. */
        void onUpdateAvailable(@NonNull UpdateInfo info);
    }

    /**
     * downloadUrl is empty when the answer has no url field. The version is trimmed.
     */
    public static final class UpdateInfo {
        @NonNull
        public final String version;
        @NonNull
        public final String downloadUrl;

        UpdateInfo(@NonNull String version, @NonNull String downloadUrl) {
            this.version = version;
            this.downloadUrl = downloadUrl;
        }
    }

    private static final String PREFS = "cellartrace_update";
    private static final String KEY_HIDDEN_VERSION = "hidden_version";
    /**
     * Applied separately to connecting and to each read, not to the request as a whole.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * One shared background thread, so checks from repeated launches run one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppUpdateChecker() {
    }

    public static void checkOnLaunch(@NonNull Activity activity, @NonNull Listener listener) {
        // All values are read before the task starts, so the background thread touches no Context.
        Context app = activity.getApplicationContext();
        String endpoint = app.getString(R.string.update_check_url);
        String installed = AccountStore.applicationVersion(app);
        // Read once per check, so hiding a version while a check runs does not affect that check.
        String hidden = prefs(app).getString(KEY_HIDDEN_VERSION, "");
        IO.execute(() -> {
            UpdateInfo info;
            try {
                JSONObject answer = new JSONObject(get(endpoint));
                // getString throws when the version field is missing, which ends the check.
                // optString gives an empty url instead.
                info = new UpdateInfo(answer.getString("version").trim(), answer.optString("url", ""));
            } catch (Exception e) {
                return;
            }
            // The hidden test is an exact string match. Hiding "1.2.0" does not hide "1.2",
            // although compare ranks the two as equal.
            if (compare(info.version, installed) > 0 && !info.version.equals(hidden)) {
                MAIN.post(() -> listener.onUpdateAvailable(info));
            }
        });
    }

    /** Remembers a version the user chose not to hear about again. */
    static void hideVersion(@NonNull Context context, @NonNull String version) {
        prefs(context).edit().putString(KEY_HIDDEN_VERSION, version).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"). */
    private static int compare(String a, String b) {
        // split drops trailing empty parts, so "1.2." has two parts. An empty middle part, as in
        // "1..2", counts as 0.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as 0, so "1.2" and "1.2.0" compare equal.
            long x = i < pa.length ? number(pa[i]) : 0;
            long y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                // For "1.10" against "1.9", the second parts give 10 and 9, so the result is 1.
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /** The leading digits of one part ("3-beta" counts as 3); none count as 0. */
    private static long number(String part) {
        int end = 0;
        // At most 18 digits are read, so Long.parseLong cannot overflow. Any digits past the
        // eighteenth are ignored.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    private static String get(String endpoint) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // For an error HTTP status, getInputStream throws, so the check ends without a
            // callback.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                // The body is always decoded as UTF-8, whatever the response headers say.
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs even when connecting or reading fails.
            conn.disconnect();
        }
    }
}
