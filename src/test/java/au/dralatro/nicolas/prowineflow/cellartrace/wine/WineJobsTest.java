/*
 * Robolectric tests that open each wine screen from the wine hub by row index and check the stored
 * result through the shared repository. The wine() helper saves a red wine, waits for the save,
 * and archives it in a second step when asked, so each test starts from known rows. Grapes are
 * chosen through a dialog list filled from the grape-variety lookups, and archive steps are
 * answered with confirm().
 */
package au.dralatro.nicolas.prowineflow.cellartrace.wine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;

import org.junit.Test;

import java.util.Collections;

/** The wine jobs from the dashboard tile through the hub. */
public class WineJobsTest extends TestSupport {

    private Wine wine(String qr, String name, String year, boolean sparkling, boolean archived) {
        Wine w = new Wine();
        w.qrCode = qr;
        w.name = name;
        w.year = year;
        w.colour = "Red";
        w.sparkling = sparkling;
        repo.saveWine(w, c -> { });
        drain();
        // Archiving uses w.id, so it runs only after the save has drained.
        if (archived) {
            repo.setWinesArchived(Collections.singletonList(w.id), true, c -> { });
            drain();
        }
        return w;
    }

    private WineHubActivity hub() {
        return hub(3, WineHubActivity.class);
    }

    /** Opens the grape picker, ticks the variety at {@code index} and closes it with {@code button}. */
    private static void pickGrape(Activity edit, int index, int button) {
        // Clicking the item at index toggles that variety in the picker's list; the button then
        // either keeps (positive) or drops (negative) the change, as the create test shows.
        click(edit, R.id.btnGrapes);
        ListView grapes = dialog().getListView();
        grapes.performItemClick(grapes.getChildAt(index), index, index);
        press(button);
    }

    @Test
    public void hubCountsAndCreateTakesPickedGrapes() {
        LookupStore.addValue(context, LookupCategory.GRAPE_VARIETIES, "Shiraz");
        LookupStore.addValue(context, LookupCategory.GRAPE_VARIETIES, "Grenache");
        // One current sparkling wine and one archived wine give the hub figures 1 1 1 1.
        wine("W-1", "Estate", "2019", true, false);
        wine("W-9", "Old", "2001", false, true);
        WineHubActivity hub = hub();
        assertEquals("1 1 1 1", stats(hub));

        WineEditActivity edit = row(hub, 0, WineEditActivity.class);
        // Index 0 is Shiraz, the first variety added, and the grapes button shows the kept choice.
        pickGrape(edit, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Shiraz", text(edit, R.id.btnGrapes));
        // Cancel in the picker leaves the choice as it was before the picker opened.
        pickGrape(edit, 1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Shiraz", text(edit, R.id.btnGrapes));
        set(edit, R.id.inputQr, "W-1");
        // W-1 is already taken, so the save is refused; with W-2 it saves, finishes, and stores
        // only the kept Shiraz.
        click(edit, R.id.btnSave);
        assertToast(R.string.qr_already_used);
        set(edit, R.id.inputQr, "W-2");
        set(edit, R.id.inputName, "Rosé");
        set(edit, R.id.inputYear, "2022");
        click(edit, R.id.btnSave);
        assertTrue(edit.isFinishing());
        Wine w = await(c -> repo.getWineByQr("W-2", c));
        assertEquals("Rosé", w.name);
        assertEquals("Shiraz", w.grapeVarieties);
    }

    @Test
    public void editAndDeleteFromTheList() {
        Wine w = wine("W-1", "Estate", "2019", false, false);
        // Row 1 lists the wine by name; an edited year is saved, and delete closes the form and
        // removes the wine.
        WineListActivity list = row(hub(), 1, WineListActivity.class);
        assertEquals(str(R.string.lookup_result_count, 1), text(list, R.id.resultCount));
        listed(list, "Estate").performClick();
        WineEditActivity edit = next(list, WineEditActivity.class);
        set(edit, R.id.inputYear, "2020");
        click(edit, R.id.btnSave);
        assertEquals("2020", stored(w).year);

        listed(list, "Estate").performClick();
        edit = next(list, WineEditActivity.class);
        click(edit, R.id.btnDelete);
        assertTrue(edit.isFinishing());
        assertNull(stored(w));
    }

    @Test
    public void typedQrOpensTheDetailWithHistoryAndArchive() {
        Wine w = wine("W-1", "Estate", "2019", true, false);
        WineScanActivity scan = row(hub(), 2, WineScanActivity.class);
        // An unknown code answers with a not-found dialog; a known one opens the detail, whose
        // info shows the year and Yes for a sparkling wine.
        type(scan, "NOPE");
        assertEquals(str(R.string.wine_not_found_message, "NOPE"), message());
        type(scan, "W-1");
        WineDetailActivity detail = next(scan, WineDetailActivity.class);
        assertEquals("Estate", text(detail, R.id.detailTitle));
        assertEquals(str(R.string.detail_qr_line, "W-1"), text(detail, R.id.detailQr));
        assertTrue(text(detail, R.id.detailInfo).contains("Year: 2019\n"));
        assertTrue(text(detail, R.id.detailInfo).contains("Sparkling: Yes"));

        // Detail row 1 is the history, holding the CREATED event that saveWine wrote.
        WineHistoryActivity history = row(detail, 1, WineHistoryActivity.class);
        listed(history, "CREATED · Wine created");

        // Detail row 2 archives after a confirmation naming the wine.
        row(detail, 2, WineArchiveActivity.class);
        assertEquals(str(R.string.wine_archive_confirm, "Estate"), message());
        confirm();
        assertToast(R.string.wine_archived_ok, 1);
        assertTrue(stored(w).archived);
    }

    @Test
    public void archiveThenUnarchiveTheSelection() {
        Wine w = wine("W-1", "Estate", "2019", false, false);
        wine("W-2", "Reserve", "2018", false, false);
        // Row 4 lists both wines; Estate is ticked, archived after confirmation, then unarchived
        // from the archived-only view.
        WineArchiveActivity archive = row(hub(), 4, WineArchiveActivity.class);
        assertEquals(str(R.string.find_wine_count, 2), text(archive, R.id.resultCount));
        tick(archive, "Estate");
        click(archive, R.id.btnArchive);
        confirm();
        assertTrue(stored(w).archived);
        // The archived wine stays listed, and ticked, in the archived-only view.
        click(archive, R.id.checkArchivedOnly);
        assertEquals(str(R.string.find_wine_count, 1), text(archive, R.id.resultCount));
        click(archive, R.id.btnUnarchive);
        confirm();
        assertToast(R.string.wine_unarchived_ok, 1);
        assertFalse(stored(w).archived);
    }
}
