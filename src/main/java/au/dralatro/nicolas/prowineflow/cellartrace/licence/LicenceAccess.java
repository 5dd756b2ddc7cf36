package au.dralatro.nicolas.prowineflow.cellartrace.licence;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Decides from local data alone (no network) whether the app may be used: a stored licence code
 * is judged by LicenceChecker; without one, the trial runs from the install time.
 */
public final class LicenceAccess {

    public static final int TRIAL_DAYS = 14;

    public enum State { LICENSED, TRIAL, EXPIRED, INVALID, MISSING }

    public static final class Status {
        @NonNull
        public final State state;
        /** True only for LICENSED and TRIAL. */
        public final boolean allowed;
        /** The stored code's check; null when no code is stored. */
        @Nullable
        public final LicenceChecker.Result check;
        /** Whole days left, rounded up; 0 outside the trial. */
        public final int trialDaysLeft;

        private Status(@NonNull State state, @Nullable LicenceChecker.Result check, int trialDaysLeft) {
            this.state = state;
            this.allowed = state == State.LICENSED || state == State.TRIAL;
            this.check = check;
            this.trialDaysLeft = trialDaysLeft;
        }
    }

    private LicenceAccess() {
    }

    @NonNull
    public static Status evaluate(@NonNull Context context) {
        AccountProfile profile = AccountStore.load(context);
        if (!profile.licence.isEmpty()) {
            LicenceChecker.Result check = LicenceChecker.verify(profile.licence,
                    AccountStore.deviceId(context), profile.email);
            if (!check.valid) {
                return new Status(State.INVALID, check, 0);
            }
            // ISO dates compare as text; the licence holds through its last day.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (check.expirationDate != null && check.expirationDate.compareTo(today) < 0) {
                return new Status(State.EXPIRED, check, 0);
            }
            return new Status(State.LICENSED, check, 0);
        }
        long left = AccountStore.trialEndsAtMs(context, TRIAL_DAYS) - System.currentTimeMillis();
        if (left > 0) {
            long dayMs = TimeUnit.DAYS.toMillis(1);
            return new Status(State.TRIAL, null, (int) ((left + dayMs - 1) / dayMs));
        }
        return new Status(State.MISSING, null, 0);
    }
}
