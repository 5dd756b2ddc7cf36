/*
 * Cleans every selected tank after the user confirms. There is no form, so formLayoutRes stays 0
 * and the recorded-at line is hidden. Submitting opens a dialog, and only its positive button
 * calls doClean, which passes the selected ids to repo.cleanTanks. On success, the cleaned count
 * from the result message is shown and the screen closes.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class TankCleanActivity extends TankBatchScanActivity {

    public static Intent intent(Context context) {
        return new Intent(context, TankCleanActivity.class);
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

    @Override
    protected int titleRes() {
        return R.string.action_clean;
    }

    @Override
    protected int hintRes() {
        return R.string.tank_clean_hint;
    }

    @Override
    protected void onSubmit() {
        // Cancel only dismisses the dialog, so the batch stays intact and can still be edited.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.action_clean)
                .setMessage(R.string.clean_confirm)
                .setPositiveButton(R.string.submit, (d, w) -> doClean())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void doClean() {
        repo.cleanTanks(selectedIds(), result -> {
            if (!result.ok) {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                return;
            }
            // As with checks, the success message holds the count of tanks cleaned as decimal
            // text.
            int done = Integer.parseInt(result.message);
            Toast.makeText(this, getString(R.string.tank_cleaned_ok, done), Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
