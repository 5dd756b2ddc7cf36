/*
 * Collects one substance addition (kind, substance, quantity and an optional unit) and applies it
 * to every tank id that the inherited selectedIds() returns, through the inherited repo. The kind
 * radio group decides both which lookup category fills the substance spinner and which kind label
 * goes to the repository. Keeping those two mappings in step is what ties each stored kind to its
 * substance. onSubmit checks that substance and quantity are present, calls addSubstanceToTanks,
 * and on success shows the updated count and closes.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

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
 * "Add" intake screen: add substances (additives, sugars, yeasts) to one or many
 * tanks. One form (chosen kind + substance + quantity + optional unit) is applied
 * to every selected tank.
 */
public class TankAddActivity extends TankBatchScanActivity {

    private RadioGroup radioKind;
    private Spinner spinnerSubstance;
    private TextInputEditText inputQuantity;
    private TextInputEditText inputUnit;

    public static Intent intent(Context context) {
        return new Intent(context, TankAddActivity.class);
    }

    /**
     * Puts one id under "tank_id". The array overload uses the separate key "tank_ids", so callers
     * pick the overload that matches what they hold.
     */
    public static Intent intent(Context context, long tankId) {
        Intent i = intent(context);
        i.putExtra("tank_id", tankId);
        return i;
    }

    public static Intent intent(Context context, long[] tankIds) {
        Intent i = intent(context);
        i.putExtra("tank_ids", tankIds);
        return i;
    }

    @Override protected int titleRes() { return R.string.action_add; }
    @Override protected int hintRes() { return R.string.tank_add_hint; }
    /**
     * The Add form reuses the barrel add layout, so every view id looked up in onFormReady must
     * exist in that layout.
     */
    @Override protected int formLayoutRes() { return R.layout.include_barrel_add_form; }

    @Override
    protected void onFormReady() {
        radioKind = findViewById(R.id.radioSubstanceKind);
        spinnerSubstance = findViewById(R.id.spinnerSubstance);
        inputQuantity = findViewById(R.id.inputQuantity);
        inputUnit = findViewById(R.id.inputUnit);
        // Changing the kind repopulates the spinner, so its entries always follow the checked
        // kind.
        radioKind.setOnCheckedChangeListener((group, checkedId) -> populateSubstanceSpinner());
        // Called once directly because the listener only fires on later changes. With no radio
        // checked this loads additives.
        populateSubstanceSpinner();
    }

    private void populateSubstanceSpinner() {
        // Additives is the fallback for any id other than sugar or yeast, including -1 when
        // nothing is checked.
        LookupCategory category = LookupCategory.ADDITIVES;
        int checked = radioKind.getCheckedRadioButtonId();
        if (checked == R.id.radioSugar) category = LookupCategory.SUGARS;
        else if (checked == R.id.radioYeast) category = LookupCategory.YEASTS;
        LookupSpinnerBinder.populateRequired(this, spinnerSubstance, category);
    }

    /**
     * Must mirror the mapping in populateSubstanceSpinner so the stored kind label matches the
     * spinner's category.
     */
    private String kindLabel() {
        int checked = radioKind.getCheckedRadioButtonId();
        if (checked == R.id.radioSugar) return getString(R.string.substance_sugar);
        if (checked == R.id.radioYeast) return getString(R.string.substance_yeast);
        return getString(R.string.substance_additive);
    }

    @Override
    protected void onSubmit() {
        Object selected = spinnerSubstance.getSelectedItem();
        // A null selection (for example an empty spinner) and a blank entry are both treated as a
        // missing substance.
        String substance = selected == null ? "" : selected.toString().trim();
        if (substance.isEmpty()) {
            Toast.makeText(this, R.string.substance_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Quantity stays as trimmed text and isn't parsed; only emptiness is checked here.
        String quantity = text(inputQuantity);
        if (quantity.isEmpty()) {
            Toast.makeText(this, R.string.quantity_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // The unit may be empty. In the callback, r.message holds the error on failure and, on
        // success, the number of tanks updated, which the success toast parses as an int.
        repo.addSubstanceToTanks(selectedIds(), kindLabel(), substance, quantity, text(inputUnit), r -> {
            if (!r.ok) {
                Toast.makeText(this, r.message, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, getString(R.string.tank_added_ok, Integer.parseInt(r.message)),
                    Toast.LENGTH_SHORT).show();
            // The screen closes only on success, so after a failed save the form stays filled in
            // for another try.
            finish();
        });
    }

    /**
     * Null-safe trim of a field's text; returns "" when there is no Editable.
     */
    private static String text(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }
}
