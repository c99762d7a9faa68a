package com.drabelix.aussiebargain.aussiebargain.saveDeal;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.Date;
import java.util.List;

@Dao
public interface DealSavedDao {

    //This is the only method below that doesn't use @Query
    //Its implementation is provided by Room.
    //onConflict be attributed to be onConflictStrategy Constant.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void save(DealSaved savedItem);

    /**
     * An unknown saveUUID deletes nothing.
     */
    @Query("DELETE FROM save_table WHERE  saveUUID = :saveUUIDs")
    void delete(String saveUUIDs);

    /**
     * SQLite sorts NULL lowest, so rows with no saveTime come last.
     */
    @Query("SELECT * from save_table ORDER BY saveTime DESC")
    List<DealSaved> getSaved();

    @Query("DELETE FROM save_table")
    void deleteAll();

    /**
     * EXISTS yields 0 or 1, which maps to false or true.
     */
    @Query("SELECT EXISTS(select saveUUID from save_table WHERE saveUUID = :saveUUIDs)")
    boolean checkDeal(String saveUUIDs);

    @Query("SELECT Count(*) from save_table")
    int noOfDeal();

    /**
     * This is a no-op when the saveUUID has no row.
     */
    @Query("UPDATE save_table SET saveReminder = :saveReminder, saveTime = :saveTime WHERE saveUUID = :saveUUIDs")
    void updateDealReminder(String saveUUIDs, boolean saveReminder, Date saveTime);
}
