/*
 * Room entity for the pallets table, holding a pallet's name, type, location, client and notes
 * plus two independent flags, inStock and archived; text fields default to empty strings.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "pallets")
public class Pallet {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "qr_code")
    public String qrCode = "";

    @ColumnInfo(name = "pallet_name")
    public String name = "";

    @ColumnInfo(name = "pallet_type")
    public String type = "";

    @ColumnInfo(name = "location_text")
    public String location = "";

    @ColumnInfo(name = "client")
    public String client = "";

    @ColumnInfo(name = "notes")
    public String notes = "";

    /** {@code true} when the pallet is in stock. */
    @ColumnInfo(name = "in_stock")
    public boolean inStock = true;

    /**
     * This flag is independent of inStock, so a pallet can be in stock and removed, or neither;
     * because is_removed is only a flag, the row stays.
     */
    @ColumnInfo(name = "is_removed")
    public boolean archived = false;

    @ColumnInfo(name = "updated_at")
    public long updatedAt = System.currentTimeMillis();
}
