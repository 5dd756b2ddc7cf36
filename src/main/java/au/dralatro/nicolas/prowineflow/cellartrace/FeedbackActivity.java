/*
 * Collects a reply address, subject and message, checks them in send(), then hands a prefilled
 * mail to a mail app chosen by the user. The address field is prefilled from the stored account in
 * onCreate. The three input fields are set in onCreate and read in send(), so send() runs only
 * after the views exist.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.textfield.TextInputEditText;

/** Feedback form: e-mail, subject and message, sent to the support address through a mail app. */
public class FeedbackActivity extends AppCompatActivity {

    /**
     * Bound in onCreate; send() reads them on each tap of the send button.
     */
    private TextInputEditText inputEmail;
    private TextInputEditText inputSubject;
    private TextInputEditText inputMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_feedback);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.feedbackRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.feedback_menu), null, false, null);

        inputEmail = findViewById(R.id.inputEmail);
        inputSubject = findViewById(R.id.inputSubject);
        inputMessage = findViewById(R.id.inputMessage);
        // The account's address is the likely reply address; the user may change it.
        inputEmail.setText(AccountStore.load(this).email);
        findViewById(R.id.btnSend).setOnClickListener(v -> send());
    }

    /**
     * Checks run in a fixed order and stop at the first failure with its own toast. For example,
     * an input of "bob@" with an empty subject reports only the e-mail error.
     */
    private void send() {
        String email = text(inputEmail);
        String subject = text(inputSubject);
        String message = text(inputMessage);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, R.string.feedback_email_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (subject.isEmpty()) {
            Toast.makeText(this, R.string.feedback_subject_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (message.isEmpty()) {
            Toast.makeText(this, R.string.feedback_message_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // SENDTO with a mailto URI offers only mail apps, as on the support screen.
        Intent mail = new Intent(Intent.ACTION_SENDTO);
        // The support address from resources becomes the mailto recipient.
        mail.setData(Uri.parse("mailto:" + getString(R.string.support_email_contact)));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The template receives the message first and the reply address second, so its
        // placeholders must be in that order.
        mail.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_body_template, message, email));
        try {
            // The chooser lists matching mail apps. If none exists, startActivity throws and the
            // long toast explains why nothing opened.
            startActivity(Intent.createChooser(mail, getString(R.string.feedback_send_chooser)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.feedback_no_email_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null Editable becomes "". Trimming makes a subject of only spaces count as empty and fail
     * its check.
     */
    private static String text(TextInputEditText view) {
        return view.getText() == null ? "" : view.getText().toString().trim();
    }
}
