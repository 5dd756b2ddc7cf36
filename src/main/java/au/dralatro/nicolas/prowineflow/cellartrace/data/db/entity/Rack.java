package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A rack holds at most two barrels, in barrel_id_slot_1 and barrel_id_slot_2. A slot value of 0
 * means the slot is empty.
 */
@Entity(tableName = "racks")
public class Rack {
    /** Maximum barrels per rack. */
    public static final int MAX_BARRELS = 2;

    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "qr_code")
    public String qrCode = "";

    @ColumnInfo(name = "rack_index")
    public String name = "";

    @ColumnInfo(name = "location_text")
    public String location = "";

    /** When non-zero, the id of the rack this rack is stacked on. 0 means free-standing. */
    @ColumnInfo(name = "stacked_on_rack_id")
    public long stackedOnRackId = 0;

    /** Stack level (0 = bottom). */
    @ColumnInfo(name = "stack_level")
    public int stackLevel = 0;

    /** Barrel id stored in rack slot 1, or 0 when slot 1 is free. */
    @ColumnInfo(name = "barrel_id_slot_1")
    public long barrelIdSlot1 = 0;

    /** Barrel id stored in rack slot 2, or 0 when slot 2 is free. */
    @ColumnInfo(name = "barrel_id_slot_2")
    public long barrelIdSlot2 = 0;

    @ColumnInfo(name = "notes")
    public String notes = "";

    @ColumnInfo(name = "is_removed")
    public boolean archived = false;

    @ColumnInfo(name = "updated_at")
    public long updatedAt = System.currentTimeMillis();

    /**
     * Counts non-zero slots, so the result is 0, 1 or 2.
     */
    public int occupiedSlots() {
        int n = 0;
        if (barrelIdSlot1 != 0) n++;
        if (barrelIdSlot2 != 0) n++;
        return n;
    }

    public boolean hasFreeSlot() {
        // MAX_BARRELS must equal the number of slot fields. Raising it alone would report free
        // slots that firstFreeSlot cannot return.
        return occupiedSlots() < MAX_BARRELS;
    }

    /** Returns the first empty slot (1..{@value #MAX_BARRELS}) or 0 if the rack is full. */
    public int firstFreeSlot() {
        if (barrelIdSlot1 == 0) return 1;
        if (barrelIdSlot2 == 0) return 2;
        return 0;
    }

    /**
     * Slots other than 1 or 2 are ignored without error. Passing 0 as barrelId empties the slot.
     */
    public void setBarrelInSlot(int slot, long barrelId) {
        if (slot == 1) {
            barrelIdSlot1 = barrelId;
        } else if (slot == 2) {
            barrelIdSlot2 = barrelId;
        }
    }

    public long getBarrelInSlot(int slot) {
        // An out-of-range slot reads as 0, the same as an empty slot.
        if (slot == 1) return barrelIdSlot1;
        if (slot == 2) return barrelIdSlot2;
        return 0;
    }

    public boolean containsBarrel(long barrelId) {
        // Guards 0 because empty slots also hold 0 and would otherwise match.
        if (barrelId == 0) return false;
        return barrelIdSlot1 == barrelId || barrelIdSlot2 == barrelId;
    }

    /** Removes the barrel from whichever slot holds it. Returns {@code true} if a slot was cleared. */
    public boolean removeBarrel(long barrelId) {
        // Slot 1 is checked first. A barrel held in both slots is cleared from only slot 1 per
        // call.
        if (barrelIdSlot1 == barrelId) {
            barrelIdSlot1 = 0;
            return true;
        }
        if (barrelIdSlot2 == barrelId) {
            barrelIdSlot2 = 0;
            return true;
        }
        return false;
    }
}
