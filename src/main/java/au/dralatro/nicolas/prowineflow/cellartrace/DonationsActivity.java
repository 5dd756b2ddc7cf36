/*
 * Lists ways to support the app: two buttons each open a web address taken from string resources,
 * and the QR code is static in the layout. Both buttons go through open(), which hands the address
 * to any app that can view it. If no app can, open() shows a toast instead of crashing.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

/** Ways to support the app: two links and a QR code (qr_donate, set in the layout). */
public class DonationsActivity extends AppCompatActivity {

    public static Intent intent(Context context) {
        return new Intent(context, DonationsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_donations);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.donationsRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.donations_title), null, false, null);

        // The URL is read from resources at tap time, so it follows the current language's string
        // values.
        findViewById(R.id.btnPaypal).setOnClickListener(
                v -> open(getString(R.string.donations_paypal_url)));
        findViewById(R.id.btnLinkedIn).setOnClickListener(
                v -> open(getString(R.string.donations_linkedin_url)));
    }

    /**
     * ACTION_VIEW with a parsed URI lets the system choose a browser or a matching app.
     * startActivity throws when nothing can handle the intent, which the catch turns into a long
     * toast.
     */
    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // No app on the device can open a web link.
            Toast.makeText(this, R.string.donations_open_failed, Toast.LENGTH_LONG).show();
        }
    }
}
