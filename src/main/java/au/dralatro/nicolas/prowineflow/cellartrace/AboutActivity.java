/*
 * Shows the app version, the device id from AccountStore and the current date and time, each read
 * once in onCreate, under a toolbar bound by ToolbarHelper. The layout is drawn edge to edge, and
 * the root view is padded by the system-bar insets.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.text.DateFormat;
import java.util.Date;

/** The app's version, this device's id (what a licence is bound to) and the current date and time. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_about);
        // Padding the root by the system-bar insets keeps content out from under the status and
        // navigation bars that edge-to-edge drawing lets it reach.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.aboutMain), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.about_menu), null, false, null);

        // An empty version string is replaced by a localized "unknown" label rather than shown as
        // a blank line.
        String version = AccountStore.applicationVersion(this);
        ((TextView) findViewById(R.id.versionTextView)).setText(
                version.isEmpty() ? getString(R.string.about_unknown_version) : version);
        ((TextView) findViewById(R.id.deviceIdTextView)).setText(AccountStore.deviceId(this));
        ((TextView) findViewById(R.id.dateTimeTextView)).setText(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date()));
    }
}
