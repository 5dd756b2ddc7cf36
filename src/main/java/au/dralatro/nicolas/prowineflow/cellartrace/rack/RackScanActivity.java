/*
 * Looks up a rack from a camera-scanned or typed code and opens its edit screen. It reuses a
 * barrel-scan layout, hiding that layout's count, empty view and list so only the scan controls
 * remain. Both input paths end in onCodeScanned, which queries the repository. An unknown code
 * shows a dialog and keeps this screen open for another try. A match starts RackEditActivity and
 * finishes this activity, so going back from the editor skips the scanner.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.rack;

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

public class RackScanActivity extends AppCompatActivity {

    private AssetRepository repo;

    /**
     * Registered as a field so it exists before the activity starts. Cancelled results and blank
     * codes are ignored, and codes are trimmed before the lookup.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("scanned_code");
                    if (code != null && !code.trim().isEmpty()) {
                        onCodeScanned(code.trim());
                    }
                }
            });

    public static Intent intent(Context context) {
        return new Intent(context, RackScanActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_scan);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.scanRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_scan), null, false, null);

        // These views belong to the shared layout's list of scanned items, which this screen does
        // not use.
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

    /**
     * The isFinishing check stops any dialog or navigation if the activity is already closing when
     * the lookup's callback runs.
     */
    private void onCodeScanned(String qr) {
        repo.getRackByQr(qr, rack -> {
            if (isFinishing()) return;
            if (rack == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.rack_not_found_message, qr))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            // finish() removes the scanner from the back stack once the editor has been started.
            startActivity(RackEditActivity.createIntent(this, rack.id, null));
            finish();
        });
    }
}
