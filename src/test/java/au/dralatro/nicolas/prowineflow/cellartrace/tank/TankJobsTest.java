/*
 * Robolectric tests that open each tank screen from the tank hub by row index and check what it
 * stores through the shared repository, then call repo.transferFromTank directly to check its
 * refusals. Tanks and barrels are seeded through TestSupport helpers; the second argument of
 * tank() is the capacity, as the transfer limits show. Screens are driven by typing or scanning
 * codes, filling fields and pressing buttons, and confirm() answers the dialogs that archive,
 * clean and loss steps raise. Results are read back through stored(), toasts, dialog messages and
 * the tank's event log.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import au.dralatro.nicolas.prowineflow.cellartrace.ActionPlaceholderActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository.AssetKind;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository.OpResult;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.TankEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** The tank jobs from the dashboard tile through the hub, then the transfer limits they rest on. */
public class TankJobsTest extends TestSupport {

    private TankHubActivity hub() {
        return hub(1, TankHubActivity.class);
    }

    /** The tank's events as "TYPE message" lines. */
    private String log(long id) {
        // Joins each event as one line, in the order getTankEvents returns them, so tests can look
        // for a line with contains(); await hands back the list the repository delivers to its
        // callback.
        StringBuilder out = new StringBuilder();
        for (TankEvent e : TestSupport.<List<TankEvent>>await(c -> repo.getTankEvents(id, c))) {
            out.append(e.type).append(' ').append(e.message).append('\n');
        }
        return out.toString();
    }

    /**
     * Calls the repository without a screen, so the limits are checked on their own; dest is the
     * destination id, and the tests pass 0 for a LOSS.
     */
    private OpResult transfer(Tank src, AssetKind kind, long dest, double litres) {
        return await(c -> repo.transferFromTank(src.id, kind, dest, litres, c));
    }

    @Test
    public void hubCountsAndAddNeedsAFreshQr() {
        // Three tanks with T-9 archived give the hub figures 2 1 1 1; only T-1 holds wine.
        tank("T-1", "1000", 100, "Shiraz");
        tank("T-2", "500", 0, "");
        Tank old = tank("T-9", "500", 0, "");
        repo.setTanksArchived(Collections.singletonList(old.id), true, c -> { });
        TankHubActivity hub = hub();
        assertEquals("2 1 1 1", stats(hub));

        // Row 0 opens an empty edit form: saving with no QR, then with T-1's QR, is refused, and
        // only the fresh T-3 saves and closes the form.
        TankEditActivity edit = row(hub, 0, TankEditActivity.class);
        click(edit, R.id.btnSave);
        assertToast(R.string.qr_required);
        set(edit, R.id.inputQr, "T-1");
        click(edit, R.id.btnSave);
        assertToast(R.string.qr_already_used);
        set(edit, R.id.inputQr, "T-3");
        set(edit, R.id.inputQuantity, "250");
        click(edit, R.id.btnSave);
        assertTrue(edit.isFinishing());
        assertEquals(250, TestSupport.<Tank>await(c -> repo.getTankByQr("T-3", c)).quantityL, 0);

        // Rows 11 and 12 open the placeholder screen, titled with remove and pump-over in that
        // order.
        int[] titles = {R.string.action_remove, R.string.action_pump_over};
        for (int i = 0; i < titles.length; i++) {
            ActionPlaceholderActivity soon = row(hub, 11 + i, ActionPlaceholderActivity.class);
            assertEquals(str(titles[i]), text(soon, R.id.toolbarTitle));
        }
    }

    @Test
    public void editAndDeleteFromTheList() {
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        // Row 1 is the tank list; a tank seeded with QR T-1 is listed as Vat T-1.
        TankListActivity list = row(hub(), 1, TankListActivity.class);
        assertEquals(str(R.string.lookup_result_count, 1), text(list, R.id.resultCount));
        listed(list, "Vat T-1").performClick();
        TankEditActivity edit = next(list, TankEditActivity.class);
        set(edit, R.id.inputName, "Vat One");
        // Saving an edit both renames the tank and writes an UPDATED event to its log.
        click(edit, R.id.btnSave);
        assertEquals("Vat One", stored(t).name);
        assertTrue(log(t.id).contains("UPDATED Tank details updated"));

        listed(list, "Vat T-1").performClick();
        edit = next(list, TankEditActivity.class);
        // Delete removes the row, so stored() then finds nothing.
        click(edit, R.id.btnDelete);
        assertNull(stored(t));
    }

    @Test
    public void scanOrTypeQrOpensTheDetailAndItsActions() {
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        TankScanActivity scan = row(hub(), 2, TankScanActivity.class);
        // An unknown code answers with a not-found dialog naming the code; the camera button, fed
        // T-1 through the scan helper, opens the tank's detail.
        type(scan, "NOPE");
        assertEquals(str(R.string.tank_not_found_message, "NOPE"), message());
        scan(scan, R.id.btnScanCamera, "T-1");
        TankDetailActivity detail = next(scan, TankDetailActivity.class);
        assertEquals("Vat T-1", text(detail, R.id.detailTitle));
        assertTrue(text(detail, R.id.detailInfo).contains("Shiraz"));

        // Each nav row opens its screen; the archive one (7) asks, so it comes last.
        Class<?>[] actions = {TankEditActivity.class, TankMoveActivity.class, TankAddActivity.class,
                TankCleanActivity.class, TankTransferActivity.class, TankCheckActivity.class,
                TankHistoryActivity.class, TankArchiveActivity.class, ActionPlaceholderActivity.class,
                ActionPlaceholderActivity.class};
        for (int i : new int[] {0, 1, 2, 3, 4, 5, 6, 8, 9}) {
            Activity screen = row(detail, i, actions[i].asSubclass(Activity.class));
            // Any screen that is a TankBatchScanActivity starts with the detail's one tank already
            // on its list.
            if (screen instanceof TankBatchScanActivity) {
                assertEquals(str(R.string.scan_count, 1), text(screen, R.id.scanCount));
            }
        }
        // Archiving from the detail asks first, with a message naming the tank; only the confirm
        // sets archived.
        row(detail, 7, TankArchiveActivity.class);
        assertEquals(str(R.string.tank_archive_confirm, "Vat T-1"), message());
        confirm();
        assertTrue(stored(t).archived);
    }

    @Test
    public void findSelectsTanksForABatchClean() {
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        tank("T-2", "500", 50, "Merlot");
        TankFindActivity find = row(hub(), 3, TankFindActivity.class);
        // Row 3 lists both tanks; a batch action with nothing ticked is refused.
        assertEquals(str(R.string.find_tank_count, 2), text(find, R.id.resultCount));
        click(find, R.id.btnBatchMove);
        assertToast(R.string.batch_none_selected);
        set(find, R.id.inputQuery, "shiraz");
        // The lower-case query still finds the tank holding Shiraz, leaving one of two listed.
        assertEquals(str(R.string.find_tank_count, 1), text(find, R.id.resultCount));
        tick(find, "Vat T-1");
        click(find, R.id.btnBatchClean);
        TankCleanActivity clean = next(find, TankCleanActivity.class);
        assertEquals(str(R.string.scan_count, 1), text(clean, R.id.scanCount));
        // Cleaning asks for confirmation, then empties the tank to 0 L and clears its wine.
        click(clean, R.id.btnSubmit);
        confirm();
        assertToast(R.string.tank_cleaned_ok, 1);
        assertEquals(0, stored(t).quantityL, 0);
        assertEquals("", stored(t).wine);
    }

    @Test
    public void moveTakesTheScannedList() {
        LookupStore.addValue(context, LookupCategory.LOCATIONS, "Cellar B");
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        TankMoveActivity move = row(hub(), 4, TankMoveActivity.class);
        // The move list is built by typing codes: submitting with none, then an unknown code, are
        // refused; T-1 adds one, clicking its row takes it off, and a second T-1 in a row is
        // refused as a duplicate.
        click(move, R.id.btnSubmit);
        assertToast(R.string.tank_batch_none);
        type(move, "NOPE");
        assertToast(R.string.tank_not_found_message, "NOPE");
        type(move, "T-1");
        assertEquals(str(R.string.scan_count, 1), text(move, R.id.scanCount));
        listed(move, "Vat T-1").performClick();
        assertEquals(str(R.string.scan_count, 0), text(move, R.id.scanCount));
        type(move, "T-1");
        type(move, "T-1");
        assertToast(R.string.scan_already_added);
        click(move, R.id.btnSubmit);
        // With a tank listed, submit still needs a location; spinner position 1 ends up as Cellar
        // B, as the stored location shows.
        assertToast(R.string.barrel_location_required);
        pick(move, R.id.spinnerLocation, 1);
        click(move, R.id.btnSubmit);
        assertToast(R.string.tank_moved_ok, 1);
        assertEquals("Cellar B", stored(t).location);
    }

    @Test
    public void addAndCheckRecordTheirEvents() {
        LookupStore.addValue(context, LookupCategory.ADDITIVES, "SO2");
        LookupStore.addValue(context, LookupCategory.CHECKS, "Temperature");
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        TankHubActivity hub = hub();
        // Add (row 5) and check (row 8) are opened from one hub and no spinner is picked, yet the
        // events name SO2 and Temperature, the only values added to those lookups.
        TankAddActivity add = row(hub, 5, TankAddActivity.class);
        type(add, "T-1");
        set(add, R.id.inputQuantity, "30");
        set(add, R.id.inputUnit, "g");
        click(add, R.id.btnSubmit);
        assertToast(R.string.tank_added_ok, 1);
        TankCheckActivity check = row(hub, 8, TankCheckActivity.class);
        type(check, "T-1");
        set(check, R.id.inputCheckValue, "12");
        click(check, R.id.btnSubmit);
        assertToast(R.string.tank_checked_ok, 1);
        String log = log(t.id);
        assertTrue(log, log.contains("ADD Additive SO2: 30 g") && log.contains("CHECK Temperature: 12"));
    }

    @Test
    public void transferIntoATankABarrelAndALoss() {
        Tank src = tank("T-1", "1000", 100, "Shiraz");
        Tank dst = tank("T-2", "150", 120, "Shiraz");
        Barrel b = barrel("B-1", null, 0, "225 L");
        TankHubActivity hub = hub();
        // Each transfer opens a fresh row-7 screen; the first typed code is the source, the second
        // the destination.
        TankTransferActivity tr = row(hub, 7, TankTransferActivity.class);
        type(tr, "T-1");
        type(tr, "T-2");
        // T-1 offers 100 L and T-2, 150 L with 120 in it, has 30 free, so the most that can move
        // is 30.
        assertEquals(str(R.string.transfer_limits, "100", "30", "30"), text(tr, R.id.transferLimits));
        set(tr, R.id.inputVolume, "50");
        // 50 L exceeds the 30 free and is refused; 30 then fills T-2 to its 150 L capacity.
        click(tr, R.id.btnSubmit);
        assertEquals("Not enough free space in destination (30 L free)", toast());
        set(tr, R.id.inputVolume, "30");
        click(tr, R.id.btnSubmit);
        assertToast(R.string.transfer_done);
        assertEquals(150, stored(dst).quantityL, 1e-9);

        tr = row(hub, 7, TankTransferActivity.class);
        type(tr, "T-1");
        // A barrel code as destination: T-1, now at 70 L, gives 20 L to the empty barrel.
        type(tr, "B-1");
        set(tr, R.id.inputVolume, "20");
        click(tr, R.id.btnSubmit);
        assertEquals(20, stored(b).quantityL, 1e-9);

        tr = row(hub, 7, TankTransferActivity.class);
        type(tr, "T-1");
        // Choosing loss as destination asks once and submitting asks again; losing the remaining
        // 50 L (100 − 30 − 20) leaves T-1 empty.
        click(tr, R.id.btnDestLoss);
        confirm();
        set(tr, R.id.inputVolume, "50");
        click(tr, R.id.btnSubmit);
        confirm();
        assertEquals(0, stored(src).quantityL, 0);
    }

    @Test
    public void historyListsTheEventsOfATypedCode() {
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        repo.moveTanks(Collections.singletonList(t.id), "Cellar B", c -> { });
        // drain() lets the repository's move finish before the history screen reads the events.
        drain();
        TankHistoryActivity history = row(hub(), 9, TankHistoryActivity.class);
        type(history, "T-1");
        assertEquals("Vat T-1", text(history, R.id.detailTitle));
        // The seeded tank starts in Cellar A, so the move event reads from Cellar A to Cellar B.
        listed(history, "MOVE · Moved from Cellar A to Cellar B");
    }

    @Test
    public void archiveThenUnarchiveTheSelection() {
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        tank("T-2", "500", 0, "");
        TankArchiveActivity archive = row(hub(), 10, TankArchiveActivity.class);
        // Row 10 lists both tanks; archive acts on the ticked T-1 after confirmation, and
        // unarchive later acts on it again from the archived-only view.
        assertEquals(str(R.string.find_tank_count, 2), text(archive, R.id.resultCount));
        tick(archive, "Vat T-1");
        click(archive, R.id.btnArchive);
        confirm();
        assertToast(R.string.tank_archived_ok, 1);
        assertTrue(stored(t).archived);
        click(archive, R.id.checkArchivedOnly);
        // The archived tank stays listed, and ticked, in the archived-only view.
        assertEquals(str(R.string.find_tank_count, 1), text(archive, R.id.resultCount));
        click(archive, R.id.btnUnarchive);
        confirm();
        assertToast(R.string.tank_unarchived_ok, 1);
        assertFalse(stored(t).archived);
    }

    @Test
    public void transferRefusesWhatTheTankCannotGive() {
        Tank src = tank("L-1", "1000", 100, "Shiraz");
        Barrel b = barrel("LB", null, 200, "225 L");
        // Barrel LB holds 200 L of 225, so 25 L are free and 30 is refused; losing 101 L from a
        // 100 L tank is refused too.
        assertEquals("Not enough free space in destination (25 L free)",
                transfer(src, AssetKind.BARREL, b.id, 30).message);
        assertEquals("Not enough liquid in source (100 L available)", transfer(src, AssetKind.LOSS, 0, 101).message);
        // Both refusals leave source and barrel as they were.
        assertEquals(200, stored(b).quantityL, 0);
        assertEquals(100, stored(src).quantityL, 0);
        // A loss of exactly the 100 L held succeeds and clears the tank's wine to an empty string.
        assertTrue(transfer(src, AssetKind.LOSS, 0, 100).ok);
        assertEquals("", stored(src).wine);
    }
}
