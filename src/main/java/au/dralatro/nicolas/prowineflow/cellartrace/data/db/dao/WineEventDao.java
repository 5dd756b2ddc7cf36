/*
 * Room access to the wine_events table: events are only appended, and one wine's history is read
 * back with the newest first.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.WineEvent;

import java.util.List;

@Dao
public interface WineEventDao {

    @Insert
    long insert(WineEvent event);

    /** Newest first. */
    @Query("SELECT * FROM wine_events WHERE wine_id = :wineId ORDER BY created_at DESC")
    List<WineEvent> forWine(long wineId);
}
