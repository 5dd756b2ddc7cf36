/*
 * Room entity for rack_events, with one typed message per row tied to a racks row. Deleting the
 * rack cascades to its events, and the rack_id index serves per-rack lookups.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(
    tableName = "rack_events",
    foreignKeys =
        @ForeignKey(
            entity = Rack.class,
            parentColumns = "id",
            childColumns = "rack_id",
            onDelete = ForeignKey.CASCADE),
    indices = {@Index("rack_id")})
public class RackEvent {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "rack_id")
    public long rackId;

    @ColumnInfo(name = "type")
    public String type = "";

    @ColumnInfo(name = "message")
    public String message = "";

    @ColumnInfo(name = "created_at")
    public long createdAt = System.currentTimeMillis();

    public RackEvent() {}

    // Replaces a null type or message with an empty string and records the construction time as
    // createdAt.
    public RackEvent(long rackId, String type, String message) {
        this.rackId = rackId;
        this.type = type == null ? "" : type;
        this.message = message == null ? "" : message;
        this.createdAt = System.currentTimeMillis();
    }
}
