package au.dralatro.nicolas.prowineflow.cellartrace.licence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the account to the licence server (licence_endpoint_url) and stores a code it issues.
 * The server answers JSON {"ok": boolean, "message": text, "code": licence code or empty}.
 */
public final class LicenceClient {

    public interface Callback {
        /**
         * Called once, on the main thread. ok: the server accepted the request; errorMessage: its
         * text when it did not (null when there was no answer); result: the check of a code it
         * issued, null when none came back.
         */
        void onResult(boolean ok, @Nullable String errorMessage, @Nullable LicenceChecker.Result result);
    }

    private static final int TIMEOUT_MS = 15000;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private LicenceClient() {
    }

    public static void submit(@NonNull Context context, @NonNull AccountProfile profile,
            @NonNull Callback callback) {
        Context app = context.getApplicationContext();
        // Everything the worker needs is read here, on the caller's thread.
        AccountProfile snapshot = profile.copy();
        String endpoint = app.getString(R.string.licence_endpoint_url);
        String deviceId = AccountStore.deviceId(app);
        String appName = AccountStore.applicationName(app);
        String appVersion = AccountStore.applicationVersion(app);
        IO.execute(() -> {
            boolean ok = false;
            String message = null;
            String code = null;
            try {
                JSONObject request = new JSONObject()
                        .put("firstName", snapshot.firstName)
                        .put("lastName", snapshot.lastName)
                        .put("email", snapshot.email)
                        .put("phoneDialCode", snapshot.phoneDialCode)
                        .put("phone", snapshot.phone)
                        .put("jobFunction", snapshot.jobFunction)
                        .put("street", snapshot.street)
                        .put("region", snapshot.region)
                        .put("postCode", snapshot.postCode)
                        .put("country", snapshot.country)
                        .put("licence", snapshot.licence)
                        .put("deviceId", deviceId)
                        .put("appName", appName)
                        .put("appVersion", appVersion);
                JSONObject answer = new JSONObject(post(endpoint, request.toString()));
                ok = answer.optBoolean("ok", false);
                message = answer.optString("message", "");
                code = answer.optString("code", "");
            } catch (Exception e) {
                // Offline, timeout or an unreadable answer: nothing was set, so it reads as no response.
            }
            boolean okFinal = ok;
            String messageFinal = ok ? null : message;
            String codeFinal = code;
            MAIN.post(() -> {
                // Only trySaveLicence stores a code, so an unverified one never becomes the licence.
                LicenceChecker.Result result = codeFinal == null || codeFinal.trim().isEmpty()
                        ? null : AccountStore.trySaveLicence(app, codeFinal);
                callback.onResult(okFinal, messageFinal, result);
            });
        });
    }

    /** Re-submits quietly when the licence is pending, missing, or bound to an older email. */
    public static void refreshIfNeeded(@NonNull Context context) {
        AccountProfile profile = AccountStore.load(context);
        boolean needed = AccountStore.isLicencePending(context)
                || profile.licence.isEmpty()
                || !profile.email.equalsIgnoreCase(AccountStore.getLastSyncedEmail(context));
        if (needed) {
            submit(context, profile, (ok, errorMessage, result) -> { });
        }
    }

    private static String post(String endpoint, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A refusal comes with an error status and still carries its message in the body.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new IllegalStateException("empty answer");
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
