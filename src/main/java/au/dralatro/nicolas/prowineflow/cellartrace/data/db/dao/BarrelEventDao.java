/*
 * Room access to barrel_events: append an event or list one barrel's events.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BarrelEvent;

import java.util.List;

@Dao
public interface BarrelEventDao {

    @Insert
    long insert(BarrelEvent event);

    /**
     * Newest first by created_at.
     */
    @Query("SELECT * FROM barrel_events WHERE barrel_id = :barrelId ORDER BY created_at DESC")
    List<BarrelEvent> forBarrel(long barrelId);
}
