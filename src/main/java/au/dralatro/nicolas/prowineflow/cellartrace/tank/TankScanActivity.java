/*
 * Looks up a single tank by its QR code, taken from the camera scanner or typed by hand, and opens
 * that tank's detail screen. Both input paths end in onCodeScanned, which asks the repository for
 * the tank asynchronously. A miss shows a dialog and leaves the screen open, while a hit opens the
 * detail screen and finishes this one. The screen reuses the barrel scan layout and hides the
 * parts it does not need.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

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

/**
 * Scan a tank QR and open its detail screen.
 */
public class TankScanActivity extends AppCompatActivity {

    private AssetRepository repo;

    /**
     * Registered as a field initializer, so it exists before the activity starts. Cancelled scans,
     * missing data and blank codes are ignored, and any remaining code is trimmed before lookup.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String code = result.getData().getStringExtra("scanned_code");
                if (code != null && !code.trim().isEmpty()) onCodeScanned(code.trim());
            });

    public static Intent intent(Context c) {
        return new Intent(c, TankScanActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_scan);
        repo = new AssetRepository(this);

        View root = findViewById(R.id.scanRoot);
        // Pads the root by the system bar insets, because edge-to-edge drawing would otherwise put
        // content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.action_scan), null, false, null);

        // The count, empty view and list in the shared layout have no use for a single lookup, so
        // they are hidden.
        findViewById(R.id.scanCount).setVisibility(View.GONE);
        findViewById(R.id.emptyView).setVisibility(View.GONE);
        findViewById(R.id.recycler).setVisibility(View.GONE);

        findViewById(R.id.btnScanCamera)
                .setOnClickListener(v -> launchCamera());
        ManualCodeHelper.bind(this, this::onCodeScanned);
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    private void onCodeScanned(String code) {
        repo.getTankByQr(code, tank -> {
            // The lookup answers later. If the activity is already finishing by then, the dialog
            // and the navigation are both skipped.
            if (isFinishing()) return;
            if (tank == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.tank_not_found_message, code))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            startActivity(TankDetailActivity.intent(this, tank.id));
            // Finishing here means Back from the detail screen skips past the scanner.
            finish();
        });
    }
}
