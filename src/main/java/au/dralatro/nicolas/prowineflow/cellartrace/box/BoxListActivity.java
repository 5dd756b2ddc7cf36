/*
 * Lists active boxes in a searchable list, where tapping a row opens that box for editing.
 * onResume calls reload, which fetches the active boxes from the repository, keeps them in the
 * boxes field, turns each one into a title and subtitle row tagged with the Box, and hands the
 * rows to the adapter. Search text goes straight to the adapter's query. After a reload and after
 * each query change, updateEmptyState refreshes the result count and the empty view. The toolbar
 * action opens the edit screen for a new box, and the export button is hidden.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

public class BoxListActivity extends AppCompatActivity {

    /**
     * Factory used by the hub's edit entry.
     */
    public static Intent intent(Context context) {
        return new Intent(context, BoxListActivity.class);
    }

    private AssetRepository repo;
    private SimpleRowAdapter adapter;
    private TextView resultCount;
    private TextView emptyView;
    /**
     * Last loaded list; reload clears it before refilling, so entries do not pile up across
     * resumes.
     */
    private final List<Box> boxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_entity_list);
        repo = new AssetRepository(this);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.listRoot), (view, compat) -> {
            Insets insets = compat.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return compat;
        });
        // The toolbar action starts a new box with the same 0L and null arguments as the hub's
        // new-box entry.
        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.module_boxes), getString(R.string.hub_boxes_subtitle), true, () ->
                startActivity(BoxEditActivity.createIntent(this, 0L, null)));
        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        View exportButton = findViewById(R.id.btnExport);
        exportButton.setVisibility(View.GONE);

        // The tag is type-checked, so a row whose tag is not a Box does nothing when tapped; a Box
        // row opens the edit screen with that box's id.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Box) startActivity(BoxEditActivity.createIntent(this, ((Box) row.tag).id, null));
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        EditText searchInput = findViewById(R.id.searchInput);
        ImageButton clearButton = findViewById(R.id.btnClearSearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable counts as empty text, which hides the clear button and gives the
                // adapter an empty query.
                String value = s == null ? "" : s.toString();
                clearButton.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
                adapter.setQuery(value);
                // Runs after setQuery, so the count and empty view follow the rows left by the new
                // query.
                updateEmptyState();
            }
        });
        // Setting empty text fires afterTextChanged, which hides this button, resets the query and
        // refreshes the count.
        clearButton.setOnClickListener(view -> searchInput.setText(""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up boxes created or edited in the screens opened from
        // this list.
        reload();
    }

    private void reload() {
        repo.getActiveBoxes(list -> {
            boxes.clear();
            boxes.addAll(list);
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (Box entity : boxes) {
                // The title comes from displayName, which is given both the box name and its QR
                // code.
                String title = AssetRepository.displayName(entity.name, entity.qrCode);
                String subtitle = buildSubtitle(entity);
                rows.add(new SimpleRowAdapter.Row(title, subtitle, entity));
            }
            // Rows are built in the callback and submitted as one list, so the adapter gets the
            // whole set at once.
            adapter.submitRows(rows);
            updateEmptyState();
        });
    }

    private void updateEmptyState() {
        // Uses the adapter's item count, not the size of boxes, so the result count and empty view
        // match the rows the adapter reports.
        int count = adapter.getItemCount();
        resultCount.setText(getString(R.string.lookup_result_count, count));
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Joins the non-empty values of qrCode, location, cartonType and wine in that order, skipping
     * null or empty ones. For example, qrCode "B12", no location, cartonType "6x750" and wine
     * "Shiraz" give "B12 · 6x750 · Shiraz"; a box with all four empty gives "".
     */
    private static String buildSubtitle(Box entity) {
        StringBuilder subtitle = new StringBuilder();
        if (entity.qrCode != null && !entity.qrCode.isEmpty()) subtitle.append(entity.qrCode);
        if (entity.location != null && !entity.location.isEmpty()) {
            // The separator is added only when text already precedes it, so there is never a
            // leading or doubled " · ".
            if (subtitle.length() > 0) subtitle.append(" · ");
            subtitle.append(entity.location);
        }
        if (entity.cartonType != null && !entity.cartonType.isEmpty()) {
            if (subtitle.length() > 0) subtitle.append(" · ");
            subtitle.append(entity.cartonType);
        }
        if (entity.wine != null && !entity.wine.isEmpty()) {
            if (subtitle.length() > 0) subtitle.append(" · ");
            subtitle.append(entity.wine);
        }
        return subtitle.toString();
    }
}
