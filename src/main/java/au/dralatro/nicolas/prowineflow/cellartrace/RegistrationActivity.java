/*
 * Runs the first-launch flow: collects the account profile and acceptance of the terms, sends them
 * to the licence server, then hands over to MainActivity. An install that is already registered
 * skips straight to the dashboard before any layout is set. The back button is hidden and back
 * presses only show a reminder, so the way forward is submit. Its callback records the outcome in
 * AccountStore and opens the dashboard whatever the result.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountFormBinder;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountProfile;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceClient;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * Premier lancement : saisie de l'identité du client et acceptation des CGV.
 * Soumission au serveur de licences, puis accès au tableau de bord.
 */
public class RegistrationActivity extends AppCompatActivity {

    private MaterialCheckBox checkCgv;
    private MaterialButton btnSubmit;
    private boolean submitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a registered user never sees the form.
        if (AccountStore.isRegistered(this)) {
            goToDashboard();
            return;
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_registration);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.registrationRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        View toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.bind(this, toolbar, getString(R.string.registration_title),
                null, false, null);
        // Hidden because leaving without registering is not allowed; the callback below also
        // intercepts the system back gesture.
        View back = toolbar.findViewById(R.id.btnBack);
        back.setVisibility(View.GONE);

        // Empêche de contourner l'inscription obligatoire.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Toast.makeText(RegistrationActivity.this,
                        R.string.registration_required, Toast.LENGTH_SHORT).show();
            }
        });

        checkCgv = findViewById(R.id.checkCgv);
        btnSubmit = findViewById(R.id.btnSubmit);

        AccountFormBinder.setup(this);
        setupCgvLabel();

        btnSubmit.setOnClickListener(v -> submit());
    }

    /** Rend le mot-lien du libellé de la case cliquable (ouvre les CGV). */
    private void setupCgvLabel() {
        TextView label = findViewById(R.id.cgvLabel);
        String full = getString(R.string.registration_cgv_checkbox);
        String linkWord = getString(R.string.registration_cgv_link_word);
        SpannableString span = new SpannableString(full);
        int start = full.indexOf(linkWord);
        if (start >= 0) {
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    startActivity(CgvActivity.intent(RegistrationActivity.this));
                }
            }, start, start + linkWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        label.setText(span);
        // Without LinkMovementMethod, the ClickableSpan would receive no taps.
        label.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Valide le formulaire, soumet au serveur de licences, puis ouvre le tableau de bord. */
    private void submit() {
        // Never cleared, because every callback outcome calls goToDashboard, which finishes this
        // screen.
        if (submitting) return;
        AccountProfile profile = AccountFormBinder.read(this);
        if (AccountFormBinder.showValidationError(this, profile)) return;
        // Checked after field validation, so field errors are reported first.
        if (!checkCgv.isChecked()) {
            Toast.makeText(this, R.string.registration_cgv_required, Toast.LENGTH_SHORT).show();
            return;
        }
        submitting = true;
        btnSubmit.setEnabled(false);
        // Initialise les clés du compte avant l'appel réseau.
        AccountStore.ensureInstallEpoch(this);
        // Called for its effect on the store; the returned id is not used here.
        AccountStore.deviceId(this);
        // Saved before the network call, so a failed submission still leaves the profile on the
        // device.
        AccountStore.save(this, profile, true);

        LicenceClient.submit(this, profile, (ok, errorMessage, result) -> {
            // Only a valid licence clears the pending flag and records the e-mail as synced. The
            // account screen later compares against that e-mail to decide whether to resync.
            if (ok && result != null && result.valid) {
                AccountStore.setLicencePending(this, false);
                AccountStore.setLastSyncedEmail(this, profile.email);
            } else {
                // Pas de licence valide ou échec réseau : la licence reste en attente.
                AccountStore.setLicencePending(this, true);
            }
            // Reached on success and on failure alike, so a network problem does not keep the user
            // on this screen.
            goToDashboard();
        });
    }

    private void goToDashboard() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so pressing back from the dashboard cannot
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
