/*
 * Search screen that lists tanks matching a typed or scanned query, lets the user tick several of
 * them, and opens batch screens with the ticked ids. Each query change, the find button, a scan
 * result and every onResume call search. search asks the repository and passes the list to
 * showResults, which fills the adapter, updates the count and empty state, and resyncs the
 * select-all box. The activity is the adapter's listener, so a row tap opens that tank's detail
 * screen and each selection change resyncs the box. The updatingSelectAll flag keeps a
 * programmatic change to the box from being applied back to every row.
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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectableTankAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

/** Tank search screen with multi-select and batch actions (same layout as barrel find). */
public class TankFindActivity extends AppCompatActivity implements SelectableTankAdapter.Listener {

    /**
     * Takes no extras; the screen starts with an empty query.
     */
    public static Intent intent(Context ctx) {
        return new Intent(ctx, TankFindActivity.class);
    }

    private AssetRepository repo;
    private TextInputEditText inputQuery;
    private TextView resultCount;
    private TextView emptyView;
    private RecyclerView recycler;
    private MaterialCheckBox checkSelectAll;
    private SelectableTankAdapter adapter;

    /**
     * True only while syncSelectAll sets the box. Without it, syncing a partly selected list (box
     * unchecked) would fire the listener and deselect every row.
     */
    private boolean updatingSelectAll;

    /**
     * A non-empty scanned code becomes the query and the results are refreshed; a cancelled scan
     * changes nothing.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("scanned_code");
                    if (code != null && !code.isEmpty()) {
                        inputQuery.setText(code);
                        search();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Reuses the barrel find layout, so the hint and empty texts are set to their tank
        // versions in code.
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
        hint.setText(R.string.find_tank_hint);

        inputQuery = findViewById(R.id.inputQuery);
        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        recycler = findViewById(R.id.recycler);
        checkSelectAll = findViewById(R.id.checkSelectAll);

        adapter = new SelectableTankAdapter(this);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // Searches on every keystroke, so the list follows the query as it is typed.
        inputQuery.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { search(); }
            @Override public void afterTextChanged(Editable s) { }
        });

        // A user tick on the box selects or clears all rows; changes made by syncSelectAll are
        // ignored.
        checkSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (updatingSelectAll) return;
            adapter.setAllSelected(isChecked);
        });

        findViewById(R.id.btnScanCamera).setOnClickListener(v ->
                scanLauncher.launch(new Intent(this, CodeScanActivity.class)));
        findViewById(R.id.btnFind).setOnClickListener(v -> search());

        // Tank batch actions (same panel as barrels).
        findViewById(R.id.btnBatchMove).setOnClickListener(v -> runBatchMove());
        findViewById(R.id.btnBatchAdd).setOnClickListener(v -> runBatchAdd());
        findViewById(R.id.btnBatchClean).setOnClickListener(v -> runBatchClean());
        findViewById(R.id.btnBatchTransfer).setOnClickListener(v -> runBatchTransfer());
        findViewById(R.id.btnBatchCheck).setOnClickListener(v -> runBatchCheck());

        search();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate. This call refreshes the list when returning
        // from the detail or batch screens, so edits made there show up.
        search();
    }

    private void search() {
        // Null editor text counts as an empty query; spaces are trimmed before it reaches the
        // repository.
        String raw = inputQuery.getText() == null ? "" : inputQuery.getText().toString().trim();
        repo.searchTanks(raw, this::showResults);
    }

    private void showResults(List<Tank> tanks) {
        adapter.submit(tanks);
        resultCount.setText(getString(R.string.find_tank_count, tanks.size()));
        boolean empty = tanks.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        emptyView.setText(R.string.find_tank_empty);
        recycler.setVisibility(empty ? View.GONE : View.VISIBLE);
        // Runs after submit, because areAllSelected and getItemCount read the new list.
        syncSelectAll();
    }

    /**
     * The box is enabled only when there are rows, so a tick on an empty result cannot select
     * anything.
     */
    private void syncSelectAll() {
        updatingSelectAll = true;
        checkSelectAll.setChecked(adapter.areAllSelected());
        updatingSelectAll = false;
        checkSelectAll.setEnabled(adapter.getItemCount() > 0);
    }

    /**
     * Unboxes the selected ids into a long array for the batch screens' intents, keeping the
     * adapter's order.
     */
    private long[] selectedIdArray() {
        java.util.List<Long> ids = adapter.getSelectedIds();
        long[] out = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) out[i] = ids.get(i);
        return out;
    }

    private void runBatchMove() {
        // Each batch action first requires at least one ticked tank and shows a short toast
        // otherwise.
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(TankMoveActivity.intent(this, selectedIdArray()));
    }

    private void runBatchAdd() {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(TankAddActivity.intent(this, selectedIdArray()));
    }

    private void runBatchClean() {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(TankCleanActivity.intent(this, selectedIdArray()));
    }

    private void runBatchCheck() {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(TankCheckActivity.intent(this, selectedIdArray()));
    }

    private void runBatchTransfer() {
        if (adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // The first selected tank is the transfer source.
        startActivity(TankTransferActivity.intent(this, adapter.getSelectedIds().get(0)));
    }

    @Override
    public void onTankClick(Tank t) {
        // A row tap opens the detail screen by id, whatever the row's selection state.
        startActivity(TankDetailActivity.intent(this, t.id));
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        // Keeps the box in step with single-row ticks, so ticking the last unticked row checks the
        // box when areAllSelected reports true.
        syncSelectAll();
    }
}
