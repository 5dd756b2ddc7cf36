/*
 * Records a check on every selected tank. The inherited batch screen inflates the check form,
 * whose spinner is filled from the CHECKS lookup category. On submit, a check type and a non-blank
 * value are both required before repo.checkTanks runs. On success, the count carried in the result
 * message is shown and the screen closes; on failure, the message itself is shown.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;

import com.google.android.material.textfield.TextInputEditText;

public class TankCheckActivity extends TankBatchScanActivity {

    /**
     * Opens the screen with no tanks preloaded. The overloads below preload one tank id or an
     * array of ids.
     */
    public static Intent intent(Context context) {
        return new Intent(context, TankCheckActivity.class);
    }

    public static Intent intent(Context context, long tankId) {
        Intent i = intent(context);
        i.putExtra(TankDetailActivity.EXTRA_TANK_ID, tankId);
        return i;
    }

    public static Intent intent(Context context, long[] tankIds) {
        Intent i = intent(context);
        i.putExtra(TankBatchScanActivity.EXTRA_TANK_IDS, tankIds);
        return i;
    }

    private Spinner spinnerCheck;
    private TextInputEditText inputCheckValue;

    @Override
    protected int titleRes() {
        return R.string.action_check;
    }

    @Override
    protected int hintRes() {
        return R.string.tank_check_hint;
    }

    @Override
    protected int formLayoutRes() {
        return R.layout.include_barrel_check_form;
    }

    @Override
    protected void onFormReady() {
        spinnerCheck = findViewById(R.id.spinnerCheck);
        inputCheckValue = findViewById(R.id.inputCheckValue);
        LookupSpinnerBinder.populateRequired(this, spinnerCheck, LookupCategory.CHECKS);
    }

    @Override
    protected void onSubmit() {
        // A missing selection or a blank label counts as no check type and stops the submit.
        Object selected = spinnerCheck.getSelectedItem();
        String checkType = selected == null ? "" : selected.toString().trim();
        if (checkType.isEmpty()) {
            Toast.makeText(this, R.string.check_type_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String value = inputCheckValue.getText() == null ? "" : inputCheckValue.getText().toString().trim();
        if (value.isEmpty()) {
            Toast.makeText(this, R.string.check_value_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // selectedIds is non-empty here, because the base class blocks submit on an empty batch.
        repo.checkTanks(selectedIds(), checkType, value, result -> {
            if (!result.ok) {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                return;
            }
            // On success, the result message carries the number of tanks checked as decimal text.
            int done = Integer.parseInt(result.message);
            Toast.makeText(this, getString(R.string.tank_checked_ok, done), Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
