/*
 * Keeps the account profile, licence, flags, device id and install time in one private
 * SharedPreferences file. load and save map each AccountProfile field to its own key, and save
 * also creates the install time and device id on first use. trySaveLicence ties these together: it
 * reads the stored email and device id, asks LicenceChecker to verify the code, and only on
 * success stores the licence, clears the pending flag and records the synced email. The install
 * time is the base for the trial end given by trialEndsAtMs.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.licence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Persists the customer account and registration state. */
public final class AccountStore {
    /**
     * Changing the file name or any key below would make existing installs read back defaults.
     */
    private static final String PREFS = "cellartrace_account";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE_DIAL = "phone_dial";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_FUNCTION = "job_function";
    private static final String KEY_STREET = "street";
    private static final String KEY_REGION = "region";
    private static final String KEY_POSTCODE = "postcode";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LICENCE = "licence";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_REGISTERED = "registered";
    private static final String KEY_LAST_SYNCED_EMAIL = "last_synced_email";
    private static final String KEY_LICENCE_PENDING = "licence_pending";
    private static final String KEY_INSTALL_EPOCH_MS = "install_epoch_ms";

    private AccountStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stays false until save is called with markRegistered true; nothing in this class resets it.
     */
    public static boolean isRegistered(Context context) {
        return prefs(context).getBoolean(KEY_REGISTERED, false);
    }

    public static boolean isLicencePending(Context context) {
        return prefs(context).getBoolean(KEY_LICENCE_PENDING, false);
    }

    /**
     * apply writes to disk in the background, but later reads in the same process see the new
     * value at once.
     */
    public static void setLicencePending(Context context, boolean pending) {
        prefs(context).edit().putBoolean(KEY_LICENCE_PENDING, pending).apply();
    }

    /** The email address the stored licence was last synced to. */
    public static String getLastSyncedEmail(Context context) {
        return prefs(context).getString(KEY_LAST_SYNCED_EMAIL, "");
    }

    public static void setLastSyncedEmail(Context context, String email) {
        prefs(context).edit().putString(KEY_LAST_SYNCED_EMAIL, email == null ? "" : email.trim()).apply();
    }

    /**
     * Missing keys read as "", so a fresh install yields an all-empty profile.
     */
    public static AccountProfile load(Context context) {
        SharedPreferences p = prefs(context);
        AccountProfile profile = new AccountProfile();
        profile.firstName = p.getString(KEY_FIRST_NAME, "");
        profile.lastName = p.getString(KEY_LAST_NAME, "");
        profile.email = p.getString(KEY_EMAIL, "");
        profile.phoneDialCode = p.getString(KEY_PHONE_DIAL, "");
        profile.phone = p.getString(KEY_PHONE, "");
        profile.jobFunction = p.getString(KEY_FUNCTION, "");
        profile.street = p.getString(KEY_STREET, "");
        profile.region = p.getString(KEY_REGION, "");
        profile.postCode = p.getString(KEY_POSTCODE, "");
        profile.country = p.getString(KEY_COUNTRY, "");
        profile.licence = p.getString(KEY_LICENCE, "");
        return profile;
    }

    /** Saves the account details, recording the install time and device id if missing. */
    public static void save(Context context, AccountProfile profile, boolean markRegistered) {
        // Both run before the profile is written, so install time and device id exist from the
        // first save; each does nothing once its value is stored.
        ensureInstallEpoch(context);
        deviceId(context);
        // Every string passes through safe, so stored values are trimmed and never null, matching
        // what load returns.
        SharedPreferences.Editor editor = prefs(context).edit()
                .putString(KEY_FIRST_NAME, safe(profile.firstName))
                .putString(KEY_LAST_NAME, safe(profile.lastName))
                .putString(KEY_EMAIL, safe(profile.email))
                .putString(KEY_PHONE_DIAL, safe(profile.phoneDialCode))
                .putString(KEY_PHONE, safe(profile.phone))
                .putString(KEY_FUNCTION, safe(profile.jobFunction))
                .putString(KEY_STREET, safe(profile.street))
                .putString(KEY_REGION, safe(profile.region))
                .putString(KEY_POSTCODE, safe(profile.postCode))
                .putString(KEY_COUNTRY, safe(profile.country))
                .putString(KEY_LICENCE, safe(profile.licence));
        // Registration is only ever switched on here; passing false leaves an existing flag as it
        // is.
        if (markRegistered) {
            editor.putBoolean(KEY_REGISTERED, true);
        }
        editor.apply();
    }

    public static void saveLicence(Context context, String licence) {
        prefs(context).edit().putString(KEY_LICENCE, safe(licence)).apply();
    }

    /**
     * Verifies a verification code against the stored account email and, when
     * it is valid, saves it as the active licence and clears the pending flag.
     */
    public static LicenceChecker.Result trySaveLicence(Context context, String code) {
        // Verification uses the saved email rather than the form contents, so a new email must be
        // saved before the code is tried.
        String email = load(context).email;
        LicenceChecker.Result result = LicenceChecker.verify(code, deviceId(context), email);
        if (result.valid) {
            // verify received the code as given, but it is stored trimmed.
            saveLicence(context, code.trim());
            setLicencePending(context, false);
            if (!email.isEmpty()) {
                // Adopt this email as the one the stored licence is synced to.
                setLastSyncedEmail(context, email);
            }
        }
        return result;
    }

    /** A stable per-install device identifier used to bind a licence. */
    public static String deviceId(Context context) {
        // Created once and then reused. The first call takes ANDROID_ID when it is usable and a
        // random UUID otherwise, then stores it, so later calls return the same string even if
        // ANDROID_ID changes.
        SharedPreferences p = prefs(context);
        String id = p.getString(KEY_DEVICE_ID, null);
        if (id == null || id.trim().isEmpty()) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // This ANDROID_ID value is shared by many devices, so it is not usable as an identifier.
            if (androidId == null || androidId.trim().isEmpty() || "9774d56d682e549c".equals(androidId)) {
                id = UUID.randomUUID().toString();
            } else {
                id = androidId.trim();
            }
            p.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id.trim();
    }

    public static void ensureInstallEpoch(Context context) {
        SharedPreferences p = prefs(context);
        // contains is checked instead of reading with a default, so the first recorded time is
        // never overwritten.
        if (!p.contains(KEY_INSTALL_EPOCH_MS)) {
            p.edit().putLong(KEY_INSTALL_EPOCH_MS, System.currentTimeMillis()).apply();
        }
    }

    public static long installEpochMs(Context context) {
        ensureInstallEpoch(context);
        // ensureInstallEpoch has just run, so the default passed here is only a fallback.
        return prefs(context).getLong(KEY_INSTALL_EPOCH_MS, System.currentTimeMillis());
    }

    public static long trialEndsAtMs(Context context, int trialDays) {
        // A negative trial length is clamped to 0, which ends the trial at install time. For
        // example, trialDays 14 adds 14 × 86,400,000 = 1,209,600,000 ms to the install epoch.
        return installEpochMs(context) + TimeUnit.DAYS.toMillis(Math.max(0, trialDays));
    }

    public static String applicationName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * Returns "" when the package lookup fails or versionName is unset, so callers never get null.
     */
    public static String applicationVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
