/*
 * Lists active pallets with a search box; tapping a row opens that pallet in the edit screen.
 * reload, run on every resume, fetches active pallets and turns each into a row with a title, a
 * subtitle and the Pallet itself as tag, then submits the rows to the adapter. Typing passes the
 * query to the adapter. After both reloads and query changes, updateEmptyState recomputes the
 * result count and empty view from the adapter's item count, so both follow whatever rows the
 * adapter reports.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

public class PalletListActivity extends AppCompatActivity {

    public static Intent intent(Context context) {
        return new Intent(context, PalletListActivity.class);
    }

    private AssetRepository repo;
    private SimpleRowAdapter adapter;
    private TextView resultCount;
    private TextView emptyView;
    /**
     * Last result of getActivePallets, cleared and refilled in full on each reload.
     */
    private final List<Pallet> pallets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_entity_list);

        repo = new AssetRepository(this);

        View root = findViewById(R.id.listRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // The toolbar action opens the edit screen with id 0L, the same call as the hub's New
        // entry.
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.module_pallets),
                getString(R.string.hub_pallets_subtitle),
                true,
                () -> startActivity(PalletEditActivity.createIntent(this, 0L, null)));

        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        View btnExport = findViewById(R.id.btnExport);
        // Export is hidden on this screen.
        btnExport.setVisibility(View.GONE);

        // Rows carry their Pallet as tag. The instanceof check ignores any row without one and
        // gets the id to edit.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Pallet) {
                startActivity(PalletEditActivity.createIntent(this, ((Pallet) row.tag).id, null));
            }
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        EditText searchInput = findViewById(R.id.searchInput);
        ImageButton btnClear = findViewById(R.id.btnClearSearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable counts as empty text. The clear button shows only when there is
                // text to clear.
                String q = s == null ? "" : s.toString();
                btnClear.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
                // The count and empty view are recomputed right after the query changes, so they
                // match the adapter's item count for the new query.
                adapter.setQuery(q);
                updateEmptyState();
            }
        });
        // Setting empty text triggers afterTextChanged, which hides the button and resets the
        // query.
        btnClear.setOnClickListener(v -> searchInput.setText(""));
    }

    /**
     * Reloads on every resume so edits made in the edit screen appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        repo.getActivePallets(list -> {
            pallets.clear();
            pallets.addAll(list);
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (Pallet pallet : pallets) {
                String title = AssetRepository.displayName(pallet.name, pallet.qrCode);
                String subtitle = buildSubtitle(pallet);
                rows.add(new SimpleRowAdapter.Row(title, subtitle, pallet));
            }
            adapter.submitRows(rows);
            updateEmptyState();
        });
    }

    /**
     * Reads the count from the adapter, not from pallets. With 0 items the empty view shows, and
     * the result count formats 0.
     */
    private void updateEmptyState() {
        int count = adapter.getItemCount();
        resultCount.setText(getString(R.string.lookup_result_count, count));
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Joins the non-empty QR code, type, location and client with " · ". For example, QR "P1", no
     * type and location "A3" give "P1 · A3". A pallet with none of these gives "". Only isEmpty is
     * checked, so whitespace-only values are kept.
     */
    private static String buildSubtitle(Pallet pallet) {
        StringBuilder sb = new StringBuilder();
        if (pallet.qrCode != null && !pallet.qrCode.isEmpty()) {
            sb.append(pallet.qrCode);
        }
        if (pallet.type != null && !pallet.type.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(pallet.type);
        }
        if (pallet.location != null && !pallet.location.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(pallet.location);
        }
        if (pallet.client != null && !pallet.client.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(pallet.client);
        }
        return sb.toString();
    }
}
