/*
 * Answers whether the current date is a public holiday by counting matching rows in the holiday
 * table of the bus-info database, and turns yyyy-MM-dd strings into Date values. Both methods
 * absorb failures instead of throwing: the holiday check then reports false and the parser returns
 * null.
 */
package com.lorvavex.singbus.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvavex.singbus.domain.Analytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class CalendarHelper
{

  private static SimpleDateFormat sDateFormat = null;

  public static boolean isPublicHoliday( Context context )
  {
    boolean isHoliday = false;

    try
    {
      Calendar cal = Calendar.getInstance();
      cal.setTime( TimeHelper.getCurrentTime() );

      int day = cal.get( Calendar.DAY_OF_MONTH );
      int month = cal.get( Calendar.MONTH ) + 1; // 0-based
      int year = cal.get( Calendar.YEAR );

      SQLiteDatabase mDb = DBHelper.getBusInfoDatabase( context );

      // A row with a null year matches the same day and month in every year, while a row with a
      // year set matches only that year.
      Cursor cur = mDb.rawQuery( "select count(*) from holiday where day=? and month=? and (year=? or year is null)",
          new String[]
          { String.valueOf( day ), String.valueOf( month ), String.valueOf( year ) } );
      // A count(*) query always yields exactly one row, so the cursor is moved onto it without
      // checking the result.
      cur.moveToNext();
      isHoliday = cur.getInt( 0 ) > 0;
      cur.close();

      Logger.debug( "#: today (%s-%s-%s) is public holiday? %s", year, month, day, isHoliday );
    }
    catch ( Exception ex )
    {
      // Any failure, such as the database getter returning null, is tracked and treated as not a
      // holiday.
      Analytics.trackException( ex );
      return false;
    }

    return isHoliday;
  }

  public static Date parseDate( String dateValue )
  {
    Date dt = null;

    try
    {
      // The formatter is built on the first call and reused by later calls.
      if ( null == sDateFormat )
      {
        sDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
        // Parsed dates fall at midnight in a fixed GMT+0800 zone rather than the device zone, so a
        // given string maps to the same instant on every device.
        sDateFormat.setTimeZone( TimeZone.getTimeZone( "GMT+0800" ) );
      }

      dt = sDateFormat.parse( dateValue );
    }
    catch ( Exception ex )
    {
      // A null or malformed value is logged and null is returned.
      Logger.error( ex );
    }

    return dt;
  }

}
