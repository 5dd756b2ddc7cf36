/*
 * Room access to the wines table. It inserts, updates and deletes whole entities and looks wines
 * up by id or by QR code. Lists and counts are split by the is_removed archive flag.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;

import java.util.List;

@Dao
public interface WineDao {

    @Insert
    long insert(Wine wine);

    @Update
    void update(Wine wine);

    @Delete
    void delete(Wine wine);

    /** Returns null when no row has this id. */
    @Query("SELECT * FROM wines WHERE id = :id")
    Wine getById(long id);

    /** Archived wines are never matched; null when no active one has this QR. */
    @Query("SELECT * FROM wines WHERE qr_code = :qr AND is_removed = 0 LIMIT 1")
    Wine getByQr(String qr);

    /**
     * Sorted by name, then by year among wines that share a name.
     */
    @Query("SELECT * FROM wines WHERE is_removed = 0 ORDER BY wine_name, wine_year")
    List<Wine> getActive();

    /**
     * Most recently updated first, so the wines archived last come first.
     */
    @Query("SELECT * FROM wines WHERE is_removed = 1 ORDER BY updated_at DESC")
    List<Wine> getArchived();

    @Query("SELECT * FROM wines ORDER BY wine_name, wine_year")
    List<Wine> getAll();

    @Query("SELECT COUNT(*) FROM wines WHERE is_removed = 0")
    int countActive();

    @Query("SELECT COUNT(*) FROM wines WHERE is_removed = 1")
    int countArchived();

    /**
     * Counts only active wines whose is_sparkling flag is 1.
     */
    @Query("SELECT COUNT(*) FROM wines WHERE is_removed = 0 AND is_sparkling = 1")
    int countSparkling();

    /**
     * Number of different non-blank colour texts among active wines. For example, three red wines
     * and one white give 2.
     */
    @Query("SELECT COUNT(DISTINCT colour) FROM wines WHERE is_removed = 0 AND colour IS NOT NULL AND colour != ''")
    int countColours();
}
