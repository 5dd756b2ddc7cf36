package au.dralatro.nicolas.prowineflow.cellartrace.wine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.MainActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The wine jobs from the dashboard tile through the hub. */
public class WineJobsTest extends TestSupport {

    private final AssetRepository repo = new AssetRepository(context);

    private Wine wine(String qr, String name, String year, boolean sparkling, boolean archived) {
        Wine w = new Wine();
        w.qrCode = qr;
        w.name = name;
        w.year = year;
        w.colour = "Red";
        w.sparkling = sparkling;
        repo.saveWine(w, c -> { });
        drain();
        if (archived) {
            repo.setWinesArchived(Collections.singletonList(w.id), true, c -> { });
            drain();
        }
        return w;
    }

    private Wine stored(long id) {
        return await(c -> repo.getWine(id, c));
    }

    /** The dashboard's Wines tile, as a registered user in the trial reaches it. */
    private WineHubActivity hub() {
        registerInTrial();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();
        row(main.findViewById(R.id.modulesRecycler), R.id.moduleTitle, context.getString(R.string.module_wines))
                .performClick();
        return next(main, WineHubActivity.class);
    }

    /** The child of a list or nav container whose text view {@code textId} reads {@code text}. */
    private static View row(ViewGroup list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + text);
        return null;
    }

    private <T extends Activity> T open(Activity from, int navTitle, Class<T> type) {
        row(from.findViewById(R.id.hubNavContainer), R.id.navTitle, from.getString(navTitle)).performClick();
        return next(from, type);
    }

    private static void type(Activity a, int inputId, String text) {
        ((TextView) a.findViewById(inputId)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        drain();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        drain();
    }

    /** Opens the grape picker, ticks the variety at {@code index} and closes it with {@code button}. */
    private static void pickGrape(Activity edit, int index, int button) {
        click(edit, R.id.btnGrapes);
        ListView grapes = dialog().getListView();
        grapes.performItemClick(grapes.getChildAt(index), index, index);
        press(button);
    }

    @Test
    public void hubCountsAndCreateTakesPickedGrapes() {
        LookupStore.addValue(context, LookupCategory.GRAPE_VARIETIES, "Shiraz");
        LookupStore.addValue(context, LookupCategory.GRAPE_VARIETIES, "Grenache");
        wine("W-1", "Estate", "2019", true, false);
        wine("W-9", "Old", "2001", false, true);
        WineHubActivity hub = hub();
        int[] stats = {R.id.stat1, R.id.stat2, R.id.stat3, R.id.stat4};
        for (int stat : stats) {
            assertEquals("1", ((TextView) hub.findViewById(stat).findViewById(R.id.statValue)).getText());
        }

        WineEditActivity edit = open(hub, R.string.action_new, WineEditActivity.class);
        pickGrape(edit, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Shiraz", text(edit, R.id.btnGrapes));
        // Cancel in the picker leaves the choice as it was before the picker opened.
        pickGrape(edit, 1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Shiraz", text(edit, R.id.btnGrapes));
        type(edit, R.id.inputQr, "W-1");
        click(edit, R.id.btnSave);
        assertEquals(context.getString(R.string.qr_already_used), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.inputQr, "W-2");
        type(edit, R.id.inputName, "Rosé");
        type(edit, R.id.inputYear, "2022");
        click(edit, R.id.btnSave);
        assertTrue(edit.isFinishing());
        Wine w = await(c -> repo.getWineByQr("W-2", c));
        assertEquals("Rosé", w.name);
        assertEquals("Shiraz", w.grapeVarieties);
    }

    @Test
    public void editAndDeleteFromTheList() {
        Wine w = wine("W-1", "Estate", "2019", false, false);
        WineListActivity list = open(hub(), R.string.action_edit, WineListActivity.class);
        assertEquals("1 result(s)", text(list, R.id.resultCount));
        row(list.findViewById(R.id.recycler), R.id.rowTitle, "Estate").performClick();
        WineEditActivity edit = next(list, WineEditActivity.class);
        type(edit, R.id.inputYear, "2020");
        click(edit, R.id.btnSave);
        assertEquals("2020", stored(w.id).year);

        row(list.findViewById(R.id.recycler), R.id.rowTitle, "Estate").performClick();
        edit = next(list, WineEditActivity.class);
        click(edit, R.id.btnDelete);
        assertTrue(edit.isFinishing());
        assertNull(stored(w.id));
    }

    @Test
    public void typedQrOpensTheDetailWithHistoryAndArchive() {
        Wine w = wine("W-1", "Estate", "2019", true, false);
        WineScanActivity scan = open(hub(), R.string.action_scan, WineScanActivity.class);
        type(scan, R.id.inputManualCode, "NOPE");
        click(scan, R.id.btnEnterCode);
        assertEquals("No wine has the QR code NOPE",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        type(scan, R.id.inputManualCode, "W-1");
        click(scan, R.id.btnEnterCode);
        WineDetailActivity detail = next(scan, WineDetailActivity.class);
        assertEquals("Estate", text(detail, R.id.detailTitle));
        assertEquals("QR: W-1", text(detail, R.id.detailQr));
        assertTrue(text(detail, R.id.detailInfo).contains("Year: 2019\n"));
        assertTrue(text(detail, R.id.detailInfo).contains("Sparkling: Yes"));

        WineHistoryActivity history = open(detail, R.string.action_history, WineHistoryActivity.class);
        RecyclerView events = history.findViewById(R.id.recycler);
        row(events, R.id.rowTitle, "CREATED · Wine created");

        open(detail, R.string.action_archive, WineArchiveActivity.class);
        assertEquals("Archive the wine Estate?",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 wine(s) archived", ShadowToast.getTextOfLatestToast());
        assertTrue(stored(w.id).archived);
    }

    @Test
    public void archiveThenUnarchiveTheSelection() {
        Wine w = wine("W-1", "Estate", "2019", false, false);
        wine("W-2", "Reserve", "2018", false, false);
        WineArchiveActivity archive = open(hub(), R.string.action_archive, WineArchiveActivity.class);
        assertEquals("2 wine(s)", text(archive, R.id.resultCount));
        row(archive.findViewById(R.id.recycler), R.id.rowTitle, "Estate").findViewById(R.id.rowCheck).performClick();
        click(archive, R.id.btnArchive);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(stored(w.id).archived);
        // The archived wine stays listed, and ticked, in the archived-only view.
        click(archive, R.id.checkArchivedOnly);
        assertEquals("1 wine(s)", text(archive, R.id.resultCount));
        click(archive, R.id.btnUnarchive);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 wine(s) restored", ShadowToast.getTextOfLatestToast());
        assertFalse(stored(w.id).archived);
    }
}
