/*
 * Room access to the pallets table, using is_removed = 1 for archived pallets as the box and
 * barrel DAOs do. countFilled looks into the boxes table, so it depends on boxes.pallet_id and on
 * box archiving.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;

import java.util.List;

@Dao
public interface PalletDao {

    @Insert
    long insert(Pallet pallet);

    @Update
    void update(Pallet pallet);

    @Delete
    void delete(Pallet pallet);

    @Query("SELECT * FROM pallets WHERE id = :id")
    Pallet getById(long id);

    /**
     * Only active pallets match by QR code; no match returns null.
     */
    @Query("SELECT * FROM pallets WHERE qr_code = :qr AND is_removed = 0 LIMIT 1")
    Pallet getByQr(String qr);

    @Query("SELECT * FROM pallets WHERE is_removed = 0 ORDER BY pallet_name")
    List<Pallet> getActive();

    /**
     * Most recently updated archived pallets come first.
     */
    @Query("SELECT * FROM pallets WHERE is_removed = 1 ORDER BY updated_at DESC")
    List<Pallet> getArchived();

    @Query("SELECT * FROM pallets ORDER BY pallet_name")
    List<Pallet> getAll();

    @Query("SELECT COUNT(*) FROM pallets WHERE is_removed = 0")
    int countActive();

    /**
     * Counts archived pallets only, whether or not boxes still point at them.
     */
    @Query("SELECT COUNT(*) FROM pallets WHERE is_removed = 1")
    int countArchived();

    /** Active pallets with at least one active box standing on them. */
    @Query("SELECT COUNT(*) FROM pallets WHERE is_removed = 0 AND EXISTS (SELECT 1 FROM boxes WHERE boxes.pallet_id = pallets.id AND boxes.is_removed = 0)")
    int countFilled();

    /** Distinct non-blank physical locations among active pallets. */
    @Query("SELECT COUNT(DISTINCT location_text) FROM pallets WHERE is_removed = 0 AND location_text IS NOT NULL AND location_text != ''")
    int countLocations();
}
