/*
 * Room access to the rack_events table: events are only appended, and one rack's history is read
 * back with the newest first.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.RackEvent;

import java.util.List;

@Dao
public interface RackEventDao {

    @Insert
    long insert(RackEvent event);

    /** Newest first. */
    @Query("SELECT * FROM rack_events WHERE rack_id = :rackId ORDER BY created_at DESC")
    List<RackEvent> forRack(long rackId);
}
