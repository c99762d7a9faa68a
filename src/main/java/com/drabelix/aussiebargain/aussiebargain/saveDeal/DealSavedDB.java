/*
 * Declares the Room database holding the DealSaved table, with Date columns converted by
 * Converters, and hands out one process-wide instance. getDatabase uses double-checked locking on
 * a volatile field so the builder runs once, and later calls ignore their context.
 */
package com.drabelix.aussiebargain.aussiebargain.saveDeal;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {DealSaved.class}, version = 1, exportSchema =  true)
@TypeConverters({Converters.class})
public abstract class DealSavedDB extends RoomDatabase {
    public abstract DealSavedDao dealSavedDao();

    //Singleton
    public static volatile DealSavedDB INSTANCE;

    //Static method
    public static DealSavedDB getDatabase(final Context context) {
        // The builder takes the application context, so the shared instance holds no Activity.
        if (INSTANCE == null) {
            synchronized (DealSavedDB.class) {
                if (INSTANCE == null) {
                    //Use deal_database 
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), DealSavedDB.class, "deal_database")
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
