/*
 * Shows one barrel's details and a list of action entries that open the barrel's other screens.
 * The barrel id arrives as an intent extra, and onCreate rejects a missing or non-positive id
 * before wiring the views. onResume reloads the barrel from AssetRepository every time the screen
 * comes back, fills the text with bindBarrel, then rebuilds the action list. The archived flag
 * read during that reload decides which actions rebuildActions offers.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

public class BarrelDetailActivity extends AppCompatActivity {

    public static final String EXTRA_BARREL_ID = "barrel_id";

    private AssetRepository repo;
    private long barrelId;
    /**
     * Copied from the last loaded barrel in onResume; rebuildActions reads it, so it must be set
     * before that call.
     */
    private boolean archived;

    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;

    /**
     * Builds the launch intent with the barrel id as a long extra; pass a positive id, since
     * onCreate closes the screen for 0 or less.
     */
    public static Intent intent(Context context, long barrelId) {
        Intent i = new Intent(context, BarrelDetailActivity.class);
        i.putExtra(EXTRA_BARREL_ID, barrelId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_detail);

        // A missing extra reads as 0, which the check below treats as an invalid id.
        barrelId = getIntent().getLongExtra(EXTRA_BARREL_ID, 0L);
        if (barrelId <= 0) {
            Toast.makeText(this, R.string.barrel_not_found, Toast.LENGTH_SHORT).show();
            // Calling finish() inside onCreate makes Android skip onStart and onResume, so
            // onResume never runs with repo still null.
            finish();
            return;
        }

        repo = new AssetRepository(this);

        // Pads the root by the system bar insets, because EdgeToEdge lets content draw behind the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.module_barrels), null, false, null);

        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means changes made on the edit, move, clean and
        // other action screens show when the user returns. If the barrel no longer exists, such as
        // after deletion from the edit screen, a message is shown and the screen closes.
        repo.getBarrel(barrelId, barrel -> {
            if (barrel == null) {
                Toast.makeText(this, R.string.barrel_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            archived = barrel.archived;
            bindBarrel(barrel);
            rebuildActions();
        });
    }

    /**
     * Archived barrels get only the history and unarchive entries and return early; active barrels
     * get eight entries. The list is cleared first because this runs on every resume.
     */
    private void rebuildActions() {
        ModuleHubHelper.clearNav(this);
        if (archived) {
            ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_history,
                    getString(R.string.action_history_barrel_hint),
                    () -> startActivity(BarrelHistoryActivity.intent(this, barrelId)));
            ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_unarchive,
                    getString(R.string.action_archive_barrel_hint),
                    () -> startActivity(BarrelArchiveActivity.intent(this, barrelId)));
            return;
        }
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_edit,
                getString(R.string.action_edit_hint),
                () -> startActivity(BarrelEditActivity.createIntent(this, barrelId, null)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_move,
                getString(R.string.action_move_barrel_hint),
                () -> startActivity(BarrelMoveActivity.intent(this, barrelId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_add,
                getString(R.string.action_add_barrel_substance_hint),
                () -> startActivity(BarrelAddActivity.intent(this, barrelId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_clean,
                getString(R.string.action_clean_barrel_hint),
                () -> startActivity(BarrelCleanActivity.intent(this, barrelId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_transfer,
                getString(R.string.action_transfer_barrel_hint),
                () -> startActivity(BarrelTransferActivity.intent(this, barrelId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_check,
                getString(R.string.action_check_barrel_hint),
                () -> startActivity(BarrelCheckActivity.intent(this, barrelId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_history,
                getString(R.string.action_history_barrel_hint),
                () -> startActivity(BarrelHistoryActivity.intent(this, barrelId)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_archive,
                getString(R.string.action_archive_barrel_hint),
                () -> startActivity(BarrelArchiveActivity.intent(this, barrelId)));
    }

    /**
     * The title comes from displayName on the name and QR code. The info block lists only
     * non-blank fields, one per line, and archived barrels end with a read-only notice.
     */
    private void bindBarrel(Barrel b) {
        detailTitle.setText(AssetRepository.displayName(b.name, b.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, b.qrCode));

        StringBuilder sb = new StringBuilder();
        appendLine(sb, R.string.field_owner, b.owner);
        appendLine(sb, R.string.field_cooper, b.cooper);
        appendLine(sb, R.string.field_wood, b.wood);
        appendLine(sb, R.string.field_type, b.type);
        appendLine(sb, R.string.field_volume, b.volumeL);
        appendLine(sb, R.string.field_location, b.location);
        appendLine(sb, R.string.field_rack, b.rack);
        appendLine(sb, R.string.field_wine, b.wine);
        appendLine(sb, R.string.field_batch, b.batch);
        // quantityL is numeric, so zero or less counts as unset and is left out rather than shown
        // as 0.0.
        if (b.quantityL > 0) {
            appendLine(sb, R.string.field_quantity, String.valueOf(b.quantityL));
        }
        appendLine(sb, R.string.field_notes, b.notes);
        if (b.archived) {
            // Avoids a leading blank line when every field above was empty.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getString(R.string.stat_archived));
            sb.append('\n').append(getString(R.string.history_read_only));
        }
        detailInfo.setText(sb.toString().trim());
    }

    /**
     * Appends "Label: value" with the value trimmed, skips null or blank values, and puts a
     * newline only between lines; e.g. a wood of " Oak " after an existing line adds a newline,
     * the wood label, ": Oak".
     */
    private void appendLine(StringBuilder sb, int labelRes, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(getString(labelRes)).append(": ").append(value.trim());
    }

    /**
     * Adds an entry that opens ActionPlaceholderActivity for the given title, using the generic
     * open hint.
     */
    private void addSoon(int titleRes) {
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, titleRes,
                getString(R.string.action_open_hint),
                () -> startActivity(ActionPlaceholderActivity.intent(this, titleRes)));
    }
}
