/*
 * Shows one tank's details and the actions available for it. onCreate rejects a missing id and
 * binds views. onResume reloads the tank every time the screen returns, then refreshes both the
 * text and the action list, so changes made on action screens appear on return. The `archived`
 * flag set from that load decides which actions rebuildActions offers.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.ActionPlaceholderActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

public class TankDetailActivity extends AppCompatActivity {

    /**
     * Also read by the batch screens as their single-tank preload, so a detail action can open
     * them with this tank already listed.
     */
    public static final String EXTRA_TANK_ID = "tank_id";

    public static Intent intent(Context context, long tankId) {
        Intent i = new Intent(context, TankDetailActivity.class);
        i.putExtra(EXTRA_TANK_ID, tankId);
        return i;
    }

    private long tankId;
    private boolean archived;
    private AssetRepository repo;
    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_detail);

        tankId = getIntent().getLongExtra(EXTRA_TANK_ID, 0);
        // A missing extra yields 0. Finishing inside onCreate stops Android from calling onResume,
        // so the repository is never used while still null.
        if (tankId <= 0) {
            Toast.makeText(this, R.string.tank_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.module_tanks), null, false, null);
        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the tank no longer exists, the screen closes instead of showing stale data.
        repo.getTank(tankId, tank -> {
            if (tank == null) {
                Toast.makeText(this, R.string.tank_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            archived = tank.archived;
            bindTank(tank);
            rebuildActions();
        });
    }

    private void rebuildActions() {
        // Clearing first stops entries from piling up each time onResume rebuilds the list.
        ModuleHubHelper.clearNav(this);
        // Archived tanks offer only history and unarchive. Unarchive opens the same archive screen
        // and reuses the archive hint.
        if (archived) {
            ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_history,
                    getString(R.string.action_history_tank_hint), () ->
                            startActivity(TankHistoryActivity.intent(this, tankId)));
            ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_unarchive,
                    getString(R.string.action_archive_tank_hint), () ->
                            startActivity(TankArchiveActivity.intent(this, tankId)));
            return;
        }
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_edit,
                getString(R.string.action_edit_tank_hint), () ->
                        startActivity(TankEditActivity.createIntent(this, tankId, null)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_move,
                getString(R.string.action_move_tank_hint), () ->
                        startActivity(TankMoveActivity.intent(this, tankId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_add,
                getString(R.string.action_add_tank_substance_hint), () ->
                        startActivity(TankAddActivity.intent(this, tankId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_clean,
                getString(R.string.action_clean_tank_hint), () ->
                        startActivity(TankCleanActivity.intent(this, tankId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_transfer,
                getString(R.string.action_transfer_tank_hint), () ->
                        startActivity(TankTransferActivity.intent(this, tankId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_check,
                getString(R.string.action_check_tank_hint), () ->
                        startActivity(TankCheckActivity.intent(this, tankId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_history,
                getString(R.string.action_history_tank_hint), () ->
                        startActivity(TankHistoryActivity.intent(this, tankId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_archive,
                getString(R.string.action_archive_tank_hint), () ->
                        startActivity(TankArchiveActivity.intent(this, tankId)));
        // These two entries open a placeholder screen titled with the action name.
        addSoon(R.string.action_remove);
        addSoon(R.string.action_pump_over);
    }

    /**
     * Builds the info block one line per field, skipping blank values. Quantity is shown only when
     * positive, and archived tanks get a status note and a read-only note at the end.
     */
    private void bindTank(Tank tank) {
        detailTitle.setText(AssetRepository.displayName(tank.name, tank.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, tank.qrCode));
        StringBuilder info = new StringBuilder();
        appendLine(info, R.string.field_type, tank.type);
        appendLine(info, R.string.field_size, tank.sizeL);
        appendLine(info, R.string.field_location, tank.location);
        appendLine(info, R.string.field_wine, tank.wine);
        appendLine(info, R.string.field_batch, tank.batch);
        if (tank.quantityL > 0) {
            appendLine(info, R.string.field_quantity, AssetRepository.formatL(tank.quantityL));
        }
        appendLine(info, R.string.field_notes, tank.notes);
        if (tank.archived) {
            if (info.length() > 0) info.append('\n');
            info.append(getString(R.string.stat_archived));
            info.append('\n').append(getString(R.string.history_read_only));
        }
        detailInfo.setText(info.toString().trim());
    }

    /**
     * A value that is null or only whitespace adds nothing. Otherwise a newline separates it from
     * earlier text; for example, label "Wine" and value "  Shiraz " append "Wine: Shiraz".
     */
    private void appendLine(StringBuilder sb, int labelRes, String value) {
        if (value == null || value.trim().isEmpty()) return;
        if (sb.length() > 0) sb.append('\n');
        sb.append(getString(labelRes)).append(": ").append(value.trim());
    }

    private void addSoon(int titleRes) {
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, titleRes,
                getString(R.string.action_open_hint), () ->
                        startActivity(ActionPlaceholderActivity.intent(this, titleRes)));
    }
}
