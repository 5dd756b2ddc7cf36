/*
 * Finds racks by typed or scanned text and lets the user open one for editing or select several
 * for a batch move. Every search passes the trimmed query to repo.searchRacks, and the results
 * arrive in showResults. showResults refreshes the adapter, the count, the empty view and the
 * select-all box. The screen reuses a shared find layout and hides all the batch buttons except
 * move. The updatingSelectAll flag keeps programmatic changes to the select-all box from selecting
 * or clearing every row.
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
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectableRackAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

/**
 * As the adapter's listener, this activity receives row taps in onRackClick and selection changes
 * in onSelectionChanged.
 */
public class RackFindActivity extends AppCompatActivity implements SelectableRackAdapter.Listener {

    public static Intent intent(Context context) {
        return new Intent(context, RackFindActivity.class);
    }

    private AssetRepository repo;
    private TextInputEditText inputQuery;
    private TextView resultCount;
    private TextView emptyView;
    private RecyclerView recycler;
    private MaterialCheckBox checkSelectAll;
    private SelectableRackAdapter adapter;
    /**
     * True only while syncSelectAll sets the box, so the check listener can tell its own updates
     * from user taps.
     */
    private boolean updatingSelectAll;

    /**
     * A non-empty scanned code replaces the query text and runs a search.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        String scanned = result.getData().getStringExtra("scanned_code");
                        if (scanned != null && !scanned.isEmpty()) {
                            inputQuery.setText(scanned);
                            search();
                        }
                    }
                });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_find);

        repo = new AssetRepository(this);

        View root = findViewById(R.id.findRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.action_find), null, false, null);

        TextView hint = findViewById(R.id.findHint);
        hint.setText(R.string.find_rack_list_hint);

        inputQuery = findViewById(R.id.inputQuery);
        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        recycler = findViewById(R.id.recycler);
        checkSelectAll = findViewById(R.id.checkSelectAll);

        adapter = new SelectableRackAdapter(this);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // Every text change starts a new repository search, and each result list is shown when its
        // callback arrives.
        inputQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                search();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Ignores changes made by syncSelectAll. A user tap selects or clears every listed row.
        checkSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (updatingSelectAll) {
                return;
            }
            adapter.setAllSelected(isChecked);
        });

        findViewById(R.id.btnScanCamera).setOnClickListener(
            v -> scanLauncher.launch(new Intent(this, CodeScanActivity.class)));
        findViewById(R.id.btnFind).setOnClickListener(v -> search());
        findViewById(R.id.btnBatchMove).setOnClickListener(v -> runBatchMove());

        // These batch actions belong to the shared layout but do not apply to racks, so only move
        // stays visible.
        findViewById(R.id.btnBatchAdd).setVisibility(View.GONE);
        findViewById(R.id.btnBatchClean).setVisibility(View.GONE);
        findViewById(R.id.btnBatchTransfer).setVisibility(View.GONE);
        findViewById(R.id.btnBatchCheck).setVisibility(View.GONE);

        // onResume also searches, so the list is refreshed after returning from the edit or move
        // screens.
        search();
    }

    @Override
    protected void onResume() {
        super.onResume();
        search();
    }

    private void search() {
        // A null Editable is searched as an empty query.
        String query = inputQuery.getText() == null ? "" : inputQuery.getText().toString().trim();
        repo.searchRacks(query, this::showResults);
    }

    private void showResults(List<Rack> results) {
        adapter.submit(results);
        resultCount.setText(getString(R.string.find_rack_count, results.size()));
        boolean empty = results.isEmpty();
        // The empty message and the list are shown in turn, never both, depending on whether any
        // rows came back.
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        emptyView.setText(R.string.find_rack_empty);
        recycler.setVisibility(empty ? View.GONE : View.VISIBLE);
        syncSelectAll();
    }

    // Updates the select-all box without triggering its listener.
    private void syncSelectAll() {
        updatingSelectAll = true;
        // The box is checked when the adapter reports every row selected, then it is disabled when
        // there are no rows.
        checkSelectAll.setChecked(adapter.areAllSelected());
        updatingSelectAll = false;
        checkSelectAll.setEnabled(adapter.getItemCount() > 0);
    }

    /**
     * Converts the adapter's List<Long> into the primitive array the move intent takes. For
     * example, [4, 9] becomes {4, 9}.
     */
    private long[] selectedIdArray() {
        List<Long> ids = adapter.getSelectedIds();
        long[] array = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            array[i] = ids.get(i);
        }
        return array;
    }

    private void runBatchMove() {
        // With nothing selected, a toast is shown and the move screen is not opened.
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(RackMoveActivity.intent(this, selectedIdArray()));
    }

    @Override
    public void onRackClick(Rack rack) {
        // Passes a null prefill, so the edit form shows the QR stored on the rack.
        startActivity(RackEditActivity.createIntent(this, rack.id, null));
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        // Keeps the select-all box in step when rows are toggled one at a time.
        syncSelectAll();
    }
}
