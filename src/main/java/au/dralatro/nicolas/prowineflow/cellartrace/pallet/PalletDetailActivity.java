/*
 * Shows one pallet's details and the actions that can be taken on it. onCreate reads the pallet id
 * from the launching intent and caches the text views. onResume reloads the pallet through the
 * repository each time the screen comes back, so changes made in the action screens appear. After
 * that load, the pallet's archived flag decides which actions are offered, the header text is
 * built, and the contents summary is fetched and shown as totals, per-carton lines and per-wine
 * lines. Repository results arrive through callbacks, and some callbacks check isFinishing so they
 * do not update a screen that is closing.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.PalletContentsSummary;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.Locale;

public class PalletDetailActivity extends AppCompatActivity {

    /**
     * Extra key under which intent() stores the pallet id. onCreate reads it back with a default
     * of 0.
     */
    public static final String EXTRA_PALLET_ID = "pallet_id";

    private AssetRepository repo;
    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;
    private TextView detailContentsSummary;
    private TextView detailByCarton;
    private TextView detailByWine;

    /**
     * palletId stays fixed for the life of the screen. archived is refreshed on every onResume
     * load and decides which action set rebuildActions builds.
     */
    private long palletId;
    private boolean archived;

    /**
     * Builds the intent other screens use to open this one. The id must be positive, or onCreate
     * shows "not found" and closes.
     */
    public static Intent intent(Context context, long palletId) {
        Intent i = new Intent(context, PalletDetailActivity.class);
        i.putExtra(EXTRA_PALLET_ID, palletId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pallet_detail);

        // A missing extra gives 0, and any id of 0 or below is treated as not found. Returning
        // right after finish skips the repository and view setup.
        palletId = getIntent().getLongExtra(EXTRA_PALLET_ID, 0);
        if (palletId <= 0) {
            Toast.makeText(this, R.string.pallet_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        repo = new AssetRepository(this);

        // Pads the root by the system bar insets, because edge-to-edge lets content draw under the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.module_pallets), null, false, null);
        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
        detailContentsSummary = findViewById(R.id.detailContentsSummary);
        detailByCarton = findViewById(R.id.detailByCarton);
        detailByWine = findViewById(R.id.detailByWine);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The load is done here rather than in onCreate so edits, moves, box changes and archiving
        // done in other screens show when the user returns. A null result, such as a pallet
        // deleted from the edit screen, closes this screen. archived is set before rebuildActions
        // because that method reads it.
        repo.getPallet(palletId, pallet -> {
            if (pallet == null) {
                Toast.makeText(this, R.string.pallet_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            archived = pallet.archived;
            bindPallet(pallet);
            rebuildActions();
            loadContents();
        });
    }

    /**
     * The callback does nothing once the screen is finishing, so a late summary is dropped instead
     * of being bound to a closing activity.
     */
    private void loadContents() {
        repo.getPalletContentsSummary(palletId, summary -> {
            if (isFinishing()) return;
            bindContents(summary);
        });
    }

    /**
     * Rebuilds the action list from scratch each time; clearNav runs first so repeated resumes do
     * not stack duplicate entries. An archived pallet gets only history and unarchive, and
     * unarchive also opens the archive screen.
     */
    private void rebuildActions() {
        ModuleHubHelper.clearNav(this);
        if (archived) {
            ModuleHubHelper.addNav(this, R.drawable.ic_module_pallet, R.string.action_history,
                    getString(R.string.action_history_pallet_hint),
                    () -> startActivity(PalletHistoryActivity.intent(this, palletId)));
            ModuleHubHelper.addNav(this, R.drawable.ic_module_pallet, R.string.action_unarchive,
                    getString(R.string.action_archive_pallet_hint),
                    () -> startActivity(PalletArchiveActivity.intent(this, palletId)));
            return;
        }

        // Loads the pallet again to read inStock, and clears again inside the callback so only the
        // list built here is shown. In-stock pallets get edit, move, add boxes, remove boxes and
        // unstock. History and archive are added for every pallet that is not archived.
        repo.getPallet(palletId, pallet -> {
            if (pallet == null || isFinishing()) return;
            ModuleHubHelper.clearNav(this);
            if (pallet.inStock) {
                ModuleHubHelper.addNav(this, R.drawable.ic_module_pallet, R.string.action_edit,
                        getString(R.string.action_edit_pallet_hint),
                        () -> startActivity(PalletEditActivity.createIntent(
                                this, palletId, null)));
                ModuleHubHelper.addNav(this, R.drawable.ic_module_pallet, R.string.action_move,
                        getString(R.string.action_move_pallet_hint),
                        () -> startActivity(PalletMoveActivity.intent(this, palletId)));
                ModuleHubHelper.addNav(this, R.drawable.ic_module_pallet, R.string.action_add_boxes,
                        getString(R.string.action_add_boxes_hint),
                        () -> startActivity(PalletAddBoxesActivity.intent(this, palletId)));
                ModuleHubHelper.addNav(this, R.drawable.ic_module_pallet, R.string.action_remove_boxes,
                        getString(R.string.action_remove_boxes_hint),
                        () -> startActivity(PalletRemoveBoxesActivity.intent(this, palletId)));
                ModuleHubHelper.addNav(this, R.drawable.ic_module_pallet, R.string.action_send_unstock_pallet,
                        getString(R.string.action_send_unstock_pallet_hint),
                        () -> startActivity(PalletDestockActivity.intent(this, palletId)));
            }
            ModuleHubHelper.addNav(this, R.drawable.ic_module_pallet, R.string.action_history,
                    getString(R.string.action_history_pallet_hint),
                    () -> startActivity(PalletHistoryActivity.intent(this, palletId)));
            ModuleHubHelper.addNav(this, R.drawable.ic_module_pallet, R.string.action_archive,
                    getString(R.string.action_archive_pallet_hint),
                    () -> startActivity(PalletArchiveActivity.intent(this, palletId)));
        });
    }

    /**
     * Title comes from displayName of the name and QR code. Info holds labelled lines for type,
     * location, client and notes, with blanks skipped, followed by any status lines. Example: type
     * "Chep", blank location and not in stock gives two lines: the type line, then the
     * out-of-stock text.
     */
    private void bindPallet(Pallet p) {
        detailTitle.setText(AssetRepository.displayName(p.name, p.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, p.qrCode));
        StringBuilder info = new StringBuilder();
        appendLine(info, R.string.field_pallet_type, p.type);
        appendLine(info, R.string.field_location, p.location);
        appendLine(info, R.string.field_client, p.client);
        appendLine(info, R.string.field_notes, p.notes);
        // Each status block adds a newline only when text already precedes it, so the info never
        // starts with an empty line.
        if (!p.inStock) {
            if (info.length() > 0) info.append('\n');
            info.append(getString(R.string.pallet_status_out_of_stock));
        }
        if (p.archived) {
            if (info.length() > 0) info.append('\n');
            info.append(getString(R.string.stat_archived)).append('\n')
                    .append(getString(R.string.history_read_only));
        }
        detailInfo.setText(info.toString().trim());
    }

    /**
     * Zero boxes puts the empty text in all three views and skips the loops. Otherwise it shows
     * the totals, one line per carton type and one line per wine, each joined by newlines with no
     * trailing one.
     */
    private void bindContents(PalletContentsSummary s) {
        if (s.totalBoxes == 0) {
            detailContentsSummary.setText(R.string.pallet_contents_empty);
            detailByCarton.setText(R.string.pallet_contents_empty);
            detailByWine.setText(R.string.pallet_contents_empty);
            return;
        }

        detailContentsSummary.setText(getString(R.string.pallet_contents_totals,
                s.totalBoxes, s.totalBottles, formatLitres(s.totalLitres)));

        StringBuilder carton = new StringBuilder();
        for (PalletContentsSummary.CartonLine line : s.byCartonType) {
            if (carton.length() > 0) carton.append('\n');
            carton.append(getString(R.string.pallet_carton_line,
                    line.cartonType, line.boxCount, line.bottleCount,
                    formatLitres(line.litres)));
        }
        detailByCarton.setText(carton.toString());

        StringBuilder wine = new StringBuilder();
        for (PalletContentsSummary.WineLine line : s.byWine) {
            if (wine.length() > 0) wine.append('\n');
            wine.append(getString(R.string.pallet_wine_line,
                    line.wine, line.boxCount, line.bottleCount,
                    formatLitres(line.litres)));
        }
        detailByWine.setText(wine.toString());
    }

    /**
     * Non-positive values print "0". Values within 0.001 of a whole number print with no decimals.
     * Anything else prints with two decimals in the US locale, so the separator is always a dot.
     * Examples: 12.0004 gives "12", 7.5 gives "7.50", and -1 gives "0".
     */
    private static String formatLitres(double litres) {
        if (litres <= 0) return "0";
        if (Math.abs(litres - Math.rint(litres)) < 0.001) {
            return String.valueOf((long) Math.rint(litres));
        }
        return String.format(Locale.US, "%.2f", litres);
    }

    /**
     * Adds "Label: value" on its own line, trimming the value and skipping null or blank values. A
     * newline is added only when the builder already has content.
     */
    private void appendLine(StringBuilder sb, int labelRes, String value) {
        if (value == null || value.trim().isEmpty()) return;
        if (sb.length() > 0) sb.append('\n');
        sb.append(getString(labelRes)).append(": ").append(value.trim());
    }
}
