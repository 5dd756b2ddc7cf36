/*
 * Lists all racks with a text filter, in one of two modes set by the launching intent. In browse
 * mode, tapping a row opens the rack editor and the toolbar offers a create action. In pick mode,
 * tapping a row returns that rack's id to the caller and closes the screen. Rows are fetched again
 * on every resume, and filtering is passed to the adapter. The result count and empty view are
 * refreshed both after a reload and after each query change.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.rack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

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
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste et recherche des casiers.
 */
public class RackListActivity extends AppCompatActivity {

    public static final String EXTRA_PICK_MODE = "pick_mode";
    /**
     * Key under which pick mode returns the chosen rack's id with RESULT_OK.
     */
    public static final String EXTRA_PICKED_ID = "picked_rack_id";

    public static Intent intent(Context context) {
        return new Intent(context, RackListActivity.class);
    }

    /**
     * For callers expecting a result: the list opens in pick mode and replies with
     * EXTRA_PICKED_ID.
     */
    public static Intent pickIntent(Context context) {
        Intent intent = intent(context);
        intent.putExtra(EXTRA_PICK_MODE, true);
        return intent;
    }

    private AssetRepository repo;
    private SimpleRowAdapter adapter;
    private TextView emptyView;
    private TextView resultCount;
    private boolean pickMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_entity_list);
        // Defaults to false, so a plain intent opens browse mode.
        pickMode = getIntent().getBooleanExtra(EXTRA_PICK_MODE, false);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.listRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // Pick mode shows the selection title and passes false where browse mode passes true ahead
        // of the create callback.
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(pickMode ? R.string.select_rack : R.string.module_racks),
                getString(R.string.hub_racks_subtitle),
                !pickMode,
                () -> startActivity(RackEditActivity.createIntent(this, 0L, null)));

        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        View exportBtn = findViewById(R.id.btnExport);
        // This shared list layout has an export button, which this screen hides.
        exportBtn.setVisibility(View.GONE);

        adapter = new SimpleRowAdapter(row -> {
            // Each row's tag is set to its Rack in reload; a row without one is ignored.
            if (!(row.tag instanceof Rack)) {
                return;
            }
            Rack rack = (Rack) row.tag;
            // In pick mode the chosen id goes back to the caller and the list closes. In browse
            // mode the list stays open underneath the editor.
            if (pickMode) {
                Intent result = new Intent();
                result.putExtra(EXTRA_PICKED_ID, rack.id);
                setResult(RESULT_OK, result);
                finish();
            } else {
                startActivity(RackEditActivity.createIntent(this, rack.id, null));
            }
        });

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        EditText searchInput = findViewById(R.id.searchInput);
        ImageButton clearSearch = findViewById(R.id.btnClearSearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable is treated as an empty query.
                String query = s == null ? "" : s.toString();
                // The clear button is shown only while there is text to clear.
                clearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                adapter.setQuery(query);
                updateEmptyState();
            }
        });
        // Setting empty text fires afterTextChanged, which resets the adapter query and hides this
        // button.
        clearSearch.setOnClickListener(v -> searchInput.setText(""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, not only in onCreate, picks up racks created or edited in the editor
        // once the user comes back.
        reload();
    }

    private void reload() {
        repo.getAllRacks(racks -> {
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (Rack rack : racks) {
                // Each row has the display name as title, the repository's rack subtitle below it
                // and the rack itself as tag for the click handler.
                rows.add(new SimpleRowAdapter.Row(
                        AssetRepository.displayName(rack.name, rack.qrCode),
                        AssetRepository.subtitleRack(rack),
                        rack));
            }
            adapter.submitRows(rows);
            // Runs after submitRows so the count reads the adapter's new contents.
            updateEmptyState();
        });
    }

    private void updateEmptyState() {
        // The count comes from the adapter's item count, not the raw rack list, and is used for
        // both the count text and the empty view.
        int count = adapter.getItemCount();
        resultCount.setText(getString(R.string.lookup_result_count, count));
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }
}
