/*
 * Form screen that creates a tank record or edits an existing one, where the QR code can be typed,
 * passed in as an intent extra, or filled from a scan result. onCreate builds the shared form
 * shell, inflates the tank form into it and binds the views. It then loads the tank when the id
 * extra is non-zero, or fills an empty form otherwise. The tank field holds the record being
 * worked on: populateAndFill copies it into the widgets, and save copies the widgets back into the
 * same object, checks that the QR code is not taken, then hands the object to the repository.
 * bindViews must run before populateAndFill or save, because both use the bound fields.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.textfield.TextInputEditText;

/** Create or edit a tank. Supports scanning a QR code. */
public class TankEditActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; an id of 0, or no id at all, selects the new-tank path.
     */
    public static final String EXTRA_ID = "tank_id";
    public static final String EXTRA_QR = "tank_qr";

    /**
     * The QR extra is only put when non-null, so for a null preset onCreate reads null and skips
     * the preset step.
     */
    public static Intent createIntent(Context ctx, long tankId, String presetQr) {
        Intent i = new Intent(ctx, TankEditActivity.class);
        i.putExtra(EXTRA_ID, tankId);
        if (presetQr != null) i.putExtra(EXTRA_QR, presetQr);
        return i;
    }

    private AssetRepository repo;
    private long tankId;
    /**
     * Starts as a fresh Tank so a new record is saved from its defaults; when editing, it is
     * replaced by the loaded record, whose id lets save and delete act on that row.
     */
    private Tank tank = new Tank();

    private TextInputEditText inputQr, inputName, inputWine, inputBatch, inputQuantity, inputNotes;
    private Spinner spinnerType, spinnerSize, spinnerLocation;

    /**
     * Created as a field initializer so it is registered before the activity starts. A cancelled
     * scan or an empty "scanned_code" leaves the QR input unchanged.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("scanned_code");
                    if (code != null && !code.isEmpty()) inputQr.setText(code);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_form_shell);
        repo = new AssetRepository(this);
        // A missing extra gives 0, which also selects the "new tank" toolbar title below.
        tankId = getIntent().getLongExtra(EXTRA_ID, 0);

        View root = findViewById(R.id.formRoot);
        // Pads the root by the system bar insets, because EdgeToEdge lets content draw under the
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(tankId == 0 ? R.string.new_tank : R.string.edit_tank), null, false, null);
        LayoutInflater.from(this).inflate(R.layout.form_tank,
                findViewById(R.id.formContainer), true);

        bindViews();
        findViewById(R.id.btnScanQr).setOnClickListener(v ->
                scanLauncher.launch(new Intent(this, CodeScanActivity.class)));
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnDelete).setOnClickListener(v -> delete());

        String presetQr = getIntent().getStringExtra(EXTRA_QR);
        // The delete button is made visible only on the edit path. A null result (no such tank) or
        // an archived tank closes the screen before the form is filled.
        if (tankId != 0) {
            findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            repo.getTank(tankId, t -> {
                if (t == null) {
                    finish();
                    return;
                }
                // An archived tank cannot be edited or deleted.
                if (t.archived) {
                    Toast.makeText(this, R.string.tank_archived_no_edit, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // The loaded record replaces the blank one only after both checks pass, so a later
                // save updates that row under its own id.
                tank = t;
                populateAndFill();
            });
        } else {
            populateAndFill();
            // Set after populateAndFill, because that method writes tank.qrCode into inputQr and
            // would otherwise overwrite the preset.
            if (presetQr != null && !presetQr.isEmpty()) inputQr.setText(presetQr);
        }
    }

    private void bindViews() {
        inputQr = findViewById(R.id.inputQr);
        inputName = findViewById(R.id.inputName);
        spinnerType = findViewById(R.id.spinnerType);
        spinnerSize = findViewById(R.id.spinnerSize);
        spinnerLocation = findViewById(R.id.spinnerLocation);
        inputWine = findViewById(R.id.inputWine);
        inputBatch = findViewById(R.id.inputBatch);
        inputQuantity = findViewById(R.id.inputQuantity);
        inputNotes = findViewById(R.id.inputNotes);
    }

    private void populateAndFill() {
        // Each spinner is filled from its lookup category, and the tank's stored value for that
        // field is passed in along with it.
        LookupSpinnerBinder.populate(this, spinnerType, LookupCategory.TYPES, tank.type);
        LookupSpinnerBinder.populate(this, spinnerSize, LookupCategory.VOLUMES, tank.sizeL);
        LookupSpinnerBinder.populate(this, spinnerLocation, LookupCategory.LOCATIONS, tank.location);

        inputQr.setText(tank.qrCode);
        inputName.setText(tank.name);
        inputWine.setText(tank.wine);
        inputBatch.setText(tank.batch);
        // A quantity of 0 or below shows as a blank field rather than "0.0".
        inputQuantity.setText(tank.quantityL > 0 ? String.valueOf(tank.quantityL) : "");
        inputNotes.setText(tank.notes);
    }

    private void save() {
        String qr = textOf(inputQr);
        if (qr.isEmpty()) {
            Toast.makeText(this, R.string.qr_required, Toast.LENGTH_SHORT).show();
            return;
        }
        tank.qrCode = qr;
        tank.name = textOf(inputName);
        tank.type = LookupSpinnerBinder.selectedValue(spinnerType);
        tank.sizeL = LookupSpinnerBinder.selectedValue(spinnerSize);
        tank.location = LookupSpinnerBinder.selectedValue(spinnerLocation);
        tank.wine = textOf(inputWine);
        tank.batch = textOf(inputBatch);
        tank.notes = textOf(inputNotes);
        // Unparsable input such as "12,5" is stored as 0 instead of stopping the save.
        try {
            String q = textOf(inputQuantity);
            tank.quantityL = q.isEmpty() ? 0 : Double.parseDouble(q);
        } catch (NumberFormatException e) {
            tank.quantityL = 0;
        }

        // Any existing tank with this QR and a different id blocks the save. A new tank keeps its
        // default id, so it is blocked whenever the code exists; an edited tank passes when the
        // match is itself.
        repo.getTankByQr(qr, existing -> {
            if (existing != null && existing.id != tank.id) {
                Toast.makeText(this, R.string.qr_already_used, Toast.LENGTH_LONG).show();
                return;
            }
            repo.saveTank(tank, id -> {
                // A negative id means the edited tank is archived and cannot change.
                if (id < 0) {
                    Toast.makeText(this, R.string.tank_archived_no_edit, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                finish();
            });
        });
    }

    private void delete() {
        // A tank that was never saved (id 0) has no row to delete, so the screen just closes.
        if (tank.id == 0) {
            finish();
            return;
        }
        repo.deleteTank(tank, this::finish);
    }

    /**
     * Null editor text is read as "", and surrounding spaces are trimmed, so a QR made only of
     * spaces counts as empty in save.
     */
    private static String textOf(TextInputEditText et) {
        return et.getText() == null ? "" : et.getText().toString().trim();
    }
}
