/*
 * Room entity for the boxes table. A box row carries both the id and the display text of its
 * pallet and its wine, a quantity, and two separate flags for stock and removal, with text fields
 * defaulting to empty strings.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "boxes")
public class Box {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "qr_code")
    public String qrCode = "";

    @ColumnInfo(name = "box_name")
    public String name = "";

    @ColumnInfo(name = "carton_type")
    public String cartonType = "";

    @ColumnInfo(name = "location_text")
    public String location = "";

    /**
     * 0 means no pallet id is set; the schema ties this id neither to pallet_name nor to a pallets
     * row.
     */
    @ColumnInfo(name = "pallet_id")
    public long palletId = 0L;

    @ColumnInfo(name = "pallet_name")
    public String pallet = "";

    @ColumnInfo(name = "wine_id")
    public long wineId = 0L;

    @ColumnInfo(name = "wine_name")
    public String wine = "";

    @ColumnInfo(name = "wine_batch")
    public String batch = "";

    @ColumnInfo(name = "quantity_units")
    public double quantityL = 0;

    @ColumnInfo(name = "notes")
    public String notes = "";

    /** {@code true} when the box is in stock. */
    @ColumnInfo(name = "in_stock")
    public boolean inStock = true;

    @ColumnInfo(name = "is_removed")
    public boolean archived = false;

    @ColumnInfo(name = "updated_at")
    public long updatedAt = System.currentTimeMillis();
}
