/*
 * Drives the rack screens under Robolectric from the rack hub rows, then checks the repository's
 * slot rules directly. A rack holds at most two barrels in numbered slots. The tests check that
 * adding, removing, moving and deleting keep each barrel's rackId and location consistent with
 * those slots. Barrels here are bare, with only a QR code; a local helper saves each one and
 * returns its id, and barrels are read back by that id.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.rack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository.OpResult;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Rack jobs from the dashboard tile through the hub, then the slot rules they rest on. */
public class RackJobsTest extends TestSupport {

    /**
     * Saves a barrel with only its QR set and drains, so the returned id is the one the save
     * assigned.
     */
    private long barrel(String qr) {
        Barrel b = new Barrel();
        b.qrCode = qr;
        repo.saveBarrel(b, c -> { });
        drain();
        return b.id;
    }

    /**
     * Reads a barrel by id, since these tests hold barrel ids rather than entities.
     */
    private Barrel loadBarrel(long id) {
        return await(c -> repo.getBarrel(id, c));
    }

    private RackHubActivity hub() {
        return hub(2, RackHubActivity.class);
    }

    @Test
    public void hubShowsItsStatsAndOpensEachRow() {
        // The setup is a rack holding a barrel, a second rack stacked on it at level 1, and an
        // archived rack, so each hub statistic has something to count. The fourth statistic
        // carries the stacked label.
        Rack base = rack("K1", barrel("B1"));
        Rack top = new Rack();
        top.qrCode = "K2";
        top.stackedOnRackId = base.id;
        top.stackLevel = 1;
        repo.saveRack(top, "CREATED", "Rack created", c -> { });
        repo.setRacksArchived(Collections.singletonList(rack("K3").id), true, c -> { });
        RackHubActivity hub = hub();
        assertEquals("2 1 1 1", stats(hub));
        assertEquals(str(R.string.stat_stacked), text(hub.findViewById(R.id.stat3), R.id.statLabel));
        // The hub's nine rows open these screens in this order, which the row indexes used in the
        // later tests rely on.
        assertRows(hub, RackEditActivity.class, RackListActivity.class, RackScanActivity.class,
                RackFindActivity.class, RackMoveActivity.class, RackAddBarrelActivity.class,
                RackRemoveBarrelActivity.class, RackHistoryActivity.class, RackArchiveActivity.class);
    }

    @Test
    public void createEditAndDeleteARack() {
        LookupStore.addValue(context, LookupCategory.RACK_LOCATIONS, "Row 2");
        Rack base = rack("BASE");
        RackHubActivity hub = hub();
        RackEditActivity form = row(hub, 0, RackEditActivity.class);
        // A new rack form shows slot 1 as empty.
        assertEquals(str(R.string.rack_slot_empty, 1), text(form, R.id.slot1Label));
        set(form, R.id.inputQr, "BASE");
        click(form, R.id.btnSave);
        // A QR already used by another rack is refused.
        assertToast(R.string.qr_already_used);
        set(form, R.id.inputQr, "R-9");
        pick(form, R.id.spinnerLocation, 1);
        click(form, R.id.btnSave);
        assertToast(R.string.saved);
        Rack r = await(c -> repo.getRackByQr("R-9", c));
        assertEquals("Row 2", r.location);

        long b = barrel("ON");
        repo.addBarrelToRack(r.id, b, c -> { });
        RackListActivity list = row(hub, 1, RackListActivity.class);
        set(list, R.id.searchInput, "R-9");
        item(list, 0).performClick();
        form = next(list, RackEditActivity.class);
        // Once a barrel is on the rack, the editor labels slot 1 with that barrel's QR.
        assertEquals("Slot 1: ON", text(form, R.id.slot1Label));
        set(form, R.id.inputName, "North");
        // Position 1 of the stacked-on spinner is the BASE rack. Choosing it sets stackedOnRackId
        // and a stack level of 1.
        pick(form, R.id.spinnerStackedOn, 1);
        click(form, R.id.btnSave);
        r = stored(r);
        assertEquals("North", r.name);
        assertEquals(base.id, r.stackedOnRackId);
        assertEquals(1, r.stackLevel);

        item(list, 0).performClick();
        click(next(list, RackEditActivity.class), R.id.btnDelete);
        // Deleting the rack also frees the barrel that sat on it, resetting its rackId to 0.
        assertNull(stored(r));
        assertEquals(0, loadBarrel(b).rackId);
    }

    @Test
    public void scanOpensTheRackEditor() {
        Rack r = rack("K1");
        RackScanActivity scan = row(hub(), 2, RackScanActivity.class);
        type(scan, "NOPE");
        // An unknown code shows a not-found message naming the code. A camera scan of K1 opens the
        // editor with the rack's id in the rack_id extra.
        assertEquals(str(R.string.rack_not_found_message, "NOPE"), message());
        scan(scan, R.id.btnScanCamera, "K1");
        assertEquals(r.id, next(scan, RackEditActivity.class).getIntent().getLongExtra("rack_id", 0));
    }

    @Test
    public void findStartsABatchMoveThatTakesScannedAndTypedRacks() {
        LookupStore.addValue(context, LookupCategory.RACK_LOCATIONS, "Row 2");
        long b = barrel("B1");
        rack("K1", b);
        Rack other = rack("K2");
        RackFindActivity find = row(hub(), 3, RackFindActivity.class);
        set(find, R.id.inputQuery, "k1");
        // The lower-case query k1 matches only rack K1.
        assertEquals(str(R.string.find_rack_count, 1), text(find, R.id.resultCount));
        click(find, R.id.checkSelectAll);
        click(find, R.id.btnBatchMove);
        // The batch move starts with the selected K1 already listed. Scanning K2 brings the count
        // to 2, and typing K2 again is refused as a duplicate.
        RackMoveActivity move = next(find, RackMoveActivity.class);
        type(move, "NOPE");
        assertToast(R.string.rack_not_found_message, "NOPE");
        scan(move, R.id.btnScanCamera, "K2");
        assertEquals(str(R.string.scan_count, 2), text(move, R.id.scanCount));
        type(move, "K2");
        assertToast(R.string.scan_already_added);
        pick(move, R.id.spinnerLocation, 1);
        click(move, R.id.btnSubmit);
        // Both racks move, and the barrel on K1 takes the new location too.
        assertToast(R.string.rack_moved_ok, 2);
        assertEquals("Row 2", stored(other).location);
        assertEquals("Row 2", loadBarrel(b).location);
    }

    @Test
    public void addBarrelsFillsTheFreeSlotsAndRefusesAFullRack() {
        rack("FULL", barrel("F1"), barrel("F2"));
        Rack r = rack("K1");
        long x = barrel("X");
        long y = barrel("Y");
        barrel("Z");
        RackAddBarrelActivity add = row(hub(), 5, RackAddBarrelActivity.class);
        // A rack whose two slots are both filled is refused as soon as it is scanned as the
        // target.
        type(add, "FULL");
        assertToast(R.string.rack_full);
        type(add, "K1");
        // The empty K1 shows 0/2 slots used. X and Y take both free slots, so Z is refused and the
        // prompt reports that the slots are full.
        assertTrue(text(add, R.id.rackInfo).contains(str(R.string.rack_slots_label) + ": 0/2"));
        type(add, "X");
        scan(add, R.id.btnScanCamera, "Y");
        type(add, "Z");
        assertToast(R.string.rack_full);
        assertEquals(str(R.string.rack_add_slots_full_pending), text(add, R.id.scanBarrelPrompt));
        click(add, R.id.btnSubmit);
        // Slots fill in scan order: X goes to slot 1 and Y to slot 2.
        assertToast(R.string.rack_barrels_added_ok, 2);
        r = stored(r);
        assertEquals(x, r.barrelIdSlot1);
        assertEquals(y, r.barrelIdSlot2);
        assertEquals(r.id, loadBarrel(x).rackId);
    }

    @Test
    public void removeBarrelsTakesTheChosenOnesOffTheRack() {
        long a = barrel("A");
        long b = barrel("B");
        Rack r = rack("K1", a, b);
        RackRemoveBarrelActivity remove = row(hub(), 6, RackRemoveBarrelActivity.class);
        type(remove, "K1");
        // Scanning a barrel that is on the rack toggles its selection, and only the toggled A is
        // removed.
        assertEquals(str(R.string.rack_remove_status, "K1", 2), text(remove, R.id.actionStatus));
        scan(remove, R.id.btnScanCamera, "A");
        assertToast(R.string.rack_barrel_toggled, "A");
        click(remove, R.id.btnSubmit);
        assertToast(R.string.rack_barrels_removed_ok, 1);
        r = stored(r);
        // Removal clears slot 1 but leaves B in slot 2 rather than shifting it down. A keeps the
        // location Row 1 after leaving the rack.
        assertEquals(0, r.barrelIdSlot1);
        assertEquals(b, r.barrelIdSlot2);
        assertEquals(0, loadBarrel(a).rackId);
        assertEquals("Row 1", loadBarrel(a).location);
    }

    @Test
    public void historyShowsTheEventsOfOneRack() {
        rack("K1", barrel("B1"));
        RackHistoryActivity history = row(hub(), 7, RackHistoryActivity.class);
        type(history, "NOPE");
        assertEquals(str(R.string.rack_not_found_message, "NOPE"), message());
        scan(history, R.id.btnScanCamera, "K1");
        // The rack with one barrel shows 1/2. Both title rows are searched for ADD_BARREL because
        // the test does not assert the order of the two events.
        assertTrue(text(history, R.id.detailInfo).contains("1/2"));
        RecyclerView events = history.findViewById(R.id.recycler);
        assertEquals(2, events.getAdapter().getItemCount());
        assertTrue((text(item(events, 0), R.id.rowTitle) + text(item(events, 1), R.id.rowTitle)).contains("ADD_BARREL"));
    }

    @Test
    public void archiveListArchivesAndRestoresTheSelection() {
        Rack r = rack("K1");
        rack("K2");
        RackArchiveActivity archive = row(hub(), 8, RackArchiveActivity.class);
        // Archiving with nothing ticked is refused with a toast.
        click(archive, R.id.btnArchive);
        assertToast(R.string.batch_none_selected_rack);
        set(archive, R.id.inputFilter, "k1");
        tick(archive, 0);
        click(archive, R.id.btnArchive);
        // The confirmation message counts the ticked racks.
        assertEquals(str(R.string.rack_archive_selected_confirm, 1), message());
        confirm();
        assertToast(R.string.rack_archived_ok, 1);
        assertTrue(stored(r).archived);
        // With archived only shown, the first row is the archived K1, which is ticked and
        // restored.
        click(archive, R.id.checkArchivedOnly);
        tick(archive, 0);
        click(archive, R.id.btnUnarchive);
        confirm();
        assertToast(R.string.rack_unarchived_ok, 1);
        assertFalse(stored(r).archived);
    }

    @Test
    public void aBarrelMovesBetweenRacksAndKeepsItsLocationWhenTakenOff() {
        long x = barrel("X");
        Rack from = rack("K1", x);
        Rack to = rack("K2");
        // Adding a barrel that is already on K1 to K2 moves it: K1 ends with no occupied slots and
        // the barrel's rackId points at K2.
        assertTrue(TestSupport.<OpResult>await(c -> repo.addBarrelsToRack(to.id, Arrays.asList(x), c)).ok);
        assertEquals(0, stored(from).occupiedSlots());
        assertEquals(x, stored(to).barrelIdSlot1);
        assertEquals(to.id, loadBarrel(x).rackId);
        // Removing a barrel from a rack it has already left is refused with this message.
        assertEquals("Barrel is not on this rack", TestSupport.<OpResult>await(
                c -> repo.removeBarrelsFromRack(from.id, Arrays.asList(x), c)).message);
        assertTrue(TestSupport.<OpResult>await(c -> repo.removeBarrelsFromRack(to.id, Arrays.asList(x), c)).ok);
        // After removal from K2 no slot is occupied, the barrel's rackId is 0 and its location
        // stays Row 1.
        assertEquals(0, stored(to).occupiedSlots());
        assertEquals(0, loadBarrel(x).rackId);
        assertEquals("Row 1", loadBarrel(x).location);
    }
}
