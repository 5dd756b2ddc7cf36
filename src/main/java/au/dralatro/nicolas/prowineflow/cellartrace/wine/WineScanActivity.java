/*
 * Finds a wine from a scanned or typed code and opens its detail screen. The camera button starts
 * the code scanner through an activity-result launcher, and the manual entry helper calls the same
 * onCodeScanned method, so both inputs share one lookup. A match opens the wine's details and
 * closes this screen; no match shows a dialog and leaves the scanner open for another try.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.wine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class WineScanActivity extends AppCompatActivity {

    private AssetRepository repo;
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Cancelled scans and results without data are ignored; the code is trimmed, and a
                // blank one such as "  " triggers no lookup.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("scanned_code");
                    if (code != null && !code.trim().isEmpty()) onCodeScanned(code.trim());
                }
            });

    public static Intent intent(Context context) { return new Intent(context, WineScanActivity.class); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Reuses the barrel scan layout, so its count, empty view and list are hidden below,
        // leaving only the camera button and manual entry.
        setContentView(R.layout.activity_barrel_scan);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.scanRoot), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_scan), null, false, null);
        findViewById(R.id.scanCount).setVisibility(View.GONE);
        findViewById(R.id.emptyView).setVisibility(View.GONE);
        findViewById(R.id.recycler).setVisibility(View.GONE);
        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        ManualCodeHelper.bind(this, this::onCodeScanned);
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    private void onCodeScanned(String code) {
        repo.getWineByQr(code, wine -> {
            // The lookup answers later through a callback, so nothing is shown if the activity is
            // already finishing.
            if (isFinishing()) return;
            // The dialog only informs; the screen stays open so the user can scan or type another
            // code.
            if (wine == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.wine_not_found_message, code))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            startActivity(WineDetailActivity.intent(this, wine.id));
            // Finishing after a match means leaving the detail screen returns to the screen that
            // opened the scanner, not to the scanner.
            finish();
        });
    }
}
