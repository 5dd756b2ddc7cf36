/*
 * Room entity for the wines table, describing a wine by name, vintage, origin, grape varieties,
 * colour and a sparkling flag. A unique index on wine_name plus wine_year rejects a second row
 * with the same pair, and a plain index covers qr_code lookups. Fields marked NonNull become NOT
 * NULL columns, so every such text field must hold at least an empty string.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** Wine record identified by name and year. */
@Entity(
    tableName = "wines",
    indices = {
        @Index(value = {"wine_name", "wine_year"}, unique = true),
        @Index("qr_code")})
public class Wine {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "qr_code")
    @NonNull
    public String qrCode = "";

    @ColumnInfo(name = "wine_name")
    @NonNull
    public String name = "";

    /** Vintage, stored as text. */
    @ColumnInfo(name = "wine_year")
    @NonNull
    public String year = "";

    @ColumnInfo(name = "grape_varieties")
    @NonNull
    public String grapeVarieties = "";

    @ColumnInfo(name = "grower")
    @NonNull
    public String grower = "";

    @ColumnInfo(name = "vineyard")
    @NonNull
    public String vineyard = "";

    @ColumnInfo(name = "parcel")
    @NonNull
    public String parcel = "";

    @ColumnInfo(name = "block")
    @NonNull
    public String block = "";

    @ColumnInfo(name = "region")
    @NonNull
    public String region = "";

    @ColumnInfo(name = "country")
    @NonNull
    public String country = "";

    // The column default of 0 applies to inserts that leave is_sparkling out, so such rows read
    // back as not sparkling.
    @ColumnInfo(name = "is_sparkling", defaultValue = "0")
    public boolean sparkling = false;

    @ColumnInfo(name = "colour")
    @NonNull
    public String colour = "";

    @ColumnInfo(name = "notes")
    @NonNull
    public String notes = "";

    @ColumnInfo(name = "is_removed")
    public boolean archived = false;

    @ColumnInfo(name = "updated_at")
    public long updatedAt = System.currentTimeMillis();
}
