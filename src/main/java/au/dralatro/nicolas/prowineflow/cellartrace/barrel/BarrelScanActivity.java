/*
 * Turns a scanned or typed barrel code into that barrel's detail screen. The camera path launches
 * the code scanner for a result and reads its "scanned_code" extra, while typed codes come through
 * ManualCodeHelper. Both paths end in onCodeScanned, which looks the code up by QR in the
 * repository and then either opens the detail screen and closes this one, or shows a not-found
 * dialog and stays open for another try. The layout's count, empty and list views are hidden
 * because this screen resolves one code at a time.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Scan a barrel (QR) → resolve to {@link Barrel} → open its detail screen.
 */
public class BarrelScanActivity extends AppCompatActivity {

    private AssetRepository repo;

    /**
     * Registered as a field initializer because the activity-result API requires registration
     * before the activity is started. Only an OK result with data and a non-blank code is used,
     * and the code is trimmed first, so " B12 " is looked up as "B12". A cancelled scan does
     * nothing.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("scanned_code");
                    if (code != null && !code.trim().isEmpty()) {
                        onCodeScanned(code.trim());
                    }
                }
            });

    public static Intent intent(@NonNull Context context) {
        return new Intent(context, BarrelScanActivity.class);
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
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.action_scan), null, false, null);

        // Scan-only shell: no batch list for barrels
        findViewById(R.id.scanCount).setVisibility(View.GONE);
        findViewById(R.id.emptyView).setVisibility(View.GONE);
        findViewById(R.id.recycler).setVisibility(View.GONE);
        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());

        // Typed codes go to the same lookup as camera scans.
        ManualCodeHelper.bind(this, this::onCodeScanned);
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    private void onCodeScanned(@NonNull String code) {
        repo.getBarrelByQr(code, barrel -> {
            // The lookup answers through a callback, so a screen that is already finishing ignores
            // the result instead of showing a dialog or starting another screen.
            if (isFinishing()) return;
            if (barrel == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.barrel_not_found_message, code))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            // Calling finish after starting the detail screen removes the scanner from the back
            // stack, so Back from the detail screen skips it.
            startActivity(BarrelDetailActivity.intent(this, barrel.id));
            finish();
        });
    }
}
