/*
 * Reads the device clock in the default time zone and gives today as eight digits or as its day
 * number.
 */
package com.elneto.bureau.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class String2Time {

    /**
     * Today as "yyyyMMdd".
     */
    public static String getDate() {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * Today's day of the month, 1 to 31.
     */
    public static int dayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
}
