/*
 * Looks up a box by a code that is scanned with the camera or typed in by hand, and opens its
 * detail screen. Both input paths end in onCodeScanned. The camera path starts CodeScanActivity
 * through scanLauncher and reads the trimmed "scanned_code" extra from its result, while
 * ManualCodeHelper calls onCodeScanned directly. A code with no matching box shows a not-found
 * dialog and keeps this screen open for another try. A match opens BoxDetailActivity and finishes
 * this screen. The barrel scan layout is reused, with its count, empty view and list hidden.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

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

public class BoxScanActivity extends AppCompatActivity {

    private AssetRepository repo;

    public static Intent intent(Context context) {
        return new Intent(context, BoxScanActivity.class);
    }

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Cancelled results, missing data and blank codes are ignored; the code is trimmed
                // so surrounding whitespace does not affect the QR lookup.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String scanned = result.getData().getStringExtra("scanned_code");
                    if (scanned != null && !scanned.trim().isEmpty()) {
                        onCodeScanned(scanned.trim());
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_scan);
        repo = new AssetRepository(this);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.scanRoot), (view, compat) -> {
            Insets insets = compat.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return compat;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_scan), null, false, null);
        // These parts of the shared layout are not used on this single-lookup screen.
        findViewById(R.id.scanCount).setVisibility(View.GONE);
        findViewById(R.id.emptyView).setVisibility(View.GONE);
        findViewById(R.id.recycler).setVisibility(View.GONE);
        findViewById(R.id.btnScanCamera).setOnClickListener(view -> launchCamera());
        // Manual entry uses the same lookup path as the camera.
        ManualCodeHelper.bind(this, this::onCodeScanned);
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        // The prompt text is passed to the scanner under the "scan_prompt" extra.
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    private void onCodeScanned(String code) {
        repo.getBoxByQr(code, box -> {
            // The lookup returns later, so nothing is shown or started if the user has already
            // left the screen.
            if (isFinishing()) return;
            if (box == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.box_not_found_message, code))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            startActivity(BoxDetailActivity.intent(this, box.id));
            // Finishing after opening the detail screen means Back from it skips this scan screen.
            finish();
        });
    }
}
