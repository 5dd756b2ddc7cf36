/*
 * Exports the local database in a chosen format and offers the file through a share chooser.
 * startExport runs DataExportHelper.export on a single background thread, then posts the result
 * back to the main thread. There the screen held in current re-enables its buttons and either
 * opens the share chooser or shows the failure. The static exporting flag and current reference
 * outlive any one instance, so onCreate restores the busy state and onDestroy unregisters the
 * instance.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.data.export.DataExportHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * « Mes données » : export de la base locale en CSV (zip), SQLite ou SQL.
 */
public class MyDataActivity extends AppCompatActivity {

    /**
     * With one worker thread, exports never run concurrently. Being static, it outlives a screen
     * recreated mid-export.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Posts export results back to the main thread, where views may be touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MaterialButton btnCsv;
    private MaterialButton btnSqlite;
    private MaterialButton btnSql;
    private TextView exportStatus;
    /**
     * Shared like the worker: a screen recreated while an export runs (on rotation, say) shows it
     * as running, and the result goes to the screen open when it ends, or nowhere if none is.
     */
    private static boolean exporting;
    /**
     * The screen that receives the next export result; onCreate sets it and onDestroy clears it.
     */
    private static MyDataActivity current;

    public static Intent intent(Context context) {
        return new Intent(context, MyDataActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_data);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.myDataRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.my_data_menu), null, false, null);

        btnCsv = findViewById(R.id.btnExportCsv);
        btnSqlite = findViewById(R.id.btnExportSqlite);
        btnSql = findViewById(R.id.btnExportSql);
        exportStatus = findViewById(R.id.exportStatus);

        btnCsv.setOnClickListener(v -> startExport(DataExportHelper.Format.CSV_ZIP));
        btnSqlite.setOnClickListener(v -> startExport(DataExportHelper.Format.SQLITE));
        btnSql.setOnClickListener(v -> startExport(DataExportHelper.Format.SQL));
        // Registers this instance before checking the flag, so a result posted later reaches the
        // newest screen.
        current = this;
        if (exporting) {
            setButtonsEnabled(false);
            exportStatus.setText(R.string.my_data_exporting);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so destroying an older instance
        // cannot unregister a newer one that already took its place.
        if (current == this) current = null;
        super.onDestroy();
    }

    private void startExport(DataExportHelper.Format format) {
        // A click during a running export is ignored, even if a previous instance started that
        // export.
        if (exporting) {
            return;
        }
        exporting = true;
        setButtonsEnabled(false);
        exportStatus.setText(R.string.my_data_exporting);
        // The worker gets the application context rather than the activity, so it does not keep a
        // closed screen alive.
        Context app = getApplicationContext();
        EXECUTOR.execute(() -> {
            DataExportHelper.Result result = DataExportHelper.export(app, format);
            MAIN.post(() -> {
                // Cleared before the null check, so the flag resets even when no screen is open to
                // show the result.
                exporting = false;
                MyDataActivity screen = current;
                if (screen == null) return;
                screen.setButtonsEnabled(true);
                if (result.ok && result.file != null) {
                    screen.exportStatus.setText(screen.getString(R.string.my_data_export_ready, result.file.getName()));
                    screen.shareFile(result.file, format);
                } else {
                    screen.exportStatus.setText(R.string.my_data_export_failed);
                    // An empty message from the helper falls back to the generic failure text.
                    Toast.makeText(screen,
                            result.message.isEmpty()
                                    ? screen.getString(R.string.my_data_export_failed)
                                    : result.message,
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void setButtonsEnabled(boolean enabled) {
        btnCsv.setEnabled(enabled);
        btnSqlite.setEnabled(enabled);
        btnSql.setEnabled(enabled);
    }

    private void shareFile(File file, DataExportHelper.Format format) {
        try {
            // The authority must match the FileProvider declared for this package. Any exception
            // while building the URI or starting the chooser ends in the share-failure toast
            // below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(DataExportHelper.mimeType(format));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, DataExportHelper.shareTitle(format));
            // Lets the receiving app read the content URI without broader storage access.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.my_data_share_title)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.my_data_share_failed, Toast.LENGTH_LONG).show();
        }
    }
}
