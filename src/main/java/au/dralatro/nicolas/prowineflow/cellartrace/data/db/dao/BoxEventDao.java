/*
 * Room access to box_events: insert an event or read one box's events.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BoxEvent;

import java.util.List;

@Dao
public interface BoxEventDao {

    @Insert
    long insert(BoxEvent event);

    /**
     * Newest first by created_at.
     */
    @Query("SELECT * FROM box_events WHERE box_id = :boxId ORDER BY created_at DESC")
    List<BoxEvent> forBox(long boxId);
}
