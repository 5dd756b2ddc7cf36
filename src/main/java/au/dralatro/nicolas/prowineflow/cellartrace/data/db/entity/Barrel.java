/*
 * Room entity for the barrels table: one row per barrel, with its text details, the litres it
 * currently holds and an optional link to a rack row through rackId. Text fields start as empty
 * strings, so a new Barrel has no null text columns until code assigns one.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "barrels")
public class Barrel {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "qr_code")
    public String qrCode = "";

    @ColumnInfo(name = "barrel_name")
    public String name = "";

    @ColumnInfo(name = "owner")
    public String owner = "";

    @ColumnInfo(name = "cooper")
    public String cooper = "";

    @ColumnInfo(name = "wood_type")
    public String wood = "";

    @ColumnInfo(name = "oak_style")
    public String type = "";

    @ColumnInfo(name = "volume_l")
    public String volumeL = "";

    @ColumnInfo(name = "location_text")
    public String location = "";

    @ColumnInfo(name = "rock_number")
    public String rack = "";

    /** Id of the linked {@link Rack}, or 0 when not linked to a rack row. */
    @ColumnInfo(name = "rack_id")
    public long rackId = 0;

    @ColumnInfo(name = "current_contents")
    public String wine = "";

    @ColumnInfo(name = "wine_batch")
    public String batch = "";

    @ColumnInfo(name = "current_quantity_litres")
    public double quantityL = 0;

    @ColumnInfo(name = "notes")
    public String notes = "";

    /**
     * Removal is only a flag stored in is_removed, so setting it keeps the row in the table, along
     * with the barrel_events rows tied to it by foreign key.
     */
    @ColumnInfo(name = "is_removed")
    public boolean archived = false;

    @ColumnInfo(name = "updated_at")
    public long updatedAt = System.currentTimeMillis();
}
