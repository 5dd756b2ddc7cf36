/*
 * Room access to the tanks table. It inserts, updates and deletes whole entities and looks tanks
 * up by id or by QR code. Lists and counts are split by the is_removed flag, which separates
 * active tanks from archived ones.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;

import java.util.List;

@Dao
public interface TankDao {

    /**
     * Room returns the id of the newly inserted row.
     */
    @Insert
    long insert(Tank tank);

    @Update
    void update(Tank tank);

    @Delete
    void delete(Tank tank);

    /** Returns null when no row has this id. */
    @Query("SELECT * FROM tanks WHERE id = :id")
    Tank getById(long id);

    /** Archived tanks are never matched; null when no active one has this QR. */
    @Query("SELECT * FROM tanks WHERE qr_code = :qr AND is_removed = 0 LIMIT 1")
    Tank getByQr(String qr);

    @Query("SELECT * FROM tanks WHERE is_removed = 0 ORDER BY tank_number")
    List<Tank> getActive();

    /**
     * Most recently updated first, so the tanks archived last head the list.
     */
    @Query("SELECT * FROM tanks WHERE is_removed = 1 ORDER BY updated_at DESC")
    List<Tank> getArchived();

    /**
     * Active and archived tanks together, in one tank_number order.
     */
    @Query("SELECT * FROM tanks ORDER BY tank_number")
    List<Tank> getAll();

    @Query("SELECT COUNT(*) FROM tanks WHERE is_removed = 0")
    int countActive();

    @Query("SELECT COUNT(*) FROM tanks WHERE is_removed = 1")
    int countArchived();

    /**
     * A tank counts as filled only when current_contents is neither NULL nor empty text. Archived
     * tanks are not counted.
     */
    @Query("SELECT COUNT(*) FROM tanks WHERE is_removed = 0 AND current_contents IS NOT NULL AND current_contents != ''")
    int countFilled();

    /** Distinct non-blank locations among active tanks. */
    @Query("SELECT COUNT(DISTINCT location_text) FROM tanks WHERE is_removed = 0 AND location_text IS NOT NULL AND location_text != ''")
    int countLocations();
}
