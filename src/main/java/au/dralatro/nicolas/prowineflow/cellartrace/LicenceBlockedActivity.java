/*
 * Blocks use of the app until LicenceAccess.evaluate allows it. refresh() runs on every resume and
 * either jumps to MainActivity or shows a message for the licence state. Retry sends the stored
 * account to LicenceClient.submit, and its callback reports failures and then calls refresh()
 * again. The My account button opens a screen where a key may be entered, and the next resume
 * rechecks it.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceAccess;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceClient;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.button.MaterialButton;

/**
 * Shown instead of the dashboard when the trial is over and no valid licence is stored. The only
 * ways on are a licence from the server (Retry) or one entered in My account.
 */
public class LicenceBlockedActivity extends AppCompatActivity {

    private TextView message;
    private MaterialButton btnRetry;
    /**
     * Set while a submit is pending, so repeated taps send only one request; the callback clears
     * it.
     */
    private boolean retrying;

    public static Intent intent(Context context) {
        return new Intent(context, LicenceBlockedActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_licence_blocked);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.licenceBlockedRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.licence_blocked_title), null, false, null);

        message = findViewById(R.id.licenceBlockedMessage);
        btnRetry = findViewById(R.id.btnRetryLicence);
        btnRetry.setOnClickListener(v -> retry());
        findViewById(R.id.btnOpenAccount).setOnClickListener(
                v -> startActivity(MyAccountActivity.intent(this)));
    }

    /** Also runs on return from My account, where a licence may have been entered. */
    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * When access is allowed, NEW_TASK with CLEAR_TASK starts the dashboard as the only activity
     * in a new task, so Back cannot return here. finish() is still called, and the return skips
     * the message update.
     */
    private void refresh() {
        LicenceAccess.Status status = LicenceAccess.evaluate(this);
        if (status.allowed) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // EXPIRED and INVALID get their own messages, and every other state reads as a missing
        // licence.
        switch (status.state) {
            case EXPIRED:
                message.setText(R.string.licence_blocked_expired);
                break;
            case INVALID:
                message.setText(R.string.licence_blocked_invalid);
                break;
            default:
                message.setText(R.string.licence_blocked_missing);
                break;
        }
    }

    /**
     * The button is disabled for the length of the request as a visible sign that it is pending,
     * and the flag guards against a second request.
     */
    private void retry() {
        if (retrying) return;
        retrying = true;
        btnRetry.setEnabled(false);
        LicenceClient.submit(this, AccountStore.load(this), (ok, errorMessage, result) -> {
            // Reset before reporting the result, so a failed request can be retried straight away.
            retrying = false;
            btnRetry.setEnabled(true);
            if (!ok) {
                // A null or blank server error falls back to a generic no-response text. Otherwise
                // the trimmed text is inserted into the server-error message.
                String shown = errorMessage == null ? "" : errorMessage.trim();
                Toast.makeText(this, shown.isEmpty()
                                ? getString(R.string.account_licence_no_response)
                                : getString(R.string.account_licence_server_error, shown),
                        Toast.LENGTH_LONG).show();
            } else if (result == null || !result.valid) {
                // A request that succeeded but returned no result, or a result marked invalid,
                // means the server has no key for this account.
                Toast.makeText(this, R.string.account_licence_no_key, Toast.LENGTH_LONG).show();
            }
            // Runs after every outcome, so the screen closes as soon as the stored state evaluates
            // as allowed.
            refresh();
        });
    }
}
