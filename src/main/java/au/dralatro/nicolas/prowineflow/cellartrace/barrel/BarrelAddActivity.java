/*
 * Records an addition of sugar, yeast or another additive to one or more barrels. It gives its
 * base class the title, hint and form layout, and wires the substance form once onFormReady runs.
 * On submit it sends repo the selected barrel ids with the kind label, substance, quantity and
 * unit. The intent factories put in either a single barrel_id or a barrel_ids array as extras.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

import android.content.Context;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Zugabe zu einem oder mehreren Fässern — manuelle Eingabe oder Batch-Scan.
 */
public class BarrelAddActivity extends BarrelBatchScanActivity {

    private RadioGroup radioKind;
    private Spinner spinnerSubstance;
    private TextInputEditText inputQuantity;
    private TextInputEditText inputUnit;

    public static Intent intent(Context context) {
        return new Intent(context, BarrelAddActivity.class);
    }

    public static Intent intent(Context context, long barrelId) {
        Intent i = intent(context);
        i.putExtra("barrel_id", barrelId);
        return i;
    }

    public static Intent intent(Context context, long[] barrelIds) {
        Intent i = intent(context);
        i.putExtra("barrel_ids", barrelIds);
        return i;
    }

    @Override protected int titleRes() { return R.string.action_add; }
    @Override protected int hintRes() { return R.string.barrel_add_hint; }
    @Override protected int formLayoutRes() { return R.layout.include_barrel_add_form; }

    @Override
    protected void onFormReady() {
        radioKind = findViewById(R.id.radioSubstanceKind);
        spinnerSubstance = findViewById(R.id.spinnerSubstance);
        inputQuantity = findViewById(R.id.inputQuantity);
        inputUnit = findViewById(R.id.inputUnit);
        // Filling the spinner again on each radio change keeps its entries matched to the chosen
        // kind. The direct call afterwards fills it for the first selection.
        radioKind.setOnCheckedChangeListener((g, id) -> populateSubstanceSpinner());
        populateSubstanceSpinner();
    }

    private void populateSubstanceSpinner() {
        // Additives is the fallback for any other checked id, including -1 when no radio button is
        // checked. kindLabel uses the same mapping, so both must change together.
        LookupCategory cat = LookupCategory.ADDITIVES;
        int id = radioKind.getCheckedRadioButtonId();
        if (id == R.id.radioSugar) cat = LookupCategory.SUGARS;
        else if (id == R.id.radioYeast) cat = LookupCategory.YEASTS;
        LookupSpinnerBinder.populateRequired(this, spinnerSubstance, cat);
    }

    private String kindLabel() {
        int id = radioKind.getCheckedRadioButtonId();
        if (id == R.id.radioSugar) return getString(R.string.substance_sugar);
        if (id == R.id.radioYeast) return getString(R.string.substance_yeast);
        return getString(R.string.substance_additive);
    }

    @Override
    protected void onSubmit() {
        Object sel = spinnerSubstance.getSelectedItem();
        // A null selection from an empty spinner and a blank entry both count as missing.
        String substance = sel == null ? "" : sel.toString().trim();
        if (substance.isEmpty()) {
            Toast.makeText(this, R.string.substance_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String qty = text(inputQuantity);
        if (qty.isEmpty()) {
            Toast.makeText(this, R.string.quantity_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Unlike quantity, the unit may be empty. Quantity is sent as text and is not parsed here.
        String unit = text(inputUnit);
        repo.addSubstanceToBarrels(selectedIds(), kindLabel(), substance, qty, unit, result -> {
            if (!result.ok) {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                return;
            }
            // On success, result.message carries the number of barrels updated as a decimal
            // string, which the toast shows before the screen closes.
            Toast.makeText(this, getString(R.string.barrel_added_ok, Integer.parseInt(result.message)),
                    Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    private static String text(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }
}
