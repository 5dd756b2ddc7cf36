/*
 * Edits one DestockReasonStore list, either box destock reasons or pallet send reasons, through
 * EditableListActivity. The kind arrives as an enum name in the intent and picks the title, the
 * hint and the stored list. Rows show each reason's name with a line saying whether it needs a
 * client. The add dialog collects a name and that flag, and removal goes to the store by name.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.DestockReasonStore;
import au.dralatro.nicolas.prowineflow.cellartrace.model.DestockReason;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.EditableListActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for the destock reasons of boxes or the send reasons of pallets: lists them,
 * adds one (with its "requires a client" flag) and removes one after a tap and a confirmation.
 */
public class DestockReasonListActivity extends EditableListActivity {

    /**
     * Extra key shared by both intent() overloads and onCreate.
     */
    private static final String EXTRA_KIND = "destock_reason_kind";

    private DestockReasonStore.Kind kind;

    /** The box destock reasons, the list BoxDestockActivity reads. */
    public static Intent intent(Context context) {
        // The one-argument form defaults to the BOX list.
        return intent(context, DestockReasonStore.Kind.BOX);
    }

    /**
     * The kind is passed by enum name and parsed with valueOf in onCreate, so a missing or unknown
     * name throws there.
     */
    public static Intent intent(Context context, DestockReasonStore.Kind kind) {
        Intent i = new Intent(context, DestockReasonListActivity.class);
        i.putExtra(EXTRA_KIND, kind.name());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kind = DestockReasonStore.Kind.valueOf(getIntent().getStringExtra(EXTRA_KIND));
        // Every kind other than PALLET uses the box-destock title and hint.
        boolean pallet = kind == DestockReasonStore.Kind.PALLET;
        setUpList(getString(pallet ? R.string.setting_pallet_send_reasons : R.string.setting_destock_reasons),
                getString(pallet ? R.string.pallet_send_reason_manage_hint : R.string.destock_reason_manage_hint));
    }

    @NonNull
    @Override
    protected List<SimpleRowAdapter.Row> rows() {
        List<SimpleRowAdapter.Row> rows = new ArrayList<>();
        for (DestockReason reason : DestockReasonStore.getReasons(this, kind)) {
            // The reason's name is the row title and the row key. The second line states the
            // client rule.
            rows.add(new SimpleRowAdapter.Row(reason.name,
                    getString(reason.requiresClient
                            ? R.string.destock_reason_requires_client
                            : R.string.destock_reason_no_client),
                    reason.name));
        }
        return rows;
    }

    @Override
    protected void showAddDialog() {
        EditText input = nameField(R.string.destock_reason_name_hint);
        // The checkbox sets requiresClient on the new reason. It starts unchecked, so a reason
        // needs no client unless the box is ticked.
        CheckBox requiresClient = new CheckBox(this);
        requiresClient.setText(R.string.destock_reason_requires_client_checkbox);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.add)
                .setView(dialogForm(input, requiresClient))
                .setPositiveButton(R.string.save, (d, w) -> {
                    // A blank name or a name already listed is ignored.
                    DestockReasonStore.addReason(this, kind,
                            new DestockReason(input.getText().toString(), requiresClient.isChecked()));
                    // Reloading shows the stored list, which is unchanged when the store ignored a
                    // blank or duplicate name.
                    reload();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void remove(@NonNull String name) {
        // The store removes entries whose name equals this one exactly, while adding rejects
        // duplicates ignoring case.
        DestockReasonStore.removeReason(this, kind, name);
    }
}
