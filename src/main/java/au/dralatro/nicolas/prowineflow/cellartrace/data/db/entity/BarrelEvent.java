/*
 * Room entity for barrel_events, a log of typed messages in which each row is tied to one barrels
 * row. Deleting that barrel deletes its events through the cascading foreign key, and the
 * barrel_id index serves lookups of one barrel's log.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(
    tableName = "barrel_events",
    foreignKeys =
        @ForeignKey(
            entity = Barrel.class,
            parentColumns = "id",
            childColumns = "barrel_id",
            onDelete = ForeignKey.CASCADE),
    indices = {@Index("barrel_id")})
public class BarrelEvent {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "barrel_id")
    public long barrelId;

    @ColumnInfo(name = "type")
    public String type = "";

    @ColumnInfo(name = "message")
    public String message = "";

    @ColumnInfo(name = "created_at")
    public long createdAt = System.currentTimeMillis();

    public BarrelEvent() {}

    // Turns a null type or message into an empty string and stamps createdAt with the current
    // epoch milliseconds.
    public BarrelEvent(long barrelId, String type, String message) {
        this.barrelId = barrelId;
        this.type = type == null ? "" : type;
        this.message = message == null ? "" : message;
        this.createdAt = System.currentTimeMillis();
    }
}
