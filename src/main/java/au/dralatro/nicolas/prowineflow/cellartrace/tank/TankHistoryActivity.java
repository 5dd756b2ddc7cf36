/*
 * Shows one tank's details and its event history, chosen by an id passed in the launch intent or
 * by a code scanned with the camera or typed by hand. Both code paths go through lookup, and the
 * id path goes through loadTank; each asks AssetRepository for the tank, then calls bindTank to
 * fill the detail block and loadEvents to fill the list. The tankId field links these steps: it is
 * set from the extra or the found tank, and loadEvents reads it to fetch that tank's events.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.TankEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TankHistoryActivity extends AppCompatActivity {

    /**
     * Read in onCreate with a default of 0, so an intent without this extra leaves the screen
     * showing its hint until a code is scanned or entered.
     */
    public static final String EXTRA_TANK_ID = "tank_id";

    private AssetRepository repo;
    private View detailBlock;
    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;
    private TextView eventsTitle;
    private TextView historyHint;
    private TextView emptyView;
    private SimpleRowAdapter adapter;

    private long tankId;

    public static Intent intent(Context context) {
        return new Intent(context, TankHistoryActivity.class);
    }

    public static Intent intent(Context context, long tankId) {
        Intent i = intent(context);
        i.putExtra(EXTRA_TANK_ID, tankId);
        return i;
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which the result API requires. Any result other than RESULT_OK, a missing data intent, or a
     * blank code is dropped; otherwise the code is trimmed, so " T12 " is looked up as "T12".
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                            return;
                        }
                        String code = result.getData().getStringExtra("scanned_code");
                        if (code != null && !code.trim().isEmpty()) {
                            lookup(code.trim());
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_history);

        repo = new AssetRepository(this);
        tankId = getIntent().getLongExtra(EXTRA_TANK_ID, 0L);

        // With edge-to-edge drawing enabled, the root is padded by the system bar insets so
        // content is not drawn under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.historyRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.action_history), null, false, null);

        historyHint = findViewById(R.id.historyHint);
        historyHint.setText(R.string.tank_history_hint);
        detailBlock = findViewById(R.id.detailBlock);
        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
        eventsTitle = findViewById(R.id.eventsTitle);
        emptyView = findViewById(R.id.emptyView);
        emptyView.setText(R.string.tank_history_empty);

        // Event rows are read-only; clicks do nothing.
        adapter = new SimpleRowAdapter(row -> {
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        ManualCodeHelper.bind(this, this::lookup);

        // Only a positive id is loaded; the default 0 skips loading, so the hint stays visible and
        // the other views keep their layout visibility.
        if (tankId > 0) {
            loadTank(tankId);
        }
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    /**
     * An unknown code shows a dialog naming the code and leaves any tank already shown in place. A
     * found tank replaces tankId before loadEvents runs, because loadEvents reads the field rather
     * than taking the id as a parameter.
     */
    private void lookup(String code) {
        repo.getTankByQr(code, tank -> {
            if (tank == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.tank_not_found_message, code))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            tankId = tank.id;
            bindTank(tank);
            loadEvents();
        });
    }

    /**
     * Unlike lookup, a missing tank here shows a toast and closes the screen, since the caller
     * asked for that specific id.
     */
    private void loadTank(long id) {
        repo.getTank(id, tank -> {
            if (tank == null) {
                Toast.makeText(this, R.string.tank_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            tankId = tank.id;
            bindTank(tank);
            loadEvents();
        });
    }

    /**
     * Hides the hint and shows the detail and events headings. Info lines are added only for
     * non-blank fields, and quantity only when it is above zero, so a tank with only a type and
     * location gets two lines.
     */
    private void bindTank(Tank tank) {
        historyHint.setVisibility(View.GONE);
        detailBlock.setVisibility(View.VISIBLE);
        eventsTitle.setVisibility(View.VISIBLE);
        detailTitle.setText(AssetRepository.displayName(tank.name, tank.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, tank.qrCode));

        StringBuilder info = new StringBuilder();
        appendLine(info, R.string.field_type, tank.type);
        appendLine(info, R.string.field_size, tank.sizeL);
        appendLine(info, R.string.field_location, tank.location);
        appendLine(info, R.string.field_wine, tank.wine);
        appendLine(info, R.string.field_batch, tank.batch);
        if (tank.quantityL > 0) {
            appendLine(info, R.string.field_quantity, AssetRepository.formatL(tank.quantityL));
        }
        // The newline is added only when earlier lines exist, so an archived tank with no other
        // fields does not start with a blank line.
        if (tank.archived) {
            if (info.length() > 0) {
                info.append('\n');
            }
            info.append(getString(R.string.stat_archived));
            info.append('\n').append(getString(R.string.history_read_only));
        }
        detailInfo.setText(info.toString().trim());
    }

    /**
     * Each event becomes a row titled "type · message", for example "CLEAN · Rinsed", with
     * createdAt read as epoch milliseconds and formatted as day/month/year hour:minute in the
     * device locale. An empty result shows the empty view instead.
     */
    private void loadEvents() {
        repo.getTankEvents(tankId, events -> {
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (TankEvent e : events) {
                String line = e.type + " · " + e.message;
                rows.add(new SimpleRowAdapter.Row(line, fmt.format(new Date(e.createdAt))));
            }
            adapter.submitRows(rows);
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Skips null or whitespace-only values and puts a newline before every line except the first.
     * The value is trimmed, so a label "Type" with value " Steel " gives "Type: Steel".
     */
    private void appendLine(StringBuilder out, int labelRes, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (out.length() > 0) {
            out.append('\n');
        }
        out.append(getString(labelRes)).append(": ").append(value.trim());
    }
}
