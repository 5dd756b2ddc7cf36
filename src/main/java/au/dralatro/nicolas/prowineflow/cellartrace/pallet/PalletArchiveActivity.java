/*
 * Lists pallets for bulk archiving or unarchiving, filtering an in-memory copy loaded from the
 * repository and showing the matches in a selectable list. Loading runs reload, then the
 * repository callback, then applyFilter, which pushes matches to the adapter and re-syncs the
 * select-all box and action buttons. Typing runs only applyFilter, while toggling the
 * archived-only box reloads. When opened with a positive pallet id extra, it skips the list and
 * shows a single confirm dialog, which finishes the activity whether the user confirms, declines
 * or cancels.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectablePalletAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PalletArchiveActivity extends AppCompatActivity implements SelectablePalletAdapter.Listener {

    /**
     * The plain launch shows the filterable list.
     */
    public static Intent intent(Context context) {
        return new Intent(context, PalletArchiveActivity.class);
    }

    /**
     * Adding an id switches the screen to single-pallet confirmation, since onCreate and onResume
     * both read this extra. Ids of zero or below behave like the plain intent because only
     * positive ids are acted on.
     */
    public static Intent intent(Context context, long palletId) {
        Intent i = intent(context);
        i.putExtra("pallet_id", palletId);
        return i;
    }

    private AssetRepository repo;
    private TextInputEditText inputFilter;
    private MaterialCheckBox checkArchivedOnly;
    private MaterialCheckBox checkSelectAll;
    private TextView resultCount;
    private TextView emptyView;
    private View btnUnarchive;
    private View btnArchive;

    private SelectablePalletAdapter adapter;
    /**
     * Holds the last set fetched from the repository, either all pallets or only archived ones.
     * The text filter reads from it without querying again, and reload replaces its contents
     * wholesale.
     */
    private final List<Pallet> allLoaded = new ArrayList<>();
    /**
     * True while syncSelectAll sets the checkbox from code, so the checkbox listener does not push
     * that state back into the adapter as a select-all or clear-all.
     */
    private boolean updatingSelectAll;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pallet_archive);

        repo = new AssetRepository(this);

        // Pads the root by the system bar insets, because edge-to-edge drawing otherwise lets
        // content run under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.archiveRoot), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_archive), null, false, null);

        inputFilter = findViewById(R.id.inputFilter);
        checkArchivedOnly = findViewById(R.id.checkArchivedOnly);
        checkSelectAll = findViewById(R.id.checkSelectAll);
        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        btnUnarchive = findViewById(R.id.btnUnarchive);
        btnArchive = findViewById(R.id.btnArchive);

        adapter = new SelectablePalletAdapter(this);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        inputFilter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        // Switching between all and archived pallets needs a fresh repository query, unlike the
        // text filter, which works on what is already loaded.
        checkArchivedOnly.setOnCheckedChangeListener((buttonView, isChecked) -> reload());

        checkSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (updatingSelectAll) return;
            adapter.setAllSelected(isChecked);
        });

        btnUnarchive.setOnClickListener(v -> confirmSetArchived(false));
        btnArchive.setOnClickListener(v -> confirmSetArchived(true));

        // In this mode the list is never loaded; confirmSingle's dialog handles the pallet and
        // closes the screen.
        long openPalletId = getIntent().getLongExtra("pallet_id", 0L);
        if (openPalletId > 0L) confirmSingle(openPalletId);
    }

    @Override protected void onResume() {
        super.onResume();
        // The list reloads on every resume so it reflects data changed while the screen was away;
        // in single-pallet mode this is skipped and the list stays empty.
        if (getIntent().getLongExtra("pallet_id", 0L) <= 0L) reload();
    }

    private void confirmSingle(long palletId) {
        repo.getPallet(palletId, pallet -> {
            if (pallet == null) { finish(); return; }
            // The dialog offers the opposite of the pallet's current state, so an archived pallet
            // gets the unarchive prompt.
            boolean toArchived = !pallet.archived;
            String label = AssetRepository.displayName(pallet.name, pallet.qrCode);
            new MaterialAlertDialogBuilder(this)
                    .setTitle(toArchived ? R.string.action_archive : R.string.action_unarchive)
                    .setMessage(toArchived
                            ? getString(R.string.pallet_archive_confirm, label)
                            : getString(R.string.pallet_unarchive_confirm, label))
                    .setPositiveButton(R.string.confirm, (d, w) -> {
                        List<Long> ids = new ArrayList<>();
                        ids.add(palletId);
                        // A count of 1 is passed to the success message since exactly one id is
                        // sent; on failure the repository's message is shown instead, and the
                        // screen closes in both cases.
                        repo.setPalletsArchived(ids, toArchived, result -> {
                            Toast.makeText(this,
                                    result.ok
                                            ? getString(toArchived ? R.string.pallet_archived_ok : R.string.pallet_unarchived_ok, 1)
                                            : result.message,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        });
                    })
                    .setNegativeButton(R.string.cancel, (d, w) -> finish())
                    .setOnCancelListener(d -> finish())
                    .show();
        });
    }

    /**
     * Picks the query from the archived-only box. Each callback replaces allLoaded rather than
     * appending, then reapplies the current filter text so a search survives the reload.
     */
    private void reload() {
        if (checkArchivedOnly.isChecked()) {
            repo.getArchivedPallets(loaded -> {
                allLoaded.clear();
                allLoaded.addAll(loaded);
                applyFilter();
            });
        } else {
            repo.getAllPallets(loaded -> {
                allLoaded.clear();
                allLoaded.addAll(loaded);
                applyFilter();
            });
        }
    }

    private void applyFilter() {
        // The query is trimmed and lower-cased in the root locale, the same way contains lowers
        // each field, so "  ABC " finds the QR code "abc-12". An empty query keeps every loaded
        // pallet.
        String q = inputFilter.getText() == null ? "" : inputFilter.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Pallet> matches = new ArrayList<>();
        for (Pallet p : allLoaded) {
            if (q.isEmpty() || matches(p, q)) matches.add(p);
        }
        // Select-all is recomputed from the adapter after each submit rather than carried over
        // from the previous list.
        adapter.submit(matches);
        resultCount.setText(getString(R.string.find_pallet_count, matches.size()));
        emptyView.setVisibility(matches.isEmpty() ? View.VISIBLE : View.GONE);
        syncSelectAll();
        updateActionButtons();
    }

    /**
     * A substring match on any one of the five fields is enough; null fields never match.
     */
    private static boolean matches(Pallet p, String q) {
        return contains(p.qrCode, q) || contains(p.name, q) || contains(p.type, q)
                || contains(p.location, q) || contains(p.client, q);
    }

    private static boolean contains(String field, String q) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(q);
    }

    private void confirmSetArchived(boolean archive) {
        // Nothing is selected, so no dialog is shown.
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(archive ? R.string.action_archive : R.string.action_unarchive)
                .setMessage(archive
                        ? getString(R.string.pallet_archive_selected_confirm, adapter.getSelectedCount())
                        : getString(R.string.pallet_unarchive_selected_confirm, adapter.getSelectedCount()))
                .setPositiveButton(R.string.confirm, (d, w) ->
                        repo.setPalletsArchived(adapter.getSelectedIds(), archive, result -> {
                            // On success, the repository's message field carries the number of
                            // changed pallets as text, which is parsed for the toast; reload then
                            // re-queries so the list reflects the new archive flags.
                            if (!result.ok) {
                                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                                return;
                            }
                            int n = Integer.parseInt(result.message);
                            Toast.makeText(this,
                                    getString(archive ? R.string.pallet_archived_ok : R.string.pallet_unarchived_ok, n),
                                    Toast.LENGTH_SHORT).show();
                            reload();
                        }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The archived-only view offers only unarchive; the full view offers only archive.
     */
    private void updateActionButtons() {
        boolean archiveView = checkArchivedOnly.isChecked();
        btnUnarchive.setVisibility(archiveView ? View.VISIBLE : View.GONE);
        btnArchive.setVisibility(archiveView ? View.GONE : View.VISIBLE);
    }

    /**
     * The checkbox is disabled when the list is empty, so select-all has nothing to act on.
     */
    private void syncSelectAll() {
        updatingSelectAll = true;
        checkSelectAll.setChecked(adapter.areAllSelected());
        updatingSelectAll = false;
        checkSelectAll.setEnabled(adapter.getItemCount() > 0);
    }

    /**
     * Tapping a row opens that pallet's history rather than toggling its selection.
     */
    @Override public void onPalletClick(Pallet pallet) {
        startActivity(PalletHistoryActivity.intent(this, pallet.id));
    }

    /**
     * The adapter reports every selection change, so the select-all box follows it; for example,
     * unticking one of three selected rows clears the box.
     */
    @Override public void onSelectionChanged(int selectedCount) {
        syncSelectAll();
    }
}
