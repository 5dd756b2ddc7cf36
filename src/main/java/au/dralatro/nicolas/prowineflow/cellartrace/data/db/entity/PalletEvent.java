/*
 * Room entity for pallet_events, a timestamped log of typed messages in which each row belongs to
 * one pallets row. The cascading foreign key deletes a pallet's log along with the pallet, and the
 * pallet_id index serves per-pallet queries.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(
    tableName = "pallet_events",
    foreignKeys =
        @ForeignKey(
            entity = Pallet.class,
            parentColumns = "id",
            childColumns = "pallet_id",
            onDelete = ForeignKey.CASCADE),
    indices = {@Index("pallet_id")})
public class PalletEvent {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "pallet_id")
    public long palletId;

    @ColumnInfo(name = "type")
    public String type = "";

    @ColumnInfo(name = "message")
    public String message = "";

    @ColumnInfo(name = "created_at")
    public long createdAt = System.currentTimeMillis();

    public PalletEvent() {}

    // A null type or message is stored as an empty string, and createdAt is the epoch-millisecond
    // time of this call; palletId must match an existing pallets id for the foreign key.
    public PalletEvent(long palletId, String type, String message) {
        this.palletId = palletId;
        this.type = type == null ? "" : type;
        this.message = message == null ? "" : message;
        this.createdAt = System.currentTimeMillis();
    }
}
