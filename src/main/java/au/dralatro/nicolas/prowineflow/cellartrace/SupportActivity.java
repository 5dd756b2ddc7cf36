/*
 * Lists contact e-mail addresses and opens a mail app on tap. Each address view gets a click
 * listener that builds a mailto intent and shows it through a chooser, with a toast when launching
 * fails.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

/** Menu « Suivi des problèmes » : adresses e-mail de contact. */
public class SupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_support);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.supportRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.support_menu), null, false, null);
        bindMailto(findViewById(R.id.emailContact), getString(R.string.support_email_contact));
        bindMailto(findViewById(R.id.emailNicolas), getString(R.string.support_email_nicolas));
    }

    /**
     * The address is captured per view, so each view opens a draft to its own address.
     */
    private void bindMailto(TextView view, String email) {
        view.setOnClickListener(v -> openMailto(email));
    }

    private void openMailto(String email) {
        // ACTION_SENDTO with a mailto URI limits the choices to apps that handle that scheme. Any
        // exception from starting the chooser is reported as a missing e-mail app.
        Intent mail = new Intent(Intent.ACTION_SENDTO);
        mail.setData(Uri.parse("mailto:" + email));
        try {
            startActivity(Intent.createChooser(mail, getString(R.string.support_email_chooser)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.feedback_no_email_app, Toast.LENGTH_LONG).show();
        }
    }
}
