/*
 * Form screen that creates a new pallet or edits an existing one, inflated into a shared form
 * shell. An id of 0 means create. Any other id loads the pallet and closes the screen if it is
 * missing, archived or out of stock. The pallet field holds the record being worked on:
 * populateAndFill copies it into the inputs and lookup spinners, and save copies the inputs back,
 * rejects a QR code owned by a different pallet, then stores it. A scan button fills the QR field
 * from the code scanner's result.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.textfield.TextInputEditText;

public class PalletEditActivity extends AppCompatActivity {

    /**
     * Uses the same "pallet_id" key as the detail screen's extra.
     */
    public static final String EXTRA_ID = "pallet_id";
    public static final String EXTRA_QR = "pallet_qr";

    private AssetRepository repo;
    /**
     * Starts as an empty pallet so create mode saves a fresh record. In edit mode it is replaced
     * by the loaded one, and save compares its id against the owner of the entered QR code.
     */
    private Pallet pallet = new Pallet();
    private long palletId;

    private TextInputEditText inputQr;
    private TextInputEditText inputName;
    private Spinner spinnerType;
    private Spinner spinnerLocation;
    private Spinner spinnerClient;
    private TextInputEditText inputNotes;

    /**
     * Registered as a field initializer, before the activity starts, as the result API requires.
     * Only a successful result with a non-empty "scanned_code" replaces the QR text; a cancelled
     * or empty scan leaves it unchanged.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() == RESULT_OK && r.getData() != null) {
                    String code = r.getData().getStringExtra("scanned_code");
                    if (code != null && !code.isEmpty()) inputQr.setText(code);
                }
            });

    /**
     * A null qrCode leaves the extra unset. A non-null one prefills the QR field when creating a
     * new pallet.
     */
    public static Intent createIntent(Context context, long palletId, String qrCode) {
        Intent intent = new Intent(context, PalletEditActivity.class);
        intent.putExtra(EXTRA_ID, palletId);
        if (qrCode != null) intent.putExtra(EXTRA_QR, qrCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_form_shell);

        repo = new AssetRepository(this);
        palletId = getIntent().getLongExtra(EXTRA_ID, 0);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.formRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(palletId == 0 ? R.string.new_pallet : R.string.edit_pallet), null, false, null);
        LayoutInflater.from(this).inflate(R.layout.form_pallet, findViewById(R.id.formContainer), true);
        bindViews();

        findViewById(R.id.btnScanQr).setOnClickListener(v ->
                scanLauncher.launch(new Intent(this, CodeScanActivity.class)));
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnDelete).setOnClickListener(v -> delete());

        String scanned = getIntent().getStringExtra(EXTRA_QR);
        // Any non-zero id, negative ones included, takes the edit path, and delete is shown only
        // here. The form is filled only after the checks pass, so a closed screen never shows
        // archived or out-of-stock data.
        if (palletId != 0) {
            findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            repo.getPallet(palletId, loaded -> {
                if (loaded == null) {
                    finish();
                    return;
                }
                if (loaded.archived) {
                    Toast.makeText(this, R.string.pallet_archived_no_edit, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                if (!loaded.inStock) {
                    Toast.makeText(this, R.string.pallet_not_in_stock, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                pallet = loaded;
                populateAndFill();
            });
        } else {
            // Fill the form first so the prefilled QR code is not overwritten
            populateAndFill();
            // Only a non-empty prefilled code replaces the blank QR field.
            if (scanned != null && !scanned.isEmpty()) inputQr.setText(scanned);
        }
    }

    private void bindViews() {
        inputQr = findViewById(R.id.inputQr);
        inputName = findViewById(R.id.inputName);
        spinnerType = findViewById(R.id.spinnerType);
        spinnerLocation = findViewById(R.id.spinnerLocation);
        spinnerClient = findViewById(R.id.spinnerClient);
        inputNotes = findViewById(R.id.inputNotes);
    }

    private void populateAndFill() {
        LookupSpinnerBinder.populate(this, spinnerType, LookupCategory.PALLET_TYPES, pallet.type);
        LookupSpinnerBinder.populate(this, spinnerLocation, LookupCategory.LOCATIONS, pallet.location);
        LookupSpinnerBinder.populate(this, spinnerClient, LookupCategory.BOX_CLIENTS, pallet.client);
        inputQr.setText(pallet.qrCode);
        inputName.setText(pallet.name);
        inputNotes.setText(pallet.notes);
    }

    /**
     * An empty QR code stops the save before anything changes. The lookup by QR lets the save
     * continue when no pallet has the code or when the match is this pallet. Example: editing
     * pallet 5 and keeping its code finds pallet 5, so the save continues. A negative result from
     * savePallet shows the archived message and keeps the form open.
     */
    private void save() {
        String qr = textOf(inputQr);
        if (qr.isEmpty()) {
            Toast.makeText(this, R.string.qr_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Input values are written into the in-memory pallet before the QR check. A rejected save
        // therefore leaves them there, and the next save attempt uses them.
        pallet.qrCode = qr;
        pallet.name = textOf(inputName);
        pallet.type = LookupSpinnerBinder.selectedValue(spinnerType);
        pallet.location = LookupSpinnerBinder.selectedValue(spinnerLocation);
        pallet.client = LookupSpinnerBinder.selectedValue(spinnerClient);
        pallet.notes = textOf(inputNotes);

        repo.getPalletByQr(qr, existing -> {
            if (existing != null && existing.id != pallet.id) {
                Toast.makeText(this, R.string.qr_already_used, Toast.LENGTH_LONG).show();
                return;
            }
            repo.savePallet(pallet, saved -> {
                if (saved < 0) {
                    Toast.makeText(this, R.string.pallet_archived_no_edit, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                finish();
            });
        });
    }

    /**
     * A pallet with id 0 was never stored, so delete just closes the form. Otherwise the screen
     * finishes from the repository callback once the delete completes.
     */
    private void delete() {
        if (pallet.id == 0) {
            finish();
            return;
        }
        repo.deletePallet(pallet, this::finish);
    }

    /**
     * Null text becomes "", and surrounding whitespace is trimmed, so a QR of only spaces counts
     * as empty.
     */
    private static String textOf(TextInputEditText e) {
        return e.getText() == null ? "" : e.getText().toString().trim();
    }
}
