/*
 * Drives every barrel job the way a user would, through the dashboard's first tile and the barrel
 * hub. Records are seeded through the repository with TestSupport's builders. Each job screen is
 * then reached by its position among the hub's or detail's nav rows. The test reads the stored
 * barrel, rack or event log back through await to check what the screen wrote. Because the tests
 * open screens by row index, changing the order of the hub's rows changes several tests at once.
 * The last test calls the repository's transfer directly to pin down the exact refusal messages
 * behind the transfer screen.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository.AssetKind;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository.OpResult;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BarrelEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

/** Barrel jobs from the dashboard tile through the hub, then the rules they rest on. */
public class BarrelJobsTest extends TestSupport {

    /**
     * Barrel events read back through await; the tests expect the newest event at index 0, ahead
     * of the one logged when the barrel was saved.
     */
    private List<BarrelEvent> events(long id) {
        return await(c -> repo.getBarrelEvents(id, c));
    }

    /**
     * Tile 0 of the dashboard; each call goes through dashboard(), which registers the trial
     * account again and opens a fresh MainActivity.
     */
    private BarrelHubActivity hub() {
        return hub(0, BarrelHubActivity.class);
    }

    /**
     * A barrel-to-barrel transfer called on the repository directly, so the OpResult's ok flag and
     * message can be checked without the screen's own checks in front of it.
     */
    private OpResult transfer(Barrel from, long to, double litres) {
        return await(c -> repo.transferFromBarrel(from.id, AssetKind.BARREL, to, litres, c));
    }

    @Test
    public void hubShowsItsStatsAndOpensEachRow() {
        // Worked example for "2 1 1 1": H1 and H2 are active (total 2), only H1 holds wine (filled
        // 1), and both sit in Cellar A (one location). H3 is archived, so it counts only in the
        // fourth value and not in the total.
        barrel("H1", "Shiraz", 10, "");
        barrel("H2", "", 0, "");
        repo.setBarrelsArchived(Collections.singletonList(barrel("H3", "Merlot", 5, "").id), true, c -> { });
        BarrelHubActivity hub = hub();
        assertEquals("2 1 1 1", stats(hub));
        // The fourth tile must carry the archived label, since its value alone cannot tell it
        // apart from the others.
        assertEquals(str(R.string.stat_archived), text(hub.findViewById(R.id.stat4), R.id.statLabel));
        // assertRows also checks the count, so the hub must have exactly these eleven rows in this
        // order.
        assertRows(hub, BarrelEditActivity.class, BarrelListActivity.class, BarrelScanActivity.class,
                BarrelFindActivity.class, BarrelMoveActivity.class, BarrelAddActivity.class,
                BarrelCleanActivity.class, BarrelTransferActivity.class, BarrelCheckActivity.class,
                BarrelHistoryActivity.class, BarrelArchiveActivity.class);
    }

    @Test
    public void aNewBarrelKeepsTheQrItWasOpenedWith() {
        // Id 0 with a QR opens the form for a new barrel, prefilled with the code that was
        // scanned.
        BarrelEditActivity form = Robolectric.buildActivity(BarrelEditActivity.class,
                BarrelEditActivity.createIntent(context, 0L, "B-SCANNED")).setup().get();
        drain();
        assertEquals("B-SCANNED", text(form, R.id.inputQr));
    }

    @Test
    public void createEditAndDeleteABarrel() {
        // The lookup value is expected at spinner position 1, which the test picks further down.
        LookupStore.addValue(context, LookupCategory.LOCATIONS, "Cellar B");
        // A barrel already holds USED, so saving the form with that QR must be refused as a
        // duplicate.
        barrel("USED", "", 0, "");
        Rack rack = rack("R1");
        BarrelHubActivity hub = hub();
        BarrelEditActivity form = row(hub, 0, BarrelEditActivity.class);
        // First save with an empty QR is refused before the duplicate check is reached.
        click(form, R.id.btnSave);
        assertToast(R.string.qr_required);
        set(form, R.id.inputQr, "USED");
        click(form, R.id.btnSave);
        assertToast(R.string.qr_already_used);
        set(form, R.id.inputQr, "B-9");
        set(form, R.id.inputQuantity, "120");
        pick(form, R.id.spinnerLocation, 1);
        // Only this third save succeeds; the form shows the saved toast and closes itself.
        click(form, R.id.btnSave);
        assertToast(R.string.saved);
        assertTrue(form.isFinishing());
        Barrel b = await(c -> repo.getBarrelByQr("B-9", c));
        assertEquals("Cellar B", b.location);
        assertEquals(120, b.quantityL, 0);

        // The hub stays open, and next() consumed the form's intent, so this row click is the next
        // one started.
        BarrelListActivity list = row(hub, 1, BarrelListActivity.class);
        set(list, R.id.searchInput, "B-9");
        item(list, 0).performClick();
        form = next(list, BarrelEditActivity.class);
        set(form, R.id.inputName, "Old oak");
        click(form, R.id.btnSave);
        assertEquals("Old oak", stored(b).name);

        // Puts the barrel in slot 1 of R1, so deleting it must also empty that slot back to 0.
        repo.addBarrelToRack(rack.id, b.id, c -> { });
        drain();
        item(list, 0).performClick();
        click(next(list, BarrelEditActivity.class), R.id.btnDelete);
        assertNull(stored(b));
        assertEquals(0, stored(rack).barrelIdSlot1);
    }

    @Test
    public void scanOpensTheDetailWhoseActionsOpenTheirScreens() {
        Barrel b = barrel("B-1", "Shiraz", 100, "225 L");
        BarrelScanActivity scan = row(hub(), 2, BarrelScanActivity.class);
        // On the scan screen an unknown code shows a dialog, while the batch screens below use a
        // toast.
        type(scan, "NOPE");
        assertEquals(str(R.string.barrel_not_found_message, "NOPE"), message());
        scan(scan, R.id.btnScanCamera, "B-1");
        BarrelDetailActivity detail = next(scan, BarrelDetailActivity.class);
        assertEquals(str(R.string.detail_qr_line, "B-1"), text(detail, R.id.detailQr));
        assertTrue(text(detail, R.id.detailInfo).contains("Shiraz"));
        // Eight rows, each started with barrel_id equal to B-1's id; the last one is the archive,
        // which asks first.
        assertOpens(detail, "barrel_id", b.id, BarrelEditActivity.class, BarrelMoveActivity.class,
                BarrelAddActivity.class, BarrelCleanActivity.class, BarrelTransferActivity.class,
                BarrelCheckActivity.class, BarrelHistoryActivity.class, BarrelArchiveActivity.class);
        // The last one is the single archive: it asks, then archives.
        assertEquals(str(R.string.barrel_archive_confirm, "B-1"), message());
        // A count of 1 in the toast because a single barrel was archived.
        confirm();
        assertToast(R.string.barrel_archived_ok, 1);
        assertTrue(stored(b).archived);

        // Rebuilt from the same intent, the detail of an archived barrel keeps only History and
        // the archive row, which now offers to unarchive.
        detail = Robolectric.buildActivity(BarrelDetailActivity.class, detail.getIntent()).setup().get();
        drain();
        assertRows(detail, BarrelHistoryActivity.class, BarrelArchiveActivity.class);
        row(detail, 1, BarrelArchiveActivity.class);
        assertEquals(str(R.string.barrel_unarchive_confirm, "B-1"), message());
        confirm();
        assertFalse(stored(b).archived);
    }

    @Test
    public void batchScreensTakeScannedAndTypedCodesAndRefuseUnknownOnes() {
        LookupStore.addValue(context, LookupCategory.LOCATIONS, "Cellar B");
        // Two empty barrels, one to type in and one to scan into the same batch.
        barrel("M1", "", 0, "");
        Barrel b = barrel("M2", "", 0, "");
        BarrelMoveActivity move = row(hub(), 4, BarrelMoveActivity.class);
        // The refused code is not added, so the count below is 2 and not 3.
        type(move, "NOPE");
        assertToast(R.string.barrel_not_found_message, "NOPE");
        type(move, "M1");
        scan(move, R.id.btnScanCamera, "M2");
        assertEquals(str(R.string.scan_count, 2), text(move, R.id.scanCount));
        // With no location picked the move is refused and nothing is written.
        click(move, R.id.btnSubmit);
        assertToast(R.string.barrel_location_required);
        pick(move, R.id.spinnerLocation, 1);
        click(move, R.id.btnSubmit);
        assertToast(R.string.barrel_moved_ok, 2);
        assertEquals("Cellar B", stored(b).location);
    }

    @Test
    public void findFiltersAndStartsABatchAddOnTheSelection() {
        // SO2 is the only additive in the lookup, and the add event is expected to name it
        // although the test never picks an additive.
        LookupStore.addValue(context, LookupCategory.ADDITIVES, "SO2");
        Barrel b = barrel("F1", "Shiraz", 0, "");
        barrel("F2", "Merlot", 0, "");
        BarrelFindActivity find = row(hub(), 3, BarrelFindActivity.class);
        set(find, R.id.inputQuery, "shiraz");
        assertEquals(str(R.string.find_barrel_count, 1), text(find, R.id.resultCount));
        // Select all ticks only the filtered result, so the batch add opens with one barrel.
        click(find, R.id.checkSelectAll);
        click(find, R.id.btnBatchAdd);
        BarrelAddActivity add = next(find, BarrelAddActivity.class);
        assertEquals(str(R.string.scan_count, 1), text(add, R.id.scanCount));
        set(add, R.id.inputQuantity, "30");
        set(add, R.id.inputUnit, "mg/L");
        click(add, R.id.btnSubmit);
        assertToast(R.string.barrel_added_ok, 1);
        // The event joins additive, quantity and unit into one message: "SO2: 30 mg/L".
        assertTrue(events(b.id).get(0).message.contains("SO2: 30 mg/L"));
    }

    @Test
    public void cleanAndCheckRecordOnTheScannedBarrels() {
        LookupStore.addValue(context, LookupCategory.CHECKS, "pH");
        Barrel b = barrel("C1", "Shiraz", 100, "");
        BarrelHubActivity hub = hub();
        // Cleaning asks for confirmation, then empties the barrel: 100 L becomes 0 L and the wine
        // is cleared to "".
        BarrelCleanActivity clean = row(hub, 6, BarrelCleanActivity.class);
        type(clean, "C1");
        click(clean, R.id.btnSubmit);
        confirm();
        assertToast(R.string.barrel_cleaned_ok, 1);
        assertEquals(0, stored(b).quantityL, 0);
        assertEquals("", stored(b).wine);
        // The check row is number 8 on the same hub; its event message begins with the lookup name
        // and the value typed in.
        BarrelCheckActivity check = row(hub, 8, BarrelCheckActivity.class);
        type(check, "C1");
        set(check, R.id.inputCheckValue, "3.5");
        click(check, R.id.btnSubmit);
        assertToast(R.string.barrel_checked_ok, 1);
        assertTrue(events(b.id).get(0).message.startsWith("pH: 3.5"));
    }

    @Test
    public void transferMovesWineIntoABarrelATankOrALoss() {
        // Worked example: the source holds 200 L, and the destination holds 200 L of 225 L,
        // leaving 225 − 200 = 25 L free. The limits line reads 200, 25 and 25, and any volume
        // above 25 is refused.
        Barrel src = barrel("S", "Shiraz", 200, "225 L");
        Barrel dest = barrel("D", "", 200, "225 L");
        Tank tank = tank("T", "1000 L", 0, null);
        BarrelHubActivity hub = hub();
        BarrelTransferActivity tr = row(hub, 7, BarrelTransferActivity.class);
        // Submitting before any code is entered is refused for lack of a source.
        click(tr, R.id.btnSubmit);
        assertToast(R.string.transfer_need_source);
        // The first typed code fills the source and the second fills the destination, so typing S
        // again is refused as the same vessel.
        type(tr, "S");
        type(tr, "S");
        assertToast(R.string.transfer_same_vessel);
        type(tr, "D");
        assertEquals(str(R.string.transfer_limits, "200", "25", "25"), text(tr, R.id.transferLimits));
        set(tr, R.id.inputVolume, "30");
        click(tr, R.id.btnSubmit);
        // 30 L is more than the 25 L free; the toast text is literal because it carries the free
        // space.
        assertEquals("Not enough free space in destination (25 L free)", toast());
        set(tr, R.id.inputVolume, "25");
        click(tr, R.id.btnSubmit);
        assertToast(R.string.transfer_done);
        // The destination reaches 200 + 25 = 225 L, and the source is left with 175 L.
        assertEquals(225, stored(dest).quantityL, 0);

        // A fresh screen; the empty 1000 L tank takes 75 L, leaving the source with 100 L. The
        // tank, whose wine was null, takes on the source's wine.
        tr = row(hub, 7, BarrelTransferActivity.class);
        type(tr, "S");
        scan(tr, R.id.btnScanDest, "T");
        set(tr, R.id.inputVolume, "75");
        click(tr, R.id.btnSubmit);
        Tank t = stored(tank);
        assertEquals(75, t.quantityL, 0);
        assertEquals("Shiraz", t.wine);

        // Loss asks once when chosen and again on submit. 100 L is exactly what is left (200 − 25
        // − 75), so the source empties and its wine is cleared.
        tr = row(hub, 7, BarrelTransferActivity.class);
        scan(tr, R.id.btnScanSource, "S");
        click(tr, R.id.btnDestLoss);
        confirm();
        set(tr, R.id.inputVolume, "100");
        click(tr, R.id.btnSubmit);
        confirm();
        assertToast(R.string.transfer_done);
        assertEquals(0, stored(src).quantityL, 0);
        assertEquals("", stored(src).wine);
    }

    @Test
    public void historyShowsTheEventsOfOneBarrel() {
        Barrel b = barrel("HB", "", 0, "");
        // Called straight on the repository, so HB's history holds the event logged when the
        // barrel was saved plus this check.
        repo.checkBarrels(Collections.singletonList(b.id), "pH", "3.4", c -> { });
        BarrelHistoryActivity history = row(hub(), 9, BarrelHistoryActivity.class);
        // Like the scan screen, history answers an unknown code with a dialog.
        type(history, "NOPE");
        assertEquals(str(R.string.barrel_not_found_message, "NOPE"), message());
        type(history, "HB");
        assertEquals("HB", text(history, R.id.detailTitle));
        RecyclerView events = history.findViewById(R.id.recycler);
        assertEquals(2, events.getAdapter().getItemCount());
        // The order of the two rows is not asserted, so both titles are joined before looking for
        // the check.
        assertTrue((text(item(events, 0), R.id.rowTitle) + text(item(events, 1), R.id.rowTitle)).contains("CHECK · pH: 3.4"));
    }

    @Test
    public void archiveListArchivesAndRestoresTheSelection() {
        Barrel b = barrel("A1", "", 0, "");
        barrel("A2", "", 0, "");
        BarrelArchiveActivity archive = row(hub(), 10, BarrelArchiveActivity.class);
        // Archiving with nothing ticked is refused with a toast.
        click(archive, R.id.btnArchive);
        assertToast(R.string.batch_none_selected);
        set(archive, R.id.inputFilter, "a1");
        tick(archive, 0);
        click(archive, R.id.btnArchive);
        assertEquals(str(R.string.barrel_archive_selected_confirm, 1), message());
        confirm();
        assertToast(R.string.barrel_archived_ok, 1);
        assertTrue(stored(b).archived);
        // The archived-only toggle lists A1 alone, again at row 0, for the unarchive.
        click(archive, R.id.checkArchivedOnly);
        tick(archive, 0);
        click(archive, R.id.btnUnarchive);
        confirm();
        assertToast(R.string.barrel_unarchived_ok, 1);
        assertFalse(stored(b).archived);
    }

    @Test
    public void transferRefusesWhatTheBarrelsCannotHold() {
        // S holds 50 L of 225 L; N has no capacity set; B is an empty 500 L barrel.
        Barrel src = barrel("S", "Shiraz", 50, "225 L");
        Barrel noCapacity = barrel("N", "", 0, "");
        Barrel big = barrel("B", "", 0, "500 L");
        assertEquals("Source and destination must be different", transfer(src, src.id, 10).message);
        assertEquals("Destination barrel capacity is not set", transfer(src, noCapacity.id, 10).message);
        // 60 L asked of the 50 L in the source is refused, and the check below shows the source
        // left unchanged.
        assertEquals("Not enough liquid in source (50 L available)", transfer(src, big.id, 60).message);
        assertEquals(50, stored(src).quantityL, 0);
        // Exactly the 50 L on hand is allowed, and the empty destination takes on the source's
        // wine.
        assertTrue(transfer(src, big.id, 50).ok);
        assertEquals("Shiraz", stored(big).wine);
    }
}
