/*
 * Archives or unarchives tanks in one of two modes, chosen by the "tank_id" extra. With a positive
 * id, onCreate goes straight to confirmSingle, which loads that tank and offers the opposite of
 * its current state in a dialog; onResume then skips the list. Otherwise reload fills allLoaded
 * with either the archived tanks or all tanks. applyFilter narrows that list by the filter text
 * into the adapter and then resyncs the select-all box and the action buttons. Confirmed batch
 * changes go through setTanksArchived, and the list is reloaded afterwards.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectableTankAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Archive / unarchive tanks — supports single-shot (via the "tank_id" extra)
 * and batch mode (with {@link SelectableTankAdapter} + 2 buttons).
 */
public class TankArchiveActivity extends AppCompatActivity implements SelectableTankAdapter.Listener {

    /**
     * No id extra, so the screen opens in batch mode with the selectable list.
     */
    public static Intent intent(Context c) { return new Intent(c, TankArchiveActivity.class); }

    public static Intent intent(Context c, long tankId) {
        Intent i = intent(c);
        i.putExtra("tank_id", tankId);
        return i;
    }

    private AssetRepository repo;
    private TextInputEditText inputFilter;
    private MaterialCheckBox checkArchivedOnly, checkSelectAll;
    private TextView resultCount, emptyView;
    private View btnUnarchive, btnArchive;
    private SelectableTankAdapter adapter;

    /**
     * Unfiltered copy of the last repository load. applyFilter always starts from it, so editing
     * the filter text needs no reload.
     */
    private final List<Tank> allLoaded = new ArrayList<>();
    /**
     * True while syncSelectAll sets the checkbox from code, so the checkbox listener doesn't push
     * that value back into the adapter as a select-all.
     */
    private boolean updatingSelectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_tank_archive);
        repo = new AssetRepository(this);

        // Pads the root by the system bar insets, because edge-to-edge drawing lets content run
        // under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.archiveRoot), (v, w) -> {
            Insets s = w.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(s.left, s.top, s.right, s.bottom);
            return w;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_archive), null, false, null);

        inputFilter = findViewById(R.id.inputFilter);
        checkArchivedOnly = findViewById(R.id.checkArchivedOnly);
        checkSelectAll = findViewById(R.id.checkSelectAll);
        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        btnUnarchive = findViewById(R.id.btnUnarchive);
        btnArchive = findViewById(R.id.btnArchive);

        adapter = new SelectableTankAdapter(this);

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        inputFilter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { applyFilter(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Toggling archived-only reloads from the repository instead of just refiltering, because
        // it changes which tanks are fetched.
        checkArchivedOnly.setOnCheckedChangeListener((b, checked) -> reload());
        checkSelectAll.setOnCheckedChangeListener((b, checked) -> {
            if (updatingSelectAll) return;
            adapter.setAllSelected(checked);
        });
        btnUnarchive.setOnClickListener(v -> confirmSetArchived(false));
        btnArchive.setOnClickListener(v -> confirmSetArchived(true));

        // The default 0 stands for an absent extra, so only a positive id selects single mode.
        long singleId = getIntent().getLongExtra("tank_id", 0);
        if (singleId > 0) confirmSingle(singleId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Batch mode reloads on every resume, so changes made in a screen opened from onTankClick
        // show on return. Single mode never loads the list.
        if (getIntent().getLongExtra("tank_id", 0) <= 0) reload();
    }

    private void confirmSingle(long id) {
        repo.getTank(id, tank -> {
            // A tank that can't be found closes the screen without any dialog.
            if (tank == null) { finish(); return; }
            boolean wasArchived = tank.archived;
            String label = AssetRepository.displayName(tank.name, tank.qrCode);
            // The dialog always offers the opposite state: an archived tank gets unarchived, an
            // active one gets archived.
            boolean willArchive = !wasArchived;
            // Confirm, cancel and dismissing the dialog all finish the activity, so single mode
            // never shows the list.
            new MaterialAlertDialogBuilder(this)
                    .setTitle(wasArchived ? R.string.action_unarchive : R.string.action_archive)
                    .setMessage(wasArchived
                            ? getString(R.string.tank_unarchive_confirm, label)
                            : getString(R.string.tank_archive_confirm, label))
                    .setPositiveButton(R.string.confirm, (d, w) -> {
                        List<Long> ids = new ArrayList<>();
                        ids.add(id);
                        repo.setTanksArchived(ids, willArchive, r -> {
                            // The success toast uses a fixed count of 1 rather than r.message. The
                            // screen finishes after the toast whether or not the change worked.
                            Toast.makeText(this, r.ok
                                    ? getString(willArchive ? R.string.tank_archived_ok : R.string.tank_unarchived_ok, 1)
                                    : r.message, Toast.LENGTH_SHORT).show();
                            finish();
                        });
                    })
                    .setNegativeButton(R.string.cancel, (d, w) -> finish())
                    .setOnCancelListener(d -> finish())
                    .show();
        });
    }

    private void reload() {
        if (checkArchivedOnly.isChecked()) {
            // Each callback clears allLoaded before adding the new list and refiltering, so one
            // load's tanks never pile onto another's.
            repo.getArchivedTanks(list -> { allLoaded.clear(); allLoaded.addAll(list); applyFilter(); });
        } else {
            repo.getAllTanks(list -> { allLoaded.clear(); allLoaded.addAll(list); applyFilter(); });
        }
    }

    private void applyFilter() {
        // The filter is trimmed and lower-cased with Locale.ROOT, and contains lower-cases fields
        // the same way. For example, typing " T1 " gives "t1", which matches a QR code "T12".
        String f = inputFilter.getText() == null ? "" : inputFilter.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Tank> filtered = new ArrayList<>();
        for (Tank t : allLoaded) {
            if (f.isEmpty() || matches(t, f)) filtered.add(t);
        }
        adapter.submit(filtered);
        resultCount.setText(getString(R.string.find_tank_count, filtered.size()));
        emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        // The visible set has just changed, so the select-all state and the buttons are
        // recomputed.
        syncSelectAll();
        updateActionButtons();
    }

    /**
     * A tank matches if any of its five text fields contains the filter; null fields simply don't
     * match.
     */
    private static boolean matches(Tank t, String f) {
        return contains(t.qrCode, f) || contains(t.name, f) || contains(t.location, f)
                || contains(t.wine, f) || contains(t.batch, f);
    }

    private static boolean contains(String s, String f) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(f);
    }

    private void confirmSetArchived(boolean archived) {
        // With nothing selected, a toast replaces the confirmation dialog.
        int n = adapter.getSelectedCount();
        if (n == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(archived ? R.string.action_archive : R.string.action_unarchive)
                .setMessage(archived
                        ? getString(R.string.tank_archive_selected_confirm, n)
                        : getString(R.string.tank_unarchive_selected_confirm, n))
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // The selected ids are read when confirm is pressed, not when the dialog was
                    // opened.
                    List<Long> ids = adapter.getSelectedIds();
                    repo.setTanksArchived(ids, archived, r -> {
                        if (!r.ok) {
                            Toast.makeText(this, r.message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // On success r.message carries the updated count, which is parsed for the
                        // toast.
                        int updated = Integer.parseInt(r.message);
                        Toast.makeText(this,
                                getString(archived ? R.string.tank_archived_ok : R.string.tank_unarchived_ok, updated),
                                Toast.LENGTH_SHORT).show();
                        // Refetches the list so it reflects the new archived state.
                        reload();
                    });
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void updateActionButtons() {
        boolean showArchived = checkArchivedOnly.isChecked(); // in "restore" mode we offer un-archive
        // Only one of the two buttons is visible at a time: unarchive while archived tanks are
        // listed, archive otherwise.
        btnUnarchive.setVisibility(showArchived ? View.VISIBLE : View.GONE);
        btnArchive.setVisibility(showArchived ? View.GONE : View.VISIBLE);
    }

    private void syncSelectAll() {
        updatingSelectAll = true;
        checkSelectAll.setChecked(adapter.areAllSelected());
        // Reset right after setChecked, because the checkbox listener runs synchronously inside
        // that call.
        updatingSelectAll = false;
        // Disabled while the adapter is empty, so select-all can't be ticked on an empty list.
        checkSelectAll.setEnabled(adapter.getItemCount() > 0);
    }

    @Override
    public void onTankClick(Tank tank) {
        // A row click opens that tank's history screen; on return, onResume reloads the list.
        startActivity(TankHistoryActivity.intent(this, tank.id));
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        // Keeps select-all in step as rows are ticked one by one. For example, it becomes checked
        // once areAllSelected reports true after the last row is picked.
        syncSelectAll();
    }
}
