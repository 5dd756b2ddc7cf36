/*
 * Lets the user archive or unarchive wines, in one of two modes chosen by the launch intent.
 * Without a positive wine id, onResume loads either all wines or only archived ones into
 * allLoaded. applyFilter then narrows that list with a case-insensitive text match and hands it to
 * the adapter. The batch buttons send the adapter's selected ids to the repository after a
 * confirmation dialog, then reload. With a positive id, onCreate instead looks up that one wine,
 * offers to flip its archived flag, and closes the screen whatever the user picks, while the
 * select-all box and adapter selection are kept in step through syncSelectAll and the
 * updatingSelectAll guard.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.wine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectableWineAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Archive or unarchive wines (text filter, batch select, confirmation dialog).
 */
public class WineArchiveActivity extends AppCompatActivity implements SelectableWineAdapter.Listener {

    /**
     * Read by both intent builders and both lifecycle methods; a value of 0 or less, including the
     * default 0 when the extra is absent, means list mode.
     */
    private static final String EXTRA_WINE_ID = "wine_id";

    private TextInputEditText inputFilter;
    private MaterialCheckBox checkArchivedOnly;
    private MaterialCheckBox checkSelectAll;
    private TextView resultCount;
    private TextView emptyView;
    private View btnUnarchive;
    private View btnArchive;
    private SelectableWineAdapter adapter;
    private AssetRepository repo;
    /**
     * Unfiltered result of the last reload; applyFilter rebuilds the shown list from it on each
     * keystroke without going back to the repository.
     */
    private final List<Wine> allLoaded = new ArrayList<>();
    /**
     * True only while syncSelectAll sets the select-all box from code, so the box's listener does
     * not push that change back into the adapter as a select-all or clear-all.
     */
    private boolean updatingSelectAll;

    public static Intent intent(@NonNull Context context) {
        return new Intent(context, WineArchiveActivity.class);
    }

    /**
     * Builds the single-wine mode: a positive wineId makes onCreate open the confirmation dialog
     * at once and onResume skip the list reload.
     */
    public static Intent intent(@NonNull Context context, long wineId) {
        Intent i = intent(context);
        i.putExtra(EXTRA_WINE_ID, wineId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_wine_archive);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.archiveRoot), (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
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

        adapter = new SelectableWineAdapter(this);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        inputFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Toggling archived-only refetches from the repository rather than filtering, because the
        // two states load different lists; applyFilter then swaps which batch button is visible.
        checkArchivedOnly.setOnCheckedChangeListener((b, c) -> reload());
        checkSelectAll.setOnCheckedChangeListener((button, checked) -> {
            if (updatingSelectAll) {
                return;
            }
            adapter.setAllSelected(checked);
        });
        btnUnarchive.setOnClickListener(v -> confirmSetArchived(false));
        btnArchive.setOnClickListener(v -> confirmSetArchived(true));

        // Absent extras give 0 here, so only a positive id enters single-wine mode.
        long wineId = getIntent().getLongExtra(EXTRA_WINE_ID, 0);
        if (wineId > 0) {
            confirmSingle(wineId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each return so archive changes show up. This is skipped when a positive id
        // extra was passed, because that mode never shows the list.
        if (getIntent().getLongExtra(EXTRA_WINE_ID, 0) <= 0) {
            reload();
        }
    }

    private void confirmSingle(long wineId) {
        repo.getWine(wineId, wine -> {
            if (wine == null) {
                finish();
                return;
            }
            // The offered action is the opposite of the current state: an active wine is offered
            // archiving, an archived one unarchiving.
            boolean archive = !wine.archived;
            String name = AssetRepository.displayName(wine.name, wine.qrCode);
            // Every way out of this dialog (confirm, cancel button or dismissing it) ends in
            // finish(), so the empty list screen is never left showing in this mode.
            new MaterialAlertDialogBuilder(WineArchiveActivity.this)
                    .setTitle(archive ? R.string.action_archive : R.string.action_unarchive)
                    .setMessage(archive
                            ? getString(R.string.wine_archive_confirm, name)
                            : getString(R.string.wine_unarchive_confirm, name))
                    .setPositiveButton(R.string.confirm, (d, w) -> {
                        // setWinesArchived takes a list of ids, so the single id is wrapped in
                        // one.
                        List<Long> ids = new ArrayList<>();
                        ids.add(wineId);
                        repo.setWinesArchived(ids, archive, r -> {
                            // The success toast uses a fixed count of 1; on failure the
                            // repository's message is shown instead.
                            Toast.makeText(WineArchiveActivity.this,
                                    r.ok ? getString(
                                            archive ? R.string.wine_archived_ok : R.string.wine_unarchived_ok, 1)
                                            : r.message,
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
     * Both branches replace allLoaded wholesale and then reapply the current filter text, so the
     * shown list reflects both the archived-only box and the query.
     */
    private void reload() {
        if (checkArchivedOnly.isChecked()) {
            repo.getArchivedWines(list -> {
                allLoaded.clear();
                allLoaded.addAll(list);
                applyFilter();
            });
        } else {
            repo.getAllWines(list -> {
                allLoaded.clear();
                allLoaded.addAll(list);
                applyFilter();
            });
        }
    }

    private void applyFilter() {
        // The query is trimmed and lowercased with Locale.ROOT, the same way contains lowercases
        // each field, so matching ignores case whatever the device locale; for example "  Shiraz "
        // becomes "shiraz" and matches grape varieties "SHIRAZ Viognier". A blank query keeps
        // every loaded wine.
        String q = inputFilter.getText() == null ? "" : inputFilter.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Wine> filtered = new ArrayList<>();
        for (Wine w : allLoaded) {
            if (!q.isEmpty() && !matches(w, q)) {
                continue;
            }
            filtered.add(w);
        }
        // Once the adapter holds the new list, the count, empty view, select-all state and buttons
        // are all recomputed from it.
        adapter.submit(filtered);
        resultCount.setText(getString(R.string.find_wine_count, filtered.size()));
        emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        syncSelectAll();
        updateActionButtons();
    }

    /**
     * A wine matches when any one of these nine fields contains the query as a substring; parcel,
     * block and notes are not searched.
     */
    private static boolean matches(Wine w, String q) {
        return contains(w.qrCode, q)
                || contains(w.name, q)
                || contains(w.year, q)
                || contains(w.colour, q)
                || contains(w.grapeVarieties, q)
                || contains(w.grower, q)
                || contains(w.vineyard, q)
                || contains(w.region, q)
                || contains(w.country, q);
    }

    private static boolean contains(String value, String q) {
        // A null field never matches.
        return value != null && value.toLowerCase(Locale.ROOT).contains(q);
    }

    private void confirmSetArchived(boolean archive) {
        // Without a selection no dialog is shown, only a toast.
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(archive ? R.string.action_archive : R.string.action_unarchive)
                .setMessage(archive
                        ? getString(R.string.wine_archive_selected_confirm, adapter.getSelectedCount())
                        : getString(R.string.wine_unarchive_selected_confirm, adapter.getSelectedCount()))
                .setPositiveButton(R.string.confirm, (d, w) ->
                        repo.setWinesArchived(adapter.getSelectedIds(), archive, r -> {
                            if (!r.ok) {
                                Toast.makeText(this, r.message, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // On success the repository's message carries the number of wines
                            // changed, which is parsed for the toast; the reload then drops
                            // changed wines from, or adds them to, the current view.
                            int count = Integer.parseInt(r.message);
                            Toast.makeText(this, getString(
                                    archive ? R.string.wine_archived_ok : R.string.wine_unarchived_ok, count),
                                    Toast.LENGTH_SHORT).show();
                            reload();
                        }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void updateActionButtons() {
        // The archived-only view offers only unarchive and the full view only archive.
        boolean showUnarchive = checkArchivedOnly.isChecked();
        btnUnarchive.setVisibility(showUnarchive ? View.VISIBLE : View.GONE);
        btnArchive.setVisibility(showUnarchive ? View.GONE : View.VISIBLE);
    }

    private void syncSelectAll() {
        // The guard wraps the programmatic setChecked so the checkbox listener ignores it.
        updatingSelectAll = true;
        checkSelectAll.setChecked(adapter.areAllSelected());
        updatingSelectAll = false;
        // With no rows the box is disabled, so select-all cannot be toggled over an empty list.
        checkSelectAll.setEnabled(adapter.getItemCount() > 0);
    }

    @Override
    public void onWineClick(Wine wine) {
        // Tapping a row opens that wine's history screen.
        startActivity(WineHistoryActivity.intent(this, wine.id));
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        syncSelectAll();
    }
}
