package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for one lookup list: shows its values, adds one through the toolbar's add button
 * and removes one after a tap and a confirmation. The module screens' spinners read the same list.
 */
public class LookupListActivity extends AppCompatActivity {

    private static final String EXTRA_CATEGORY = "lookup_category";

    private LookupCategory category;
    private SimpleRowAdapter adapter;
    private TextView resultCount;
    private TextView emptyView;

    public static Intent intent(Context context, LookupCategory category) {
        Intent i = new Intent(context, LookupListActivity.class);
        i.putExtra(EXTRA_CATEGORY, category.name());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_entity_list);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.listRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        category = LookupCategory.valueOf(getIntent().getStringExtra(EXTRA_CATEGORY));

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(category.titleRes),
                getString(R.string.lookup_manage_hint), true, this::showAddDialog);

        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        // Lookup values are not exported from here.
        findViewById(R.id.btnExport).setVisibility(View.GONE);

        // Each row's tag is the stored value, so a tap removes exactly that entry.
        adapter = new SimpleRowAdapter(row -> confirmRemove((String) row.tag));
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        EditText search = findViewById(R.id.searchInput);
        ImageButton clearSearch = findViewById(R.id.btnClearSearch);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String q = s == null ? "" : s.toString();
                clearSearch.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
                adapter.setQuery(q);
                updateEmptyState();
            }
        });
        clearSearch.setOnClickListener(v -> search.setText(""));

        reload();
    }

    private void reload() {
        List<SimpleRowAdapter.Row> rows = new ArrayList<>();
        for (String value : LookupStore.getValues(this, category)) {
            rows.add(new SimpleRowAdapter.Row(value, "", value));
        }
        adapter.submitRows(rows);
        updateEmptyState();
    }

    private void updateEmptyState() {
        int count = adapter.getItemCount();
        resultCount.setText(getString(R.string.lookup_result_count, count));
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /** R has no dialog layout for this, so the field is built here. */
    private void showAddDialog() {
        EditText input = new EditText(this);
        input.setHint(R.string.field_name);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.lookup_add)
                .setView(padded(input))
                .setPositiveButton(R.string.add, (d, w) -> {
                    // Blank values and values already in the list are ignored.
                    LookupStore.addValue(this, category, input.getText().toString());
                    reload();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmRemove(@NonNull String value) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(value)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    LookupStore.removeValue(this, category, value);
                    reload();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @NonNull
    private View padded(@NonNull View content) {
        FrameLayout frame = new FrameLayout(this);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(content);
        return frame;
    }
}
