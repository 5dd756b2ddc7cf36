/*
 * Room entity for the tanks table. The tank's capacity is kept as text in size_l, while the litres
 * currently held are a double, stored alongside the contents, batch and notes text.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "tanks")
public class Tank {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "qr_code")
    public String qrCode = "";

    @ColumnInfo(name = "tank_number")
    public String name = "";

    @ColumnInfo(name = "tank_type")
    public String type = "";

    @ColumnInfo(name = "size_l")
    public String sizeL = "";

    @ColumnInfo(name = "location_text")
    public String location = "";

    @ColumnInfo(name = "current_contents")
    public String wine = "";

    @ColumnInfo(name = "wine_batch")
    public String batch = "";

    @ColumnInfo(name = "current_quantity_litres")
    public double quantityL = 0;

    @ColumnInfo(name = "notes")
    public String notes = "";

    /**
     * A removal flag stored in is_removed; the row stays in the table when it is set.
     */
    @ColumnInfo(name = "is_removed")
    public boolean archived = false;

    @ColumnInfo(name = "updated_at")
    public long updatedAt = System.currentTimeMillis();
}
