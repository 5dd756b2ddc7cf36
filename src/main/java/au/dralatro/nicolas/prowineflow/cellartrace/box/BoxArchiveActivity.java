/*
 * Lists boxes, narrows them with a free-text filter, and lets the user tick several and archive or
 * unarchive them after a confirmation dialog. A positive box_id extra switches to a single-box
 * mode that shows one confirmation and then finishes. In list mode, reload fetches either the
 * archived boxes or all boxes into allLoaded. applyFilter then pushes the matching boxes to the
 * adapter and syncs the select-all checkbox and the visible action button. The updatingSelectAll
 * flag lets syncSelectAll set that checkbox from code without its listener changing the selection.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectableBoxAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BoxArchiveActivity extends AppCompatActivity
        implements SelectableBoxAdapter.Listener {

    /**
     * Plain list mode: with no box_id extra, onResume loads the list.
     */
    public static Intent intent(Context context) {
        return new Intent(context, BoxArchiveActivity.class);
    }

    /**
     * Single-box mode; a boxId of 0 or below behaves like list mode, because onCreate and onResume
     * both test for a value above 0.
     */
    public static Intent intent(Context context, long boxId) {
        Intent i = intent(context);
        i.putExtra("box_id", boxId);
        return i;
    }

    private AssetRepository repo;
    /**
     * Unfiltered result of the last reload; applyFilter reads from it each time, so typing in the
     * filter needs no repository call.
     */
    private final List<Box> allLoaded = new ArrayList<>();

    private TextInputEditText inputFilter;
    private MaterialCheckBox checkArchivedOnly;
    private MaterialCheckBox checkSelectAll;
    private TextView emptyView;
    private TextView resultCount;
    private View btnUnarchive;
    private View btnArchive;

    private SelectableBoxAdapter adapter;
    /**
     * True only during syncSelectAll's own setChecked call, so the select-all listener can ignore
     * that change.
     */
    private boolean updatingSelectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_box_archive);
        repo = new AssetRepository(this);

        View root = findViewById(R.id.archiveRoot);
        // Edge-to-edge drawing lets content sit under the system bars, so the root is padded by
        // their insets.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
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

        adapter = new SelectableBoxAdapter(this);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // Refilters allLoaded on every text change.
        inputFilter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // The two modes come from different repository queries, so toggling refetches rather than
        // filtering locally.
        checkArchivedOnly.setOnCheckedChangeListener((b, on) -> reload());
        checkSelectAll.setOnCheckedChangeListener((b, checked) -> {
            // Without this guard, syncSelectAll setting the box to false (say, after one row is
            // deselected) would call setAllSelected(false) and clear every other selection.
            if (updatingSelectAll) return;
            adapter.setAllSelected(checked);
        });

        btnUnarchive.setOnClickListener(v -> confirmSetArchived(false));
        btnArchive.setOnClickListener(v -> confirmSetArchived(true));

        // A default of 0 means the extra is absent.
        long singleId = getIntent().getLongExtra("box_id", 0);
        if (singleId > 0) {
            confirmSingle(singleId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same test as onCreate, so single-box mode never loads the list. List mode refetches on
        // every resume, for example after returning from BoxHistoryActivity.
        if (getIntent().getLongExtra("box_id", 0) <= 0) {
            reload();
        }
    }

    private void confirmSingle(long id) {
        // An unknown id just finishes, because there is no list to fall back to in this mode.
        repo.getBox(id, box -> {
            if (box == null) {
                finish();
                return;
            }
            boolean currentlyArchived = box.archived;
            // The dialog flips the box's current state, so the same path serves both archive and
            // unarchive.
            boolean target = !currentlyArchived;
            String name = AssetRepository.displayName(box.name, box.qrCode);
            // Confirm, cancel and dismissing the dialog all end in finish(), so the empty screen
            // is never left showing.
            new MaterialAlertDialogBuilder(this)
                    .setTitle(currentlyArchived
                            ? R.string.action_unarchive : R.string.action_archive)
                    .setMessage(currentlyArchived
                            ? getString(R.string.box_unarchive_confirm, name)
                            : getString(R.string.box_archive_confirm, name))
                    .setPositiveButton(R.string.confirm, (d, w) -> {
                        List<Long> one = new ArrayList<>();
                        one.add(id);
                        // On success the toast uses a fixed count of 1; on failure it shows the
                        // repository message. The activity finishes either way.
                        repo.setBoxesArchived(one, target, res -> {
                            Toast.makeText(this,
                                    res.ok
                                            ? getString(target
                                            ? R.string.box_archived_ok
                                            : R.string.box_unarchived_ok, 1)
                                            : res.message,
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
     * Both branches replace allLoaded wholesale; clearing first keeps a reload from duplicating
     * boxes.
     */
    private void reload() {
        if (checkArchivedOnly.isChecked()) {
            repo.getArchivedBoxes(boxes -> {
                allLoaded.clear();
                allLoaded.addAll(boxes);
                applyFilter();
            });
        } else {
            repo.getAllBoxes(boxes -> {
                allLoaded.clear();
                allLoaded.addAll(boxes);
                applyFilter();
            });
        }
    }

    private void applyFilter() {
        // The query is trimmed and lowercased with Locale.ROOT, matching how contains lowercases
        // each field, so matching ignores case whatever the device locale. Null text becomes an
        // empty query.
        String q = inputFilter.getText() == null ? ""
                : inputFilter.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Box> filtered = new ArrayList<>();
        for (Box b : allLoaded) {
            // An empty query passes every box. For example, with 10 boxes loaded and "shiraz"
            // matching 3 of them, the adapter gets 3 rows and the empty view stays hidden.
            if (q.isEmpty() || matches(b, q)) {
                filtered.add(b);
            }
        }
        adapter.submit(filtered);
        resultCount.setText(getString(R.string.find_box_count, filtered.size()));
        emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        // The row set has just changed, so the select-all state and enabled flag are recomputed.
        syncSelectAll();
        updateActionButtons();
    }

    /**
     * Case-insensitive substring match on any of six fields; for example "cellar" matches a
     * location of "Cellar B".
     */
    private static boolean matches(Box box, String q) {
        return contains(box.qrCode, q) || contains(box.name, q)
                || contains(box.cartonType, q) || contains(box.location, q)
                || contains(box.wine, q) || contains(box.batch, q);
    }

    private static boolean contains(String haystack, String q) {
        // Null fields never match.
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(q);
    }

    private void confirmSetArchived(boolean toArchive) {
        // Checked before the dialog so no empty update is sent.
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // The message count is read when the dialog opens, but getSelectedIds is read when Confirm
        // is pressed.
        new MaterialAlertDialogBuilder(this)
                .setTitle(toArchive ? R.string.action_archive : R.string.action_unarchive)
                .setMessage(toArchive
                        ? getString(R.string.box_archive_selected_confirm, adapter.getSelectedCount())
                        : getString(R.string.box_unarchive_selected_confirm, adapter.getSelectedCount()))
                .setPositiveButton(R.string.confirm, (d, w) ->
                        repo.setBoxesArchived(adapter.getSelectedIds(), toArchive, result -> {
                            // Failure shows the repository message and leaves the list and
                            // selection as they are.
                            if (!result.ok) {
                                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // On success the message carries the number of updated boxes
                            int count = Integer.parseInt(result.message);
                            Toast.makeText(this,
                                    getString(toArchive ? R.string.box_archived_ok : R.string.box_unarchived_ok,
                                            count), Toast.LENGTH_SHORT).show();
                            // Refetches so the list reflects the new archived states in the
                            // current mode.
                            reload();
                        }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Only the action that fits the current mode is shown: Unarchive in the archived-only view,
     * Archive otherwise.
     */
    private void updateActionButtons() {
        boolean archivedTab = checkArchivedOnly.isChecked();
        btnUnarchive.setVisibility(archivedTab ? View.VISIBLE : View.GONE);
        btnArchive.setVisibility(archivedTab ? View.GONE : View.VISIBLE);
    }

    /**
     * Select-all is ticked only when the adapter reports every row selected, and it is enabled
     * only when there are rows.
     */
    private void syncSelectAll() {
        updatingSelectAll = true;
        checkSelectAll.setChecked(adapter.areAllSelected());
        updatingSelectAll = false;
        checkSelectAll.setEnabled(adapter.getItemCount() > 0);
    }

    @Override
    public void onBoxClick(Box box) {
        // A row tap opens the box's history instead of changing its selection.
        startActivity(BoxHistoryActivity.intent(this, box.id));
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        // Keeps select-all in step with row ticks; unticking one row of a fully selected list
        // unticks select-all without touching the other rows.
        syncSelectAll();
    }
}
