/*
 * Creates a new barrel or edits an existing one through a form inflated into a shared form shell.
 * An id of 0 means create mode: the form starts from an empty Barrel, optionally prefilled with a
 * QR code. Otherwise the barrel is loaded first, and archived barrels are redirected to their
 * history screen instead. Lookup spinners are filled, then racks load asynchronously, and only
 * then do the text fields get their values. Saving checks that the QR code is present and not used
 * by another barrel before handing the barrel to AssetRepository.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

public class BarrelEditActivity extends AppCompatActivity {

    /**
     * Same key string as BarrelDetailActivity.EXTRA_BARREL_ID.
     */
    public static final String EXTRA_ID = "barrel_id";
    public static final String EXTRA_QR = "barrel_qr";

    private AssetRepository repo;
    /**
     * Starts empty for create mode and is replaced by the loaded barrel in edit mode. save()
     * writes the form back into this same object, so it keeps the loaded id used by the
     * duplicate-QR check.
     */
    private Barrel barrel = new Barrel();
    private long barrelId;

    private TextInputEditText inputQr;
    private TextInputEditText inputName;
    private Spinner spinnerOwner;
    private Spinner spinnerCooper;
    private Spinner spinnerWood;
    private Spinner spinnerType;
    private Spinner spinnerVolume;
    private Spinner spinnerLocation;
    private Spinner spinnerRack;
    private TextInputEditText inputWine;
    private TextInputEditText inputBatch;
    private TextInputEditText inputQuantity;
    private TextInputEditText inputNotes;
    private MaterialSwitch switchArchived;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. A successful scan with a non-empty "scanned_code" extra replaces
     * the QR field text, while cancellations and empty codes leave it unchanged.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            String code = result.getData().getStringExtra("scanned_code");
                            if (code != null && !code.isEmpty()) {
                                inputQr.setText(code);
                            }
                        }
                    });

    /**
     * Pass 0 as barrelId to create a barrel; qrPrefill is only applied in that case, because edit
     * mode takes the QR from the loaded barrel.
     */
    public static Intent createIntent(Context context, long barrelId, String qrPrefill) {
        Intent i = new Intent(context, BarrelEditActivity.class);
        i.putExtra(EXTRA_ID, barrelId);
        if (qrPrefill != null) {
            i.putExtra(EXTRA_QR, qrPrefill);
        }
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_form_shell);

        repo = new AssetRepository(this);
        barrelId = getIntent().getLongExtra(EXTRA_ID, 0L);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.formRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(barrelId == 0 ? R.string.new_barrel : R.string.edit_barrel),
                null, false, null);

        LayoutInflater.from(this).inflate(R.layout.form_barrel,
                findViewById(R.id.formContainer), true);

        bindViews();

        findViewById(R.id.btnScanQr).setOnClickListener(v ->
                scanLauncher.launch(new Intent(this, CodeScanActivity.class)));
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnDelete).setOnClickListener(v -> delete());

        String preQr = getIntent().getStringExtra(EXTRA_QR);

        // The delete button is only made visible here, in edit mode.
        if (barrelId != 0) {
            findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            repo.getBarrel(barrelId, b -> {
                if (b == null) {
                    finish();
                    return;
                }
                // Archived barrels are read-only, so the user is sent to the history screen and
                // this form closes.
                if (b.archived) {
                    Toast.makeText(this, R.string.barrel_archived_no_edit, Toast.LENGTH_LONG).show();
                    startActivity(BarrelHistoryActivity.intent(this, b.id));
                    finish();
                    return;
                }
                barrel = b;
                populateLookupsThenFill();
            });
        } else {
            if (preQr != null && !preQr.isEmpty()) {
                barrel.qrCode = preQr;
            }
            populateLookupsThenFill();
        }
    }

    private void bindViews() {
        inputQr = findViewById(R.id.inputQr);
        inputName = findViewById(R.id.inputName);
        spinnerOwner = findViewById(R.id.spinnerOwner);
        spinnerCooper = findViewById(R.id.spinnerCooper);
        spinnerWood = findViewById(R.id.spinnerWood);
        spinnerType = findViewById(R.id.spinnerType);
        spinnerVolume = findViewById(R.id.spinnerVolume);
        spinnerLocation = findViewById(R.id.spinnerLocation);
        spinnerRack = findViewById(R.id.spinnerRack);
        inputWine = findViewById(R.id.inputWine);
        inputBatch = findViewById(R.id.inputBatch);
        inputQuantity = findViewById(R.id.inputQuantity);
        inputNotes = findViewById(R.id.inputNotes);
        switchArchived = findViewById(R.id.switchArchived);
        // The archive flag is not edited from this form, so the switch stays hidden.
        switchArchived.setVisibility(View.GONE);
    }

    /**
     * Fills each lookup spinner with the barrel's current value as the preselection. The rack
     * spinner is disabled, so the rack can't be changed here, though save() still reads its
     * selection. Text fields are filled inside the rack callback, so they stay empty until racks
     * have loaded.
     */
    private void populateLookupsThenFill() {
        LookupSpinnerBinder.populate(this, spinnerOwner, LookupCategory.OWNERS, barrel.owner);
        LookupSpinnerBinder.populate(this, spinnerCooper, LookupCategory.COOPERS, barrel.cooper);
        LookupSpinnerBinder.populate(this, spinnerWood, LookupCategory.WOODS, barrel.wood);
        LookupSpinnerBinder.populate(this, spinnerType, LookupCategory.TYPES, barrel.type);
        LookupSpinnerBinder.populate(this, spinnerVolume, LookupCategory.VOLUMES, barrel.volumeL);
        LookupSpinnerBinder.populate(this, spinnerLocation, LookupCategory.LOCATIONS, barrel.location);

        repo.getActiveRacks(racks -> {
            List<String> labels = new ArrayList<>();
            for (Rack rack : racks) {
                labels.add(AssetRepository.displayName(rack.name, rack.qrCode));
            }
            LookupSpinnerBinder.populateCustom(this, spinnerRack, labels, barrel.rack);
            spinnerRack.setEnabled(false);
            fillNonLookupFields();
        });
    }

    private void fillNonLookupFields() {
        inputQr.setText(barrel.qrCode);
        inputName.setText(barrel.name);
        inputWine.setText(barrel.wine);
        inputBatch.setText(barrel.batch);
        // Zero or less shows as an empty field rather than 0.0.
        inputQuantity.setText(barrel.quantityL > 0 ? String.valueOf(barrel.quantityL) : "");
        inputNotes.setText(barrel.notes);
    }

    private void save() {
        String qr = textOf(inputQr);
        // The QR code is the only required field; every other field may be empty.
        if (qr.isEmpty()) {
            Toast.makeText(this, R.string.qr_required, Toast.LENGTH_SHORT).show();
            return;
        }
        barrel.qrCode = qr;
        barrel.name = textOf(inputName);
        barrel.owner = LookupSpinnerBinder.selectedValue(spinnerOwner);
        barrel.cooper = LookupSpinnerBinder.selectedValue(spinnerCooper);
        barrel.wood = LookupSpinnerBinder.selectedValue(spinnerWood);
        barrel.type = LookupSpinnerBinder.selectedValue(spinnerType);
        barrel.volumeL = LookupSpinnerBinder.selectedValue(spinnerVolume);
        barrel.location = LookupSpinnerBinder.selectedValue(spinnerLocation);
        barrel.rack = LookupSpinnerBinder.selectedValue(spinnerRack);
        barrel.wine = textOf(inputWine);
        barrel.batch = textOf(inputBatch);
        barrel.notes = textOf(inputNotes);
        // A blank or unparseable quantity becomes 0.0. For example, "12,5" fails
        // Double.parseDouble and is stored as 0.0, which the form and the detail screen then treat
        // as unset.
        try {
            String qtyText = textOf(inputQuantity);
            barrel.quantityL = qtyText.isEmpty() ? 0.0
                    : Double.parseDouble(qtyText);
        } catch (NumberFormatException e) {
            barrel.quantityL = 0.0;
        }

        // A QR code that belongs to a different barrel blocks the save, while finding this
        // barrel's own QR is allowed. For a new barrel with id 0, any match blocks it.
        repo.getBarrelByQr(qr, existing -> {
            if (existing != null && existing.id != barrel.id) {
                Toast.makeText(this, R.string.qr_already_used, Toast.LENGTH_LONG).show();
                return;
            }
            repo.saveBarrel(barrel, savedId -> {
                // A negative id from saveBarrel is reported with the archived message, and the
                // form stays open.
                if (savedId < 0) {
                    Toast.makeText(this, R.string.barrel_archived_no_edit, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                finish();
            });
        });
    }

    private void delete() {
        // A barrel that was never saved has nothing to remove, so the form just closes.
        if (barrel.id == 0) {
            finish();
            return;
        }
        repo.deleteBarrel(barrel, this::finish);
    }

    /**
     * Returns the trimmed text, or an empty string when the field has no Editable.
     */
    private static String textOf(TextInputEditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }
}
