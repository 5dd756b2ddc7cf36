/*
 * Lets the user archive or unarchive racks in bulk, or toggle one rack directly. In list mode,
 * onResume and the archived-only checkbox call reload, which fetches either archived racks or all
 * racks into allLoaded. applyFilter then narrows that cache by the text filter, feeds the adapter,
 * and refreshes the count, empty view, select-all box and action buttons. Selection lives in the
 * adapter and reports back through onSelectionChanged. When started with a positive rack id, the
 * list is never loaded: confirmSingle shows one dialog and every outcome finishes the activity.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.rack;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectableRackAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Permet d'archiver/désarchiver des racks à la chaîne (sélections multiples via
 * CheckBox + filtre par texte).
 */
public class RackArchiveActivity extends AppCompatActivity
        implements SelectableRackAdapter.Listener {

    /**
     * Key for a single rack id. A value above zero switches onCreate to the one-dialog toggle mode
     * and stops onResume from loading the list. The batch scan base reads the same "rack_id" key
     * as a literal.
     */
    public static final String EXTRA_RACK_ID = "rack_id";

    public static Intent intent(Context context) {
        return new Intent(context, RackArchiveActivity.class);
    }

    /**
     * Only a rackId greater than zero triggers the direct toggle; 0 or a negative id opens the
     * normal list, the same as intent(context).
     */
    public static Intent intent(Context context, long rackId) {
        Intent i = intent(context);
        i.putExtra(EXTRA_RACK_ID, rackId);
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

    private SelectableRackAdapter adapter;
    /**
     * Unfiltered result of the last reload for the current archived-only mode; typing in the
     * filter re-filters this cache without another repository query.
     */
    private final List<Rack> allLoaded = new ArrayList<>();
    /**
     * Set while syncSelectAll changes the select-all box from code, so its listener does not push
     * that state back into the adapter. Without it, deselecting one row would uncheck the box, and
     * the listener would then clear every selection.
     */
    private boolean updatingSelectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_rack_archive);
        repo = new AssetRepository(this);

        // EdgeToEdge lets content draw under the system bars, so the root is padded by their
        // insets to keep the toolbar and buttons clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.archiveRoot),
                (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.action_archive), null, false, null);

        inputFilter = findViewById(R.id.inputFilter);
        checkArchivedOnly = findViewById(R.id.checkArchivedOnly);
        checkSelectAll = findViewById(R.id.checkSelectAll);
        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        btnUnarchive = findViewById(R.id.btnUnarchive);
        btnArchive = findViewById(R.id.btnArchive);

        adapter = new SelectableRackAdapter(this);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // Re-filters on every text change, working on allLoaded only.
        inputFilter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Switching modes re-queries the repository; applyFilter then also flips which action
        // button is shown.
        checkArchivedOnly.setOnCheckedChangeListener((b, checked) -> reload());
        checkSelectAll.setOnCheckedChangeListener((b, checked) -> {
            if (updatingSelectAll) return;
            adapter.setAllSelected(checked);
        });

        btnUnarchive.setOnClickListener(v -> confirmSetArchived(false));
        btnArchive.setOnClickListener(v -> confirmSetArchived(true));

        // The list is not loaded here; onResume does it, which also refreshes it after returning
        // from the history screen.
        long intentId = getIntent().getLongExtra(EXTRA_RACK_ID, 0);
        if (intentId > 0) {
            confirmSingle(intentId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pas en mode "archivage direct" : on (re)charge la liste.
        if (getIntent().getLongExtra(EXTRA_RACK_ID, 0) <= 0) {
            reload();
        }
    }

    private void confirmSingle(long rackId) {
        // Toggles the rack's current state. A missing rack, the negative button, a cancel and the
        // end of the update all call finish, so the activity never stays open in this mode.
        repo.getRack(rackId, rack -> {
            if (rack == null) {
                finish();
                return;
            }
            boolean willArchive = !rack.archived;
            String label = AssetRepository.displayName(rack.name, rack.qrCode);
            new MaterialAlertDialogBuilder(this)
                    .setTitle(rack.archived ? R.string.action_unarchive : R.string.action_archive)
                    .setMessage(rack.archived
                            ? getString(R.string.rack_unarchive_confirm, label)
                            : getString(R.string.rack_archive_confirm, label))
                    .setPositiveButton(R.string.confirm, (d, w) -> {
                        List<Long> ids = new ArrayList<>();
                        ids.add(rackId);
                        // The success text uses a fixed count of 1 because exactly one id is sent;
                        // on failure the repository's message is shown as is.
                        repo.setRacksArchived(ids, willArchive, result -> {
                            Toast.makeText(this,
                                    result.ok
                                            ? getString(willArchive
                                                    ? R.string.rack_archived_ok
                                                    : R.string.rack_unarchived_ok, 1)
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
     * Both branches fully replace allLoaded before filtering, so racks that no longer fit the mode
     * disappear rather than pile up.
     */
    private void reload() {
        boolean archivedOnly = checkArchivedOnly.isChecked();
        if (archivedOnly) {
            repo.getArchivedRacks(list -> {
                allLoaded.clear();
                allLoaded.addAll(list);
                applyFilter();
            });
        } else {
            repo.getAllRacks(list -> {
                allLoaded.clear();
                allLoaded.addAll(list);
                applyFilter();
            });
        }
    }

    /**
     * The query is trimmed and lower-cased with Locale.ROOT to match contains. For example, " A12
     * " becomes "a12" and keeps a rack whose qrCode is "RACK-A12-03". An empty query keeps every
     * loaded rack.
     */
    private void applyFilter() {
        String query = inputFilter.getText() == null
                ? "" : inputFilter.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Rack> filtered = new ArrayList<>();
        for (Rack r : allLoaded) {
            if (query.isEmpty() || matches(r, query)) {
                filtered.add(r);
            }
        }
        adapter.submit(filtered);
        resultCount.setText(getString(R.string.find_rack_count, filtered.size()));
        emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        syncSelectAll();
        updateActionButtons();
    }

    /**
     * A rack matches when the query is a substring of its QR code, name or location.
     */
    private static boolean matches(Rack r, String q) {
        return contains(r.qrCode, q) || contains(r.name, q) || contains(r.location, q);
    }

    /**
     * Null fields never match; the value is lower-cased with the same locale as the query, so the
     * comparison ignores case.
     */
    private static boolean contains(String value, String q) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(q);
    }

    private void confirmSetArchived(boolean willArchive) {
        // With nothing selected, no dialog opens.
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected_rack, Toast.LENGTH_SHORT).show();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(willArchive ? R.string.action_archive : R.string.action_unarchive)
                .setMessage(willArchive
                        ? getString(R.string.rack_archive_selected_confirm, adapter.getSelectedCount())
                        : getString(R.string.rack_unarchive_selected_confirm, adapter.getSelectedCount()))
                .setPositiveButton(R.string.confirm, (d, w) ->
                        repo.setRacksArchived(adapter.getSelectedIds(), willArchive, result -> {
                            // On success, message has to hold the changed count as a decimal
                            // string, because Integer.parseInt reads it for the toast's quantity
                            // and would throw otherwise.
                            if (!result.ok) {
                                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                                return;
                            }
                            int n = Integer.parseInt(result.message);
                            Toast.makeText(this,
                                    getString(willArchive
                                            ? R.string.rack_archived_ok
                                            : R.string.rack_unarchived_ok, n),
                                    Toast.LENGTH_SHORT).show();
                            // Recharge la liste (les racks qui changent d'archive
                            // disparaissent du filtre courant).
                            reload();
                        }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void updateActionButtons() {
        boolean archivedOnly = checkArchivedOnly.isChecked();
        // En mode "archivés uniquement", on ne propose que le désarchivage et
        // inversement.
        btnUnarchive.setVisibility(archivedOnly ? View.VISIBLE : View.GONE);
        btnArchive.setVisibility(archivedOnly ? View.GONE : View.VISIBLE);
    }

    /**
     * Also disables the box when the filtered list is empty, so select-all cannot act on nothing.
     */
    private void syncSelectAll() {
        updatingSelectAll = true;
        checkSelectAll.setChecked(adapter.areAllSelected());
        updatingSelectAll = false;
        checkSelectAll.setEnabled(adapter.getItemCount() > 0);
    }

    @Override
    public void onRackClick(Rack rack) {
        // Tap simple : on ouvre l'historique.
        startActivity(RackHistoryActivity.intent(this, rack.id));
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        syncSelectAll();
    }
}
