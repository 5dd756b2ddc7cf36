/*
 * Room entity for wine_events, a per-wine log of typed messages. The cascading foreign key deletes
 * a wine's events along with the wines row, and the wine_id index serves lookups of one wine's
 * log.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(
    tableName = "wine_events",
    foreignKeys =
        @ForeignKey(
            entity = Wine.class,
            parentColumns = "id",
            childColumns = "wine_id",
            onDelete = ForeignKey.CASCADE),
    indices = {@Index("wine_id")})
public class WineEvent {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "wine_id")
    public long wineId;

    @ColumnInfo(name = "type")
    @NonNull
    public String type = "";

    @ColumnInfo(name = "message")
    @NonNull
    public String message = "";

    @ColumnInfo(name = "created_at")
    public long createdAt = System.currentTimeMillis();

    public WineEvent() {}

    // A null type or message is replaced with an empty string, which the NonNull columns require,
    // and createdAt is set to the current time.
    public WineEvent(long wineId, String type, String message) {
        this.wineId = wineId;
        this.type = type == null ? "" : type;
        this.message = message == null ? "" : message;
        this.createdAt = System.currentTimeMillis();
    }
}
