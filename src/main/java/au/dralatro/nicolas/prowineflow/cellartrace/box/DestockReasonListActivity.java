package au.dralatro.nicolas.prowineflow.cellartrace.box;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.DestockReasonStore;
import au.dralatro.nicolas.prowineflow.cellartrace.model.DestockReason;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for the destock reasons of boxes or the send reasons of pallets: lists them,
 * adds one (with its "requires a client" flag) and removes one after a tap and a confirmation.
 */
public class DestockReasonListActivity extends AppCompatActivity {

    private static final String EXTRA_KIND = "destock_reason_kind";

    private DestockReasonStore.Kind kind;
    private SimpleRowAdapter adapter;
    private TextView resultCount;
    private TextView emptyView;

    /** The box destock reasons, the list BoxDestockActivity reads. */
    public static Intent intent(Context context) {
        return intent(context, DestockReasonStore.Kind.BOX);
    }

    public static Intent intent(Context context, DestockReasonStore.Kind kind) {
        Intent i = new Intent(context, DestockReasonListActivity.class);
        i.putExtra(EXTRA_KIND, kind.name());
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
        kind = DestockReasonStore.Kind.valueOf(getIntent().getStringExtra(EXTRA_KIND));

        boolean pallet = kind == DestockReasonStore.Kind.PALLET;
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(pallet ? R.string.setting_pallet_send_reasons : R.string.setting_destock_reasons),
                getString(pallet ? R.string.pallet_send_reason_manage_hint : R.string.destock_reason_manage_hint),
                true, this::showAddDialog);

        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        // Reasons are not exported from here.
        findViewById(R.id.btnExport).setVisibility(View.GONE);

        // Each row's tag is the reason's name, so a tap removes exactly that reason.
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
        for (DestockReason reason : DestockReasonStore.getReasons(this, kind)) {
            rows.add(new SimpleRowAdapter.Row(reason.name,
                    getString(reason.requiresClient
                            ? R.string.destock_reason_requires_client
                            : R.string.destock_reason_no_client),
                    reason.name));
        }
        adapter.submitRows(rows);
        updateEmptyState();
    }

    private void updateEmptyState() {
        int count = adapter.getItemCount();
        resultCount.setText(getString(R.string.lookup_result_count, count));
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /** R has no dialog layout for this, so the name field and the checkbox are built here. */
    private void showAddDialog() {
        EditText input = new EditText(this);
        input.setHint(R.string.destock_reason_name_hint);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        CheckBox requiresClient = new CheckBox(this);
        requiresClient.setText(R.string.destock_reason_requires_client_checkbox);

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        form.addView(input);
        form.addView(requiresClient);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.add)
                .setView(form)
                .setPositiveButton(R.string.save, (d, w) -> {
                    // A blank name or a name already listed is ignored.
                    DestockReasonStore.addReason(this, kind,
                            new DestockReason(input.getText().toString(), requiresClient.isChecked()));
                    reload();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmRemove(@NonNull String name) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(name)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    DestockReasonStore.removeReason(this, kind, name);
                    reload();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
