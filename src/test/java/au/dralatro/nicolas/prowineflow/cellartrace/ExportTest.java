/*
 * Drives the My data screen from the dashboard menu and reads back what each export wrote. An
 * export button runs on the screen's background executor, so each click is followed by settling
 * that executor before the share intent and status are checked. The shared stream URI ties these
 * together: its last segment names the file under the cache's export folder and also appears in
 * the status text. The second test holds the executor with a latch so an export is still queued
 * while the screen is recreated.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;


import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipInputStream;

/** My data: each export holds the records written just before it, and is offered to share. */
public class ExportTest extends TestSupport {

    @Test
    public void eachFormatHoldsTheLatestRecordAndIsShared() throws Exception {
        MainActivity main = dashboard();
        menu(main, R.string.my_data_menu);
        MyDataActivity data = next(main, MyDataActivity.class);
        int[] buttons = {R.id.btnExportCsv, R.id.btnExportSqlite, R.id.btnExportSql};
        // Index i picks both the button and the format that holds() expects, so the order here
        // must stay CSV, SQLite copy, SQL dump.
        for (int i = 0; i < buttons.length; i++) {
            // One new barrel per round, added before that round's export, so the file written in
            // round i must hold every barrel from EXP-0 to EXP-i.
            barrel("EXP-" + i, null, 0, null);
            click(data, buttons[i]);
            settle(MyDataActivity.class, "EXECUTOR");

            Uri uri = chosen(data, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(context.getPackageName() + ".fileprovider", uri.getAuthority());
            File file = new File(context.getCacheDir(), "export/" + uri.getLastPathSegment());
            assertEquals(str(R.string.my_data_export_ready, file.getName()), text(data, R.id.exportStatus));
            // Checking all earlier codes as well shows that each export covers the whole table;
            // for example, the SQL dump in round 2 must contain EXP-0, EXP-1 and EXP-2.
            for (int k = 0; k <= i; k++) {
                assertTrue(file.getName(), holds(file, i, "EXP-" + k));
            }
        }
    }

    @Test
    public void anExportOutlivesTheScreenBeingRecreated() throws Exception {
        MainActivity main = dashboard();
        menu(main, R.string.my_data_menu);
        ActivityController<MyDataActivity> data = started(main, MyDataActivity.class);
        // The export waits behind this task, so it ends only after the screen is recreated.
        CountDownLatch rotated = new CountDownLatch(1);
        executor(MyDataActivity.class, "EXECUTOR").execute(() -> {
            try {
                rotated.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await() clears when it is interrupted.
                Thread.currentThread().interrupt();
            }
        });
        click(data.get(), R.id.btnExportCsv);
        // Recreation happens while the export is still blocked, so the result has to reach the new
        // instance and not the one that was destroyed.
        data.recreate();
        rotated.countDown();
        // The new instance already shows the buttons disabled, so the busy state carries across
        // recreation.
        assertFalse(data.get().findViewById(R.id.btnExportSql).isEnabled());
        settle(MyDataActivity.class, "EXECUTOR");

        Uri uri = chosen(data.get(), Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(str(R.string.my_data_export_ready, uri.getLastPathSegment()), text(data.get(), R.id.exportStatus));
        assertTrue(data.get().findViewById(R.id.btnExportSql).isEnabled());
    }

    /** Whether the shared file (0 CSV zip, 1 SQLite copy, 2 SQL dump) holds the barrel. */
    private static boolean holds(File file, int format, String qr) throws Exception {
        // A SQLite copy is opened read-only and queried by QR code; the other two formats are
        // searched as text.
        if (format == 1) {
            try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY)) {
                return DatabaseUtils.longForQuery(copy,
                        "SELECT COUNT(*) FROM barrels WHERE qr_code = ?", new String[] {qr}) == 1;
            }
        }
        try (InputStream in = new FileInputStream(file)) {
            InputStream csv = in;
            if (format == 0) {
                ZipInputStream zip = new ZipInputStream(in);
                // Skips zip entries until it reaches barrels.csv; the stream is then left at that
                // entry's data for the read below.
                while (!zip.getNextEntry().getName().equals("barrels.csv")) { }
                csv = zip;
            }
            return new String(csv.readAllBytes(), StandardCharsets.UTF_8).contains(qr);
        }
    }
}
