/*
 * Check action on a barrel batch: it inflates a form with a required check-type spinner and a
 * value field, then records that same type and value for every selected barrel. The factories set
 * either the single "barrel_id" or the id array that the base class preloads.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;

import com.google.android.material.textfield.TextInputEditText;

/** Contrôle du lot : un type de contrôle imposé + une valeur obligatoire pour tous ses tonneaux. */
public class BarrelCheckActivity extends BarrelBatchScanActivity {

    private Spinner spinnerCheck;
    private TextInputEditText inputCheckValue;

    public static Intent intent(Context ctx) {
        return new Intent(ctx, BarrelCheckActivity.class);
    }

    /**
     * The overloads differ only in which preload extra they set; with neither, the batch starts
     * empty.
     */
    public static Intent intent(Context ctx, long barrelId) {
        Intent i = intent(ctx);
        i.putExtra("barrel_id", barrelId);
        return i;
    }

    public static Intent intent(Context ctx, long[] barrelIds) {
        Intent i = intent(ctx);
        i.putExtra(BarrelBatchScanActivity.EXTRA_BARREL_IDS, barrelIds);
        return i;
    }

    @Override
    protected int titleRes() {
        return R.string.action_check;
    }

    @Override
    protected int hintRes() {
        return R.string.barrel_check_hint;
    }

    @Override
    protected int formLayoutRes() {
        return R.layout.include_barrel_check_form;
    }

    @Override
    protected void onFormReady() {
        spinnerCheck = findViewById(R.id.spinnerCheck);
        inputCheckValue = findViewById(R.id.inputCheckValue);
        // The spinner is filled from the CHECKS lookup category; both views must exist in the
        // inflated form, or onSubmit will fail on them.
        LookupSpinnerBinder.populateRequired(this, spinnerCheck, LookupCategory.CHECKS);
    }

    @Override
    protected void onSubmit() {
        // Type and value are trimmed and must be non-empty; the first missing one shows its own
        // toast and returns without calling the repository.
        Object sel = spinnerCheck.getSelectedItem();
        String type = sel != null ? sel.toString().trim() : "";
        if (type.isEmpty()) {
            Toast.makeText(this, R.string.check_type_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String val = inputCheckValue.getText() != null ? inputCheckValue.getText().toString().trim() : "";
        if (val.isEmpty()) {
            Toast.makeText(this, R.string.check_value_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // On success, res.message carries the number of barrels processed as a decimal string,
        // parsed for the toast; on failure it carries the error text and the screen stays open.
        repo.checkBarrels(selectedIds(), type, val, res -> {
            if (!res.ok) {
                Toast.makeText(this, res.message, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, getString(R.string.barrel_checked_ok, Integer.parseInt(res.message)), Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
