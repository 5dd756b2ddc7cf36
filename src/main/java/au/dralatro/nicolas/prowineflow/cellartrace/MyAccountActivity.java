/*
 * Shows and edits the stored account profile, and sends licence requests for a user who has
 * already registered. onCreate fills the shared account form from AccountStore.
 * refreshLicenceStatus turns LicenceAccess.evaluate into a status line and decides whether the
 * request button shows; it reruns in onResume and at the end of each server callback.
 * requestLicence and save both validate the form, persist it and may call LicenceClient.submit.
 * The saving and requestingLicence flags, together with disabling both buttons, stop a second
 * submission from starting while one is pending.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountFormBinder;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountProfile;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceAccess;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceChecker;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceClient;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.button.MaterialButton;

/**
 * Menu « Mon compte » : réédition du profil, demande de licence
 * et lien vers les CGV.
 */
public class MyAccountActivity extends AppCompatActivity {

    private TextView licenceStatus;
    private MaterialButton btnRequestLicence;
    private MaterialButton btnSave;
    /**
     * True while save() waits for the resync after an e-mail change; it blocks both actions until
     * the callback clears it.
     */
    private boolean saving;
    /**
     * True while requestLicence() waits for the server; both click handlers and
     * refreshLicenceStatus check it alongside saving.
     */
    private boolean requestingLicence;

    public static Intent intent(Context context) {
        return new Intent(context, MyAccountActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_account);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.myAccountRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.my_account_menu), null, false, null);

        // Prepares the account form shared with the registration screen, then fills it with the
        // profile last saved in AccountStore.
        AccountFormBinder.setup(this);
        AccountFormBinder.bind(this, AccountStore.load(this));

        licenceStatus = findViewById(R.id.licenceStatus);
        btnRequestLicence = findViewById(R.id.btnRequestLicence);
        btnRequestLicence.setOnClickListener(v -> requestLicence());
        // Runs only after both views are looked up, because refreshLicenceStatus writes to them.
        refreshLicenceStatus();

        findViewById(R.id.linkCgv).setOnClickListener(v -> startActivity(CgvActivity.intent(this)));

        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(v -> save());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluates on each return to the screen, so a licence change made while away shows
        // without reopening it.
        refreshLicenceStatus();
    }

    /**
     * Maps the evaluated state to text and button visibility, and only LICENSED hides the request
     * button. TRIAL shows the days left. LICENSED and EXPIRED show the expiry date, or a dash when
     * it is missing. INVALID explains the reason. Any other state reads pending or empty,
     * depending on the pending flag that unsuccessful requests set.
     */
    private void refreshLicenceStatus() {
        LicenceAccess.Status status = LicenceAccess.evaluate(this);
        String dash = "—";
        switch (status.state) {
            case LICENSED:
                licenceStatus.setText(getString(R.string.account_licence_valid_until,
                        status.check.expirationDate != null ? status.check.expirationDate : dash));
                btnRequestLicence.setVisibility(View.GONE);
                break;
            case TRIAL:
                licenceStatus.setText(getString(R.string.account_licence_trial, status.trialDaysLeft));
                btnRequestLicence.setVisibility(View.VISIBLE);
                break;
            case EXPIRED:
                licenceStatus.setText(getString(R.string.account_licence_expired,
                        status.check != null && status.check.expirationDate != null
                                ? status.check.expirationDate : dash));
                btnRequestLicence.setVisibility(View.VISIBLE);
                break;
            case INVALID:
                licenceStatus.setText(reasonText(status.check));
                btnRequestLicence.setVisibility(View.VISIBLE);
                break;
            default:
                if (AccountStore.isLicencePending(this)) {
                    licenceStatus.setText(R.string.account_licence_pending);
                } else {
                    licenceStatus.setText(R.string.account_licence_empty);
                }
                btnRequestLicence.setVisibility(View.VISIBLE);
                break;
        }
        // Applied after every branch, so a refresh from onResume or a callback cannot re-enable
        // the button while a request or resync is still pending.
        btnRequestLicence.setEnabled(!requestingLicence && !saving);
    }

    /**
     * Only e-mail and device mismatches get their own wording. A null result, signature, format or
     * payload failures and any other reason all share the generic invalid text.
     */
    private String reasonText(LicenceChecker.Result r) {
        if (r == null) return getString(R.string.account_licence_invalid);
        switch (r.reason) {
            case EMAIL_MISMATCH:
                return getString(R.string.account_licence_email_mismatch);
            case DEVICE_MISMATCH:
                return getString(R.string.account_licence_device_mismatch);
            case BAD_SIGNATURE:
            case BAD_FORMAT:
            case BAD_PAYLOAD:
            default:
                return getString(R.string.account_licence_invalid);
        }
    }

    /** Demande de nouvelle licence avec les données courantes du formulaire. */
    private void requestLicence() {
        // Either flag blocks a new request, matching the disabled buttons.
        if (requestingLicence || saving) return;
        AccountProfile profile = AccountFormBinder.read(this);
        // showValidationError returns true once it has reported a problem, so nothing is saved or
        // sent for an invalid form.
        if (AccountFormBinder.showValidationError(this, profile)) return;

        // Persisted before the network call, so the edits stay stored even if the request fails or
        // gets no answer.
        AccountStore.save(this, profile, true);
        requestingLicence = true;
        btnRequestLicence.setEnabled(false);
        btnSave.setEnabled(false);
        Toast.makeText(this, R.string.account_requesting_licence, Toast.LENGTH_SHORT).show();

        // There are three outcomes. A valid licence rebinds the form from the store. A reply
        // without a valid licence marks the licence pending and says no key came back. A failure
        // also marks it pending, and a null or blank error message falls back to the no-response
        // text instead of an empty server-error message.
        LicenceClient.submit(this, profile, (ok, errorMessage, result) -> {
            requestingLicence = false;
            // Only the save button is re-enabled here; the request button is left to
            // refreshLicenceStatus, which hides it when the account is licensed.
            btnSave.setEnabled(true);
            if (ok && result != null && result.valid) {
                AccountFormBinder.bind(this, AccountStore.load(this));
                Toast.makeText(this, R.string.account_licence_received, Toast.LENGTH_SHORT).show();
            } else if (ok) {
                AccountStore.setLicencePending(this, true);
                Toast.makeText(this, R.string.account_licence_no_key, Toast.LENGTH_LONG).show();
            } else {
                AccountStore.setLicencePending(this, true);
                String shown = errorMessage == null ? "" : errorMessage.trim();
                if (shown.isEmpty()) {
                    Toast.makeText(this, R.string.account_licence_no_response, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.account_licence_server_error, shown), Toast.LENGTH_LONG).show();
                }
            }
            refreshLicenceStatus();
        });
    }

    private void save() {
        if (saving || requestingLicence) return;
        AccountProfile profile = AccountFormBinder.read(this);
        if (AccountFormBinder.showValidationError(this, profile)) return;

        // Compared before saving. equalsIgnoreCase returns false for a null argument, so a missing
        // last-synced e-mail forces a resync.
        boolean sameEmail = profile.email.equalsIgnoreCase(AccountStore.getLastSyncedEmail(this));
        AccountStore.save(this, profile, true);

        if (sameEmail) {
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
            refreshLicenceStatus();
            return;
        }

        // E-mail modifié : re-synchronisation immédiate, comme à l'inscription.
        saving = true;
        btnSave.setEnabled(false);
        btnRequestLicence.setEnabled(false);
        Toast.makeText(this, R.string.account_resyncing, Toast.LENGTH_SHORT).show();
        // Unlike requestLicence, any outcome other than a valid licence, including a reply without
        // one, is treated as a failure and marks the licence pending.
        LicenceClient.submit(this, profile, (ok, errorMessage, result) -> {
            saving = false;
            btnSave.setEnabled(true);
            if (ok && result != null && result.valid) {
                AccountFormBinder.bind(this, AccountStore.load(this));
                Toast.makeText(this, R.string.account_resync_ok, Toast.LENGTH_SHORT).show();
            } else {
                AccountStore.setLicencePending(this, true);
                String shown = errorMessage == null ? "" : errorMessage.trim();
                if (shown.isEmpty()) {
                    Toast.makeText(this, R.string.account_licence_no_response, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.account_licence_server_error, shown), Toast.LENGTH_LONG).show();
                }
            }
            refreshLicenceStatus();
        });
    }
}
