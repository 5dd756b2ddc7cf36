/*
 * Room entity for box_events, where each row is one message about one boxes row. The cascading
 * foreign key removes a box's events when the box row is deleted, and the box_id index serves
 * per-box lookups.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(
    tableName = "box_events",
    foreignKeys =
        @ForeignKey(
            entity = Box.class,
            parentColumns = "id",
            childColumns = "box_id",
            onDelete = ForeignKey.CASCADE),
    indices = {@Index("box_id")})
public class BoxEvent {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "box_id")
    public long boxId;

    @ColumnInfo(name = "type")
    public String type = "";

    @ColumnInfo(name = "message")
    public String message = "";

    @ColumnInfo(name = "created_at")
    public long createdAt = System.currentTimeMillis();

    public BoxEvent() {}

    // A null type or message becomes an empty string, and createdAt is taken afresh at
    // construction.
    public BoxEvent(long boxId, String type, String message) {
        this.boxId = boxId;
        this.type = type == null ? "" : type;
        this.message = message == null ? "" : message;
        this.createdAt = System.currentTimeMillis();
    }
}
