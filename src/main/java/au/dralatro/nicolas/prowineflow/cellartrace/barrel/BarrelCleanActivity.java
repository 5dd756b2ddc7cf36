/*
 * Clean action on a barrel batch: there is no form, so no timestamp either, and submitting opens a
 * confirmation dialog before every selected barrel is cleaned. The factories mirror those of the
 * check screen, setting the single or array preload extra.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** Nettoyage du lot, après confirmation. */
public class BarrelCleanActivity extends BarrelBatchScanActivity {

    public static Intent intent(Context ctx) {
        return new Intent(ctx, BarrelCleanActivity.class);
    }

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
        return R.string.action_clean;
    }

    @Override
    protected int hintRes() {
        return R.string.barrel_clean_hint;
    }

    @Override
    protected void onSubmit() {
        // Cancel only closes the dialog and keeps the batch; only the positive button reaches
        // doClean.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.action_clean)
                .setMessage(R.string.clean_confirm)
                .setPositiveButton(R.string.submit, (dlg, which) -> doClean())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void doClean() {
        // selectedIds is read when the dialog is confirmed; on success res.message is parsed as
        // the cleaned count and the screen closes, while an error keeps the batch for a retry.
        repo.cleanBarrels(selectedIds(), res -> {
            if (!res.ok) {
                Toast.makeText(this, res.message, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, getString(R.string.barrel_cleaned_ok, Integer.parseInt(res.message)), Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
