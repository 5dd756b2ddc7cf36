/*
 * Room access to the tank_events table: events are only appended, and one tank's history is read
 * back with the newest first.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.TankEvent;

import java.util.List;

@Dao
public interface TankEventDao {

    @Insert
    long insert(TankEvent event);

    /** Newest first. */
    @Query("SELECT * FROM tank_events WHERE tank_id = :tankId ORDER BY created_at DESC")
    List<TankEvent> forTank(long tankId);
}
