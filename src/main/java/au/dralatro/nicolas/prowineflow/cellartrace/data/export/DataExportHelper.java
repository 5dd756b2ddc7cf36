/*
 * Writes the app's Room database to one file in the cache's export folder, in one of three
 * formats: a zip holding one CSV per table in TABLES plus a README, a byte copy of the SQLite
 * file, or a text dump of INSERT statements for those tables. export picks the file name and the
 * routine for the format, and turns any exception into a failed Result, so callers check Result.ok
 * instead of catching. mimeType and shareTitle give the matching values for sharing the finished
 * file.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.export;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.sqlite.db.SupportSQLiteDatabase;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.CellarTraceDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Exports the database as CSV (zip), SQLite file, or SQL text. */
public final class DataExportHelper {

    public enum Format {
        CSV_ZIP,
        SQLITE,
        SQL
    }

    /**
     * Outcome of an export: either ok with the written file, or not ok with a null file and a
     * message.
     */
    public static final class Result {
        public final boolean ok;
        @Nullable public final File file;
        @NonNull public final String message;

        private Result(boolean ok, @Nullable File file, @NonNull String message) {
            this.ok = ok;
            this.file = file;
            // Guards against null despite the NonNull annotation, so message is never null for
            // callers.
            this.message = message == null ? "" : message;
        }

        static Result success(@NonNull File file) {
            return new Result(true, file, "");
        }

        static Result fail(@NonNull String message) {
            return new Result(false, null, message);
        }
    }

    /**
     * Tables to export, in order. Each events table follows its parent, so in the SQL dump a
     * parent's rows are inserted before the events that reference them.
     */
    public static final String[] TABLES = {
        "barrels",
        "barrel_events",
        "tanks",
        "tank_events",
        "racks",
        "rack_events",
        "wines",
        "wine_events",
        "boxes",
        "box_events",
        "pallets",
        "pallet_events"
    };

    private DataExportHelper() {}

    @NonNull
    public static Result export(@NonNull Context context, @NonNull Format format) {
        try {
            // The mkdirs result is ignored: if the folder cannot be made, opening the output file
            // throws, and the catch below returns a failure.
            File exportDir = new File(context.getCacheDir(), "export");
            //noinspection ResultOfMethodCallIgnored
            exportDir.mkdirs();
            // Locale.US keeps the stamp in ASCII digits whatever the device locale, giving names
            // such as CellarTrace_SQL_yyyyMMdd_HHmmss.sql that are unique to the second.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            switch (format) {
                case CSV_ZIP:
                    return exportCsvZip(context, new File(exportDir, "CellarTrace_CSV_" + stamp + ".zip"));
                case SQLITE:
                    return exportSqlite(context, new File(exportDir, "CellarTrace_backup_" + stamp + ".db"));
                case SQL:
                    return exportSql(context, new File(exportDir, "CellarTrace_SQL_" + stamp + ".sql"));
                default:
                    return Result.fail("Unknown format");
            }
        } catch (Exception e) {
            // Any exception, including IO and database errors from the format routines, becomes a
            // failed Result; exceptions without a message get a generic one.
            return Result.fail(e.getMessage() != null ? e.getMessage() : "Export failed");
        }
    }

    @NonNull
    public static String mimeType(@NonNull Format format) {
        // Each Format maps to the MIME type of the file that export writes for it; the default
        // branch matches none of the current constants.
        switch (format) {
            case CSV_ZIP:
                return "application/zip";
            case SQLITE:
                return "application/x-sqlite3";
            case SQL:
                return "application/sql";
            default:
                return "application/octet-stream";
        }
    }

    @NonNull
    public static String shareTitle(@NonNull Format format) {
        switch (format) {
            case CSV_ZIP:
                return "CellarTrace CSV export";
            case SQLITE:
                return "CellarTrace SQLite backup";
            case SQL:
                return "CellarTrace SQL dump";
            default:
                return "CellarTrace export";
        }
    }

    private static Result exportCsvZip(@NonNull Context context, @NonNull File zipFile) throws Exception {
        SupportSQLiteDatabase db = readableDb(context);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String table : TABLES) {
                zos.putNextEntry(new ZipEntry(table + ".csv"));
                // The writer wraps the zip stream and is flushed but never closed, because closing
                // it would close the zip stream and end the archive after the first table.
                BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(zos, StandardCharsets.UTF_8));
                writeCsvTable(db, table, writer);
                // Flushing before closeEntry moves the buffered characters into this entry;
                // without it they would spill into the next entry.
                writer.flush();
                zos.closeEntry();
            }
            // The README is the final entry, after all twelve table files.
            zos.putNextEntry(new ZipEntry("README.txt"));
            BufferedWriter readme =
                new BufferedWriter(new OutputStreamWriter(zos, StandardCharsets.UTF_8));
            readme.write("CellarTrace CSV export\n");
            readme.write("Open each .csv file in Excel or Google Sheets.\n");
            readme.write("Generated: " + new Date() + "\n");
            readme.flush();
            zos.closeEntry();
        }
        return Result.success(zipFile);
    }

    private static Result exportSqlite(@NonNull Context context, @NonNull File destination) throws Exception {
        SupportSQLiteDatabase db = writableDb(context);
        try (Cursor c = db.query("PRAGMA wal_checkpoint(FULL)")) {
            if (c != null) c.moveToFirst();
        }
        // The file is found by the fixed name cellartrace.db in the app's database folder; if it
        // does not exist, nothing is copied and a failure is returned.
        File source = context.getDatabasePath("cellartrace.db");
        if (!source.exists()) {
            return Result.fail("Database file not found");
        }
        copyFile(source, destination);
        return Result.success(destination);
    }

    private static Result exportSql(@NonNull Context context, @NonNull File destination) throws Exception {
        SupportSQLiteDatabase db = readableDb(context);
        try (BufferedWriter writer =
                 new BufferedWriter(
                     new OutputStreamWriter(
                         new FileOutputStream(destination), StandardCharsets.UTF_8))) {
            // The dump contains only comments and INSERT statements inside one transaction, so the
            // target database must already have these tables with matching columns.
            writer.write("-- CellarTrace SQL export\n");
            writer.write("-- Generated: " + new Date() + "\n");
            writer.write("-- Import into SQLite or compatible tools.\n\n");
            writer.write("BEGIN TRANSACTION;\n\n");
            for (String table : TABLES) {
                writeSqlTable(db, table, writer);
            }
            writer.write("COMMIT;\n");
        }
        return Result.success(destination);
    }

    private static void writeCsvTable(SupportSQLiteDatabase db, String table, BufferedWriter writer)
        throws Exception {
        // Every column is selected, so the header row lists the table's columns in cursor order;
        // an empty table yields just the header line.
        try (Cursor cursor = db.query("SELECT * FROM `" + table + "`")) {
            int columnCount = cursor.getColumnCount();
            for (int i = 0; i < columnCount; i++) {
                if (i > 0) writer.write(',');
                writer.write(csvEscape(cursor.getColumnName(i)));
            }
            writer.write('\n');
            while (cursor.moveToNext()) {
                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) writer.write(',');
                    writer.write(csvEscape(cellAsString(cursor, i)));
                }
                writer.write('\n');
            }
        }
    }

    private static void writeSqlTable(SupportSQLiteDatabase db, String table, BufferedWriter writer)
        throws Exception {
        writer.write("-- Table: " + table + "\n");
        try (Cursor cursor = db.query("SELECT * FROM `" + table + "`")) {
            int columnCount = cursor.getColumnCount();
            // With no columns there is nothing to insert, so only the table comment line is
            // written, without the trailing blank line.
            if (columnCount == 0) {
                return;
            }
            // The column list is built once and reused for each row, producing lines like INSERT
            // INTO `tanks` (`id`, `qr_code`, ...) VALUES (1, 'T1', ...);
            StringBuilder columnList = new StringBuilder();
            for (int i = 0; i < columnCount; i++) {
                if (i > 0) columnList.append(", ");
                columnList.append('`').append(cursor.getColumnName(i)).append('`');
            }
            while (cursor.moveToNext()) {
                writer.write("INSERT INTO `");
                writer.write(table);
                writer.write("` (");
                writer.write(columnList.toString());
                writer.write(") VALUES (");
                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) writer.write(", ");
                    writer.write(sqlLiteral(cursor, i));
                }
                writer.write(");\n");
            }
        }
        writer.write("\n");
    }

    @NonNull
    private static String cellAsString(@NonNull Cursor cursor, int index) {
        // NULL and empty text both become an empty cell, so the CSV cannot tell them apart; blobs
        // become the fixed text (blob).
        if (cursor.isNull(index)) return "";
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return String.valueOf(cursor.getLong(index));
            case Cursor.FIELD_TYPE_FLOAT:
                // String.valueOf on a double uses Java's formatting, so a stored 12.5 stays 12.5
                // and a stored 12 becomes 12.0.
                return String.valueOf(cursor.getDouble(index));
            case Cursor.FIELD_TYPE_BLOB:
                return "(blob)";
            case Cursor.FIELD_TYPE_STRING:
            default: {
                String value = cursor.getString(index);
                return value != null ? value : "";
            }
        }
    }

    @NonNull
    private static String sqlLiteral(@NonNull Cursor cursor, int index) {
        // SQL NULL stays NULL; blob values are also written as NULL, so blob contents are not
        // carried into the dump.
        if (cursor.isNull(index)) {
            return "NULL";
        }
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return String.valueOf(cursor.getLong(index));
            case Cursor.FIELD_TYPE_FLOAT:
                return String.valueOf(cursor.getDouble(index));
            case Cursor.FIELD_TYPE_BLOB:
                return "NULL";
            case Cursor.FIELD_TYPE_STRING:
            default: {
                String value = cursor.getString(index);
                if (value == null) return "NULL";
                // Single quotes are doubled, which is the SQL escape, so it's becomes 'it''s'.
                return "'" + value.replace("'", "''") + "'";
            }
        }
    }

    @NonNull
    private static String csvEscape(@Nullable String value) {
        if (value == null) {
            return "";
        }
        // A value needs quoting when it holds a comma, a quote or a line break. Because any quote
        // forces quoting, doubling quotes only changes values that end up wrapped: for example
        // a,"b" becomes "a,""b""".
        boolean needsQuotes =
            value.contains(",")
                || value.contains("\"")
                || value.contains("\n")
                || value.contains("\r");
        String escaped = value.replace("\"", "\"\"");
        return needsQuotes ? "\"" + escaped + "\"" : escaped;
    }

    private static SupportSQLiteDatabase readableDb(@NonNull Context context) {
        return CellarTraceDatabase.getInstance(context).getOpenHelper().getReadableDatabase();
    }

    private static SupportSQLiteDatabase writableDb(@NonNull Context context) {
        return CellarTraceDatabase.getInstance(context).getOpenHelper().getWritableDatabase();
    }

    /**
     * Copies in 8 KB chunks until read returns -1 at end of file; an existing destination file is
     * overwritten.
     */
    private static void copyFile(@NonNull File source, @NonNull File destination) throws Exception {
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        }
    }
}
