/*
 * Lets the user search barrels by typed text or a scanned code, tick any number of results and
 * open a batch screen for the ticked barrels. Every search path (typing, the keyboard search key,
 * the find button, a scan result, creation and each resume) ends in search(), whose repository
 * callback feeds showResults(). That refreshes the adapter, the count and the empty state, then
 * resyncs the select-all box. The adapter reports clicks and selection changes back through the
 * Listener methods. The updatingSelectAll flag keeps that box and the adapter selection from
 * driving each other in a loop.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.ActionPlaceholderActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectableBarrelAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

/**
 * Retrouver une barrique (texte ou scan) et lancer des actions sur la sélection.
 */
public class BarrelFindActivity extends AppCompatActivity
        implements SelectableBarrelAdapter.Listener {

    private AssetRepository repo;
    private TextInputEditText inputQuery;
    private TextView resultCount;
    private TextView emptyView;
    private RecyclerView recycler;
    private MaterialCheckBox checkSelectAll;
    private SelectableBarrelAdapter adapter;
    /**
     * True only while syncSelectAll() sets the box itself, so the box's listener can tell a
     * programmatic change from a user tap.
     */
    private boolean updatingSelectAll;

    /**
     * Registered as a field initializer because result launchers must exist before the activity is
     * started. A non-empty scanned code replaces the query text and runs a search.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("scanned_code");
                    if (code != null && !code.isEmpty()) {
                        inputQuery.setText(code);
                        search();
                    }
                }
            });

    /**
     * Builds the intent that opens this screen. It takes no extras, so the list starts from
     * whatever an empty query returns.
     */
    public static Intent intent(Context context) {
        return new Intent(context, BarrelFindActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_find);
        repo = new AssetRepository(this);

        // Edge-to-edge drawing puts content under the system bars, so the root is padded by the
        // bar insets to keep it clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.findRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_find), null, false, null);

        inputQuery = findViewById(R.id.inputQuery);
        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        recycler = findViewById(R.id.recycler);
        checkSelectAll = findViewById(R.id.checkSelectAll);

        adapter = new SelectableBarrelAdapter(this);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        inputQuery.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
        // Searches on every text change, so the list follows the query as the user types, with no
        // need to press search.
        inputQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                search();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Ignores changes made by syncSelectAll(). Without the guard, unticking the box because
        // one row was deselected would call setAllSelected(false) and clear every other selection.
        checkSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (updatingSelectAll) {
                return;
            }
            adapter.setAllSelected(isChecked);
        });

        findViewById(R.id.btnScanCamera).setOnClickListener(v ->
                scanLauncher.launch(new Intent(this, CodeScanActivity.class)));

        findViewById(R.id.btnFind).setOnClickListener(v -> search());
        findViewById(R.id.btnBatchMove).setOnClickListener(v -> runBatchMove());
        findViewById(R.id.btnBatchAdd).setOnClickListener(v -> runBatchAdd());
        findViewById(R.id.btnBatchClean).setOnClickListener(v -> runBatchClean());
        findViewById(R.id.btnBatchTransfer).setOnClickListener(v -> runBatchTransfer());
        findViewById(R.id.btnBatchCheck).setOnClickListener(v -> runBatchCheck());

        // Fills the list once the views and the adapter exist. The listeners above only fire
        // later.
        search();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the current query again each time the screen returns to the foreground, for example
        // when a launched batch screen closes, so the list shows the latest stored data.
        search();
    }

    /**
     * The trimmed query goes to the repository. The results come back through showResults.
     */
    private void search() {
        String query = textOf(inputQuery);
        repo.searchBarrels(query, this::showResults);
    }

    /**
     * Shows either the empty view or the list, never both. For example, 0 results hides the
     * recycler and shows the empty view.
     */
    private void showResults(List<Barrel> barrels) {
        adapter.submit(barrels);
        resultCount.setText(getString(R.string.find_barrel_count, barrels.size()));
        boolean empty = barrels.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recycler.setVisibility(empty ? View.GONE : View.VISIBLE);
        syncSelectAll();
    }

    /**
     * The box is ticked only when the adapter reports every row selected. It is disabled when
     * there are no rows, so select-all cannot be used on an empty list.
     */
    private void syncSelectAll() {
        updatingSelectAll = true;
        checkSelectAll.setChecked(adapter.areAllSelected());
        updatingSelectAll = false;
        checkSelectAll.setEnabled(adapter.getItemCount() > 0);
    }

    /**
     * Unboxes the adapter's selected ids into a primitive array for the intent extras, in the
     * order getSelectedIds() returns them.
     */
    private long[] selectedIdArray() {
        List<Long> ids = adapter.getSelectedIds();
        long[] out = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            out[i] = ids.get(i);
        }
        return out;
    }

    /**
     * Each batch action first refuses an empty selection with a short toast, so the target screen
     * never receives an empty id array.
     */
    private void runBatchMove() {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(BarrelMoveActivity.intent(this, selectedIdArray()));
    }

    private void runBatchAdd() {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(BarrelAddActivity.intent(this, selectedIdArray()));
    }

    private void runBatchClean() {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(BarrelCleanActivity.intent(this, selectedIdArray()));
    }

    private void runBatchCheck() {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(BarrelCheckActivity.intent(this, selectedIdArray()));
    }

    /**
     * Transfer takes a single barrel id, so only the first entry of the selection list is passed,
     * whatever the number of rows selected.
     */
    private void runBatchTransfer() {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(BarrelTransferActivity.intent(this, adapter.getSelectedIds().get(0)));
    }

    private void runBatchSoon(int actionTitleRes) {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = ActionPlaceholderActivity.intent(this, actionTitleRes);
        intent.putExtra("barrel_ids", selectedIdArray());
        startActivity(intent);
    }

    /**
     * Tapping a row opens that barrel's detail screen and does not change the selection.
     */
    @Override
    public void onBarrelClick(Barrel barrel) {
        startActivity(BarrelDetailActivity.intent(this, barrel.id));
    }

    /**
     * The count is not used. The box state is recomputed from the adapter instead.
     */
    @Override
    public void onSelectionChanged(int selectedCount) {
        syncSelectAll();
    }

    /**
     * A null Editable becomes "", so search() always passes a non-null string with no leading or
     * trailing spaces.
     */
    private static String textOf(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }
}
