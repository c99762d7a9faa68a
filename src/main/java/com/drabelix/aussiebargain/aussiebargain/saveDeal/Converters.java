/*
 * Room type converters that store a Date as a nullable epoch-millisecond Long and back; null maps
 * to null either way, so saveTime may be NULL.
 */
package com.drabelix.aussiebargain.aussiebargain.saveDeal;

import androidx.room.TypeConverter;

import java.util.Date;

//Date to Long and vice versa for Room
public class Converters {

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }


}
