/*
 * Room entity for tank_events, a log of typed messages in which each row belongs to one tanks row.
 * The cascading foreign key deletes a tank's events along with the tank, and the tank_id index
 * serves lookups of one tank's log.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "tank_events",
        foreignKeys = @ForeignKey(
                entity = Tank.class,
                parentColumns = "id",
                childColumns = "tank_id",
                onDelete = ForeignKey.CASCADE),
        indices = {@Index("tank_id")})
public class TankEvent {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "tank_id")
    public long tankId;

    @ColumnInfo(name = "type")
    public String type = "";

    @ColumnInfo(name = "message")
    public String message = "";

    @ColumnInfo(name = "created_at")
    public long createdAt = System.currentTimeMillis();

    public TankEvent() {}

    // A null type or message becomes an empty string, and createdAt is stamped with the current
    // epoch milliseconds.
    public TankEvent(long tankId, String type, String message) {
        this.tankId = tankId;
        this.type = type == null ? "" : type;
        this.message = message == null ? "" : message;
        this.createdAt = System.currentTimeMillis();
    }
}
