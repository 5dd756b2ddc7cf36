/*
 * Detail screen for one box. It reads the box id from the launch intent and closes at once if the
 * id is missing or not positive. Each onResume reloads the box, fills the title, the QR line and
 * the info text, and then rebuilds the action list through ModuleHubHelper. An archived box gets
 * only history and unarchive. Otherwise a second lookup checks inStock to decide whether edit,
 * move and remove-from-stock are offered ahead of history and archive.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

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

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

/** Fiche carton: dynamic action hub. */
public class BoxDetailActivity extends AppCompatActivity {

    public static final String EXTRA_BOX_ID = "box_id";

    private AssetRepository repo;
    private long boxId;
    /**
     * Archived flag from the latest load; rebuildActions reads it to choose the read-only action
     * set.
     */
    private boolean archived;

    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;

    public static Intent intent(Context context, long boxId) {
        Intent intent = new Intent(context, BoxDetailActivity.class);
        intent.putExtra(EXTRA_BOX_ID, boxId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_detail);
        boxId = getIntent().getLongExtra(EXTRA_BOX_ID, 0);
        // getLongExtra returns 0 when the extra is absent, so a missing id and a non-positive id
        // both end here. The return stops the rest of onCreate from running after finish.
        if (boxId <= 0) {
            Toast.makeText(this, R.string.box_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        repo = new AssetRepository(this);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.module_boxes), null, false, null);

        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume means the text and actions are refreshed each time the user comes
        // back from an action screen. A box that no longer exists closes this screen.
        repo.getBox(boxId, box -> {
            if (box == null) {
                Toast.makeText(this, R.string.box_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            archived = box.archived;
            bindBox(box);
            rebuildActions();
        });
    }

    private void rebuildActions() {
        // Clearing first keeps repeated resumes from stacking duplicate entries.
        ModuleHubHelper.clearNav(this);
        if (archived) {
            ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_history,
                    getString(R.string.action_history_box_hint),
                    () -> startActivity(BoxHistoryActivity.intent(this, boxId)));
            // The unarchive entry opens the same BoxArchiveActivity as archive and reuses the
            // archive hint text.
            ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_unarchive,
                    getString(R.string.action_archive_box_hint),
                    () -> startActivity(BoxArchiveActivity.intent(this, boxId)));
            return;
        }
        repo.getBox(boxId, box -> {
            // The lookup answers later, so it stops if the box is gone or the activity is
            // finishing. Clearing again drops anything added since the earlier clear.
            if (box == null || isFinishing()) return;
            ModuleHubHelper.clearNav(this);
            // Edit, move and destock are offered only while the box is in stock; an out-of-stock
            // box keeps just history and archive.
            if (box.inStock) {
                ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_edit,
                        getString(R.string.action_edit_box_hint),
                        () -> startActivity(BoxEditActivity.createIntent(this, boxId, null)));
                ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_move,
                        getString(R.string.action_move_box_hint),
                        () -> startActivity(BoxMoveActivity.intent(this, boxId)));
                ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_remove_from_stock,
                        getString(R.string.action_remove_from_stock_hint),
                        () -> startActivity(BoxDestockActivity.intent(this, boxId)));
            }
            ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_history,
                    getString(R.string.action_history_box_hint),
                    () -> startActivity(BoxHistoryActivity.intent(this, boxId)));
            ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_archive,
                    getString(R.string.action_archive_box_hint),
                    () -> startActivity(BoxArchiveActivity.intent(this, boxId)));
        });
    }

    private void bindBox(Box box) {
        detailTitle.setText(AssetRepository.displayName(box.name, box.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, box.qrCode));
        StringBuilder info = new StringBuilder();
        appendLine(info, R.string.field_carton_type, box.cartonType);
        String locationText = box.location;
        // The pallet branch needs a positive palletId and a non-empty pallet name. It shows the
        // pallet, plus the location marked as reached through the pallet, and skips an empty
        // location. Without a pallet, the box's own location goes through appendLine.
        if (box.palletId > 0 && box.pallet != null && !box.pallet.isEmpty()) {
            appendLine(info, R.string.field_pallet, box.pallet);
            if (locationText != null && !locationText.isEmpty()) {
                appendLine(info, R.string.field_location,
                        getString(R.string.box_location_via_pallet, locationText));
            }
        } else {
            appendLine(info, R.string.field_location, locationText);
        }
        appendLine(info, R.string.field_wine, box.wine);
        appendLine(info, R.string.field_batch, box.batch);
        appendLine(info, R.string.field_notes, box.notes);
        // Status lines follow the fields, each preceded by a newline only when text is already
        // present, so the info never starts with a blank line.
        if (!box.inStock) {
            if (info.length() > 0) info.append('\n');
            info.append(getString(R.string.box_status_out_of_stock));
        }
        if (box.archived) {
            if (info.length() > 0) info.append('\n');
            info.append(getString(R.string.stat_archived));
            info.append('\n').append(getString(R.string.history_read_only));
        }
        detailInfo.setText(info.toString().trim());
    }

    private void appendLine(StringBuilder info, int labelRes, String value) {
        // Null or blank values add nothing. Other values add a line of the label, a colon and the
        // trimmed value, so " Shiraz " is written as Shiraz.
        if (value == null || value.trim().isEmpty()) return;
        if (info.length() > 0) info.append('\n');
        info.append(getString(labelRes)).append(": ").append(value.trim());
    }

}
