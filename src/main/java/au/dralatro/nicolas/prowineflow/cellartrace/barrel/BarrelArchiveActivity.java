/*
 * Lets the user archive or unarchive barrels in bulk from a list that can be filtered and
 * multi-selected. When started with a positive barrel_id extra, it instead asks once to flip that
 * barrel's current state and then closes. In list mode, reload fills allLoaded from repo with
 * either the archived barrels or all barrels. applyFilter then builds everything shown from that
 * list: the adapter's rows, the count, the empty view, the select-all box and which action button
 * is visible. Reload runs on resume, when the archived-only box changes and after a successful
 * batch change.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectableBarrelAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Fass archivieren oder dearchivieren (Auswahl aus der Liste). */
public class BarrelArchiveActivity extends AppCompatActivity
        implements SelectableBarrelAdapter.Listener {

    private TextInputEditText inputFilter;
    private MaterialCheckBox checkArchivedOnly;
    private MaterialCheckBox checkSelectAll;
    private TextView resultCount;
    private TextView emptyView;
    private View btnUnarchive;
    private View btnArchive;

    private SelectableBarrelAdapter adapter;
    /**
     * Holds the last unfiltered result from repo. Filtering always starts from this list, so
     * narrowing and then widening the query needs no new load.
     */
    private final List<Barrel> allLoaded = new ArrayList<>();
    private AssetRepository repo;
    /**
     * True while syncSelectAll sets the select-all box itself, so its listener can tell that
     * change from a user tap.
     */
    private boolean updatingSelectAll;

    public static Intent intent(Context context) {
        return new Intent(context, BarrelArchiveActivity.class);
    }

    public static Intent intent(Context context, long barrelId) {
        Intent i = intent(context);
        i.putExtra("barrel_id", barrelId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_archive);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.archiveRoot), (v, insets) -> {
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

        adapter = new SelectableBarrelAdapter(this);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        inputFilter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        checkArchivedOnly.setOnCheckedChangeListener((b, v) -> reload());
        checkSelectAll.setOnCheckedChangeListener((b, v) -> {
            if (updatingSelectAll) return;
            adapter.setAllSelected(v);
        });

        btnUnarchive.setOnClickListener(v -> confirmSetArchived(false));
        btnArchive.setOnClickListener(v -> confirmSetArchived(true));

        // getLongExtra returns 0 when the extra is absent, so only a positive id selects
        // single-barrel mode.
        long singleId = getIntent().getLongExtra("barrel_id", 0);
        if (singleId > 0) {
            confirmSingle(singleId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is loaded again on every resume, but only when no positive barrel_id was passed.
        if (getIntent().getLongExtra("barrel_id", 0) <= 0) {
            reload();
        }
    }

    private void confirmSingle(long barrelId) {
        repo.getBarrel(barrelId, barrel -> {
            if (barrel == null) {
                finish();
                return;
            }
            // The action is the opposite of the stored flag: an archived barrel is offered for
            // unarchiving and the other way round.
            boolean toArchive = !barrel.archived;
            String label = AssetRepository.displayName(barrel.name, barrel.qrCode);
            // Every way out of this dialog ends the activity. The negative button only dismisses
            // without cancelling, so it calls finish itself, while the cancel listener covers back
            // presses and taps outside the dialog.
            new MaterialAlertDialogBuilder(this)
                    .setTitle(toArchive ? R.string.action_archive : R.string.action_unarchive)
                    .setMessage(toArchive
                            ? getString(R.string.barrel_archive_confirm, label)
                            : getString(R.string.barrel_unarchive_confirm, label))
                    .setPositiveButton(R.string.confirm, (d, w) -> {
                        List<Long> ids = new ArrayList<>();
                        ids.add(barrelId);
                        repo.setBarrelsArchived(ids, toArchive, result -> {
                            Toast.makeText(this,
                                    result.ok
                                            ? getString(toArchive ? R.string.barrel_archived_ok : R.string.barrel_unarchived_ok, 1)
                                            : result.message,
                                    Toast.LENGTH_SHORT).show();
                            // Finishes whether or not the change succeeded. On failure the toast
                            // shows result.message in place of the count, which is fixed at 1
                            // here.
                            finish();
                        });
                    })
                    .setNegativeButton(R.string.cancel, (d, w) -> finish())
                    .setOnCancelListener(d -> finish())
                    .show();
        });
    }

    private void reload() {
        // Both branches replace allLoaded completely before filtering, so no rows from the other
        // view remain.
        if (checkArchivedOnly.isChecked()) {
            repo.getArchivedBarrels(list -> {
                allLoaded.clear();
                allLoaded.addAll(list);
                applyFilter();
            });
        } else {
            repo.getAllBarrels(list -> {
                allLoaded.clear();
                allLoaded.addAll(list);
                applyFilter();
            });
        }
    }

    private void applyFilter() {
        // The query and the fields are lowercased with Locale.ROOT, so matching does not depend on
        // the device language. An empty or null query keeps every loaded barrel.
        String q = inputFilter.getText() == null
                ? "" : inputFilter.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Barrel> out = new ArrayList<>();
        for (Barrel b : allLoaded) {
            if (!q.isEmpty() && !matches(b, q)) {
                continue;
            }
            out.add(b);
        }
        adapter.submit(out);
        resultCount.setText(getString(R.string.find_barrel_count, out.size()));
        emptyView.setVisibility(out.isEmpty() ? View.VISIBLE : View.GONE);
        syncSelectAll();
        updateActionButtons();
    }

    private static boolean matches(Barrel b, String q) {
        // A barrel matches when any of the five fields contains the query. For example, the query
        // b12 matches a barrel whose qrCode is B12-A or whose location is Cellar b12.
        return contains(b.qrCode, q) || contains(b.name, q) || contains(b.location, q)
                || contains(b.wine, q) || contains(b.batch, q);
    }

    private static boolean contains(String field, String q) {
        // A null field never matches, so it can't make a barrel appear for a non-empty query.
        return field != null && field.toLowerCase(Locale.ROOT).contains(q);
    }

    private void confirmSetArchived(boolean archive) {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // The message shows the selected count when the dialog opens, but the ids are read only
        // when Confirm is pressed.
        new MaterialAlertDialogBuilder(this)
                .setTitle(archive ? R.string.action_archive : R.string.action_unarchive)
                .setMessage(archive
                        ? getString(R.string.barrel_archive_selected_confirm, adapter.getSelectedCount())
                        : getString(R.string.barrel_unarchive_selected_confirm, adapter.getSelectedCount()))
                .setPositiveButton(R.string.confirm, (d, w) ->
                        repo.setBarrelsArchived(adapter.getSelectedIds(), archive, result -> {
                            if (!result.ok) {
                                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // As in the single path, a successful result carries the number of
                            // changed barrels in message as a decimal string.
                            int n = Integer.parseInt(result.message);
                            Toast.makeText(this,
                                    getString(archive ? R.string.barrel_archived_ok : R.string.barrel_unarchived_ok, n),
                                    Toast.LENGTH_SHORT).show();
                            reload();
                        }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void updateActionButtons() {
        // Only one action button shows at a time: unarchive when viewing archived barrels, archive
        // otherwise.
        boolean archived = checkArchivedOnly.isChecked();
        btnUnarchive.setVisibility(archived ? View.VISIBLE : View.GONE);
        btnArchive.setVisibility(archived ? View.GONE : View.VISIBLE);
    }

    private void syncSelectAll() {
        // setChecked fires the select-all listener. Without the flag, deselecting one of three
        // rows would uncheck the box, and that listener would then clear the other two as well.
        updatingSelectAll = true;
        checkSelectAll.setChecked(adapter.areAllSelected());
        updatingSelectAll = false;
        // The box is disabled when the filtered list is empty, since there is nothing to select.
        checkSelectAll.setEnabled(adapter.getItemCount() > 0);
    }

    @Override
    public void onBarrelClick(Barrel barrel) {
        startActivity(BarrelHistoryActivity.intent(this, barrel.id));
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        // Keeps the select-all box in step with selections made row by row.
        syncSelectAll();
    }
}
