/*
 * Opens and caches the app's two SQLite databases through one routine that works in two modes. In
 * copy mode the file is copied from a raw resource when missing, and copied again whenever the
 * stored version differs or an integrity check fails. In script mode a new file is built by
 * running a raw SQL script and then an optional creation callback, and a version mismatch goes to
 * a migration handler before the new version is stamped. The public getters are synchronized and
 * keep each opened database in a static field, so the work runs only until an open succeeds.
 */
package com.lorvavex.singbus.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvavex.singbus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class DBHelper
{
  /**
   * Called once, right after a script-mode database and its tables are created, to seed rows.
   */
  private interface OnCreateListener
  {
    void onCreate( SQLiteDatabase db );
  }

  /**
   * Migration hooks used only in script mode, since copy mode replaces the file instead.
   */
  private interface VersionHandler
  {
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion );

    public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion );
  }

  /**
   * Consulted only in copy mode when the stored version matches; returning false makes the file be
   * replaced by a fresh copy.
   */
  private interface DataIntegrityHandler
  {
    boolean checkIntegrity( SQLiteDatabase db );
  }

  private static final int CREATE_MODE_COPY_DB_FILE = 1;

  private static final int CREATE_MODE_EXECUTE_SCRIPT = 2;

  /**
   * Cached handles; each stays null until its getter opens the database, and stays null after a
   * failed open so the next call tries again.
   */
  private static SQLiteDatabase preferenceDatabase;

  private static SQLiteDatabase busInfoDatabase;

  /**
   * get database. create if need
   * 
   * @param context
   * @param databaseName
   * @param expectedVersion
   * @return database object
   */
  private static SQLiteDatabase getDatabase( Context context, String databaseName, int expectedVersion, int createMode,
      int scriptResId, VersionHandler versionHandler, DataIntegrityHandler integrityHandler, OnCreateListener onCreate )
  {
    SQLiteDatabase db;
    // The path is resolved under the app's database directory whether or not the file exists yet.
    String fullPath = context.getDatabasePath( databaseName ).getAbsolutePath();

    // check if the database exists
    File dbFile = new File( fullPath );
    if ( !dbFile.exists() )
    {
      if ( createMode == CREATE_MODE_COPY_DB_FILE )
      {
        if ( !copyDatabase( context, databaseName, scriptResId ) )
        {
          Logger.error( "#: critical error! cannot copy database" );
          return null;
        }

        Logger.debug( "#: opening copied database '%s' ..", databaseName );
        // A freshly copied file is returned without a version or integrity check, so the bundled
        // resource must already carry the expected version.
        db = SQLiteDatabase.openDatabase( fullPath, null, SQLiteDatabase.OPEN_READWRITE );

        return db;
      }
      else
      {
        // ensure the directory exists
        String dbDir = fullPath.substring( 0, fullPath.lastIndexOf( '/' ) );
        Logger.debug( "#: ensuring database directory: %s", dbDir );
        new File( dbDir ).mkdirs();

        // create a new database
        Logger.debug( "#: creating new database '%s'..", databaseName );
        db = SQLiteDatabase.openOrCreateDatabase( fullPath, null );
        // The version is stamped at creation so the next open matches expectedVersion and skips
        // migration.
        db.setVersion( expectedVersion );

        // create statements
        String createDbSql = ResourceHelper.getAllText( context, scriptResId );
        Logger.debug( "#: creating tables.." );

        if ( createDbSql != null )
        {
          // The script is split on every semicolon, so it may use semicolons only as statement
          // ends; empty pieces, such as the one after the final semicolon, are skipped.
          for ( String sql : createDbSql.split( ";" ) )
          {
            if ( !TextUtils.isEmpty( sql.trim() ) )
            {
              db.execSQL( sql );
            }
          }
        }

        //callback
        if( null != onCreate )
        {
          // Runs after the script, so the callback can insert into the tables just created.
          onCreate.onCreate( db );
        }
        
        Logger.debug( "#: database '%s' created.", databaseName );
        return db;
      }
    }

    // retrieve the existing database
    db = SQLiteDatabase.openDatabase( fullPath, null, SQLiteDatabase.OPEN_READWRITE );

    // verify for database version
    if ( db.getVersion() != expectedVersion )
    {
      Logger.debug( "#: database '%s' version mismatch.", databaseName );

      // In copy mode any mismatch, higher or lower, discards the existing file and its data.
      if ( createMode == CREATE_MODE_COPY_DB_FILE )
      {
        // the database must REPLACE THE OLD ONE
        db.close();
        // The handle is closed before the file is deleted and copied over.
        context.getDatabasePath( databaseName ).delete(); // delete old
        // database file

        if ( !copyDatabase( context, databaseName, scriptResId ) )
        {
          Logger.error( "#: critical error! cannot copy database" );
          return null;
        }

        return SQLiteDatabase.openDatabase( fullPath, null, SQLiteDatabase.OPEN_READWRITE );
      }
      else
      {
        // upgrade or downgrade the database
        if ( db.getVersion() > expectedVersion )
        {
          // downgrade
          Logger.debug( "#: downgrading database .." );

          if ( null != versionHandler )
          {
            versionHandler.onDowngrade( db, db.getVersion(), expectedVersion );
          }
        }
        else
        {
          // upgrade
          Logger.debug( "#: upgrading database .." );

          if ( null != versionHandler )
          {
            versionHandler.onUpgrade( db, db.getVersion(), expectedVersion );
          }
        }

        // The version is stamped even when no handler is given; both getters pass a null handler,
        // so a version change there only updates the number.
        db.setVersion( expectedVersion );
      }
    }
    else if ( createMode == CREATE_MODE_COPY_DB_FILE )
    {
      // with matching version, we do further data verification
      if ( null != integrityHandler )
      {
        // Only reached in copy mode with a matching version; script-mode databases are never
        // checked.
        boolean isDatabaseOK = integrityHandler.checkIntegrity( db );
        if ( !isDatabaseOK )
        {
          Logger.debug( "#: database integrity check failed, replacing database with newer version" );

          db.close();
          context.getDatabasePath( databaseName ).delete(); // delete old
          // database file

          if ( !copyDatabase( context, databaseName, scriptResId ) )
          {
            Logger.error( "#: critical error! cannot copy database" );
            return null;
          }

          return SQLiteDatabase.openDatabase( fullPath, null, SQLiteDatabase.OPEN_READWRITE );
        }
      }
    }

    return db;
  }

  /**
   * copy database into internal private file
   * 
   * @param context
   * @param databaseName
   * @param assetFileId
   * @return copy success/fail
   */
  private static boolean copyDatabase( Context context, String databaseName, int assetFileId )
  {
    try
    {
      boolean isCreated = false;

      // ensure the directory exists
      File destFile = context.getDatabasePath( databaseName );
      String destDir = destFile.getAbsolutePath();
      // Everything up to the last slash is the directory part of the destination path.
      destDir = destDir.substring( 0, destDir.lastIndexOf( '/' ) );
      new File( destDir ).mkdirs();

      // if destFile exist, it cannot be used
      if ( destFile.exists() )
      {
        Logger.debug( "#: destination file '%s' already exists, deleting..", destFile.getAbsolutePath() );
        // A leftover file is deleted so the copy is written onto an empty file.
        destFile.delete();
      }

      // open the raw database file
      Logger.debug( "#: copying database '%s' from resource..", databaseName );

      // The raw resource stream holds the bundled database bytes, which are copied unchanged.
      InputStream dbInput = context.getResources().openRawResource( assetFileId );

      // copy it onto the private directory
      Logger.debug( "#: copying to %s..", destFile.getAbsolutePath() );

      OutputStream dbOut = new FileOutputStream( destFile );

      // Transfer bytes from the inputfile to the
      // outputfile
      byte[] buffer = new byte[ 1024 ];
      int length;
      // read returns -1 at the end of the stream, which ends the loop.
      while ( ( length = dbInput.read( buffer ) ) > 0 )
      {
        dbOut.write( buffer, 0, length );
      }

      // Close the streams
      dbOut.close();
      dbInput.close();

      isCreated = true;

      Logger.debug( "#: database '%s' copied.", databaseName );
      return isCreated;
    }
    catch ( Exception ex )
    {
      Logger.error( "#: error copying database '%s': %s", databaseName, ex.getMessage() );
      // Any I/O error is logged and reported as false, which makes getDatabase return null.
      return false;
    }
  }

  /**
   * Name and version come from string resources; a version string that is not an integer throws
   * NumberFormatException out of this getter.
   */
  public static synchronized SQLiteDatabase getBusInfoDatabase( final Context context )
  {
    if ( busInfoDatabase == null )
    {
      busInfoDatabase = getDatabase( context, context.getString( R.string.db_name_bus_info ),
          Integer.parseInt( context.getString( R.string.db_version_bus_info ) ), CREATE_MODE_COPY_DB_FILE,
          R.raw.bus_info, null, new DataIntegrityHandler()
          {
            @Override
            public boolean checkIntegrity( SQLiteDatabase db )
            {
              Cursor cur = null;
              Date dbDate;
              Date programDate;

              boolean isOK = false;
              try
              {
                // read the date of the current database
                cur = db.rawQuery( "select db_date from db_info limit 1", null );

                // When db_info has no row, isOK stays false and the database is replaced.
                if ( cur.moveToNext() )
                {
                  // obtain information from current database
                  dbDate = new Date( cur.getLong( 0 ) );
                  // programDate is read here only for the log line; the actual comparison happens
                  // in isBusInfoDatabaseUpToDate.
                  programDate = CalendarHelper.parseDate( context.getString( R.string.bus_info_db_date ) );
                  isOK = isBusInfoDatabaseUpToDate( context, db.getVersion(), dbDate );

                  // log
                  Logger.debug( "#: checking database date %s (%s) against program version %s (%s): okay: %s", dbDate,
                      dbDate.getTime(), programDate, programDate.getTime(), isOK );
                }

                cur.close();
              }
              catch ( Exception ex )
              {
                Logger.error( "#: error checking database integrity: %s", ex.getMessage() );
              }

              return isOK;
            }
          }, null );
    }

    return busInfoDatabase;
  }

  /**
   * Up to date means the version equals the program's version and the stored date is on or after
   * the program's date, so a stored date equal to the program date passes; any exception, such as
   * a null date, yields false.
   */
  public static boolean isBusInfoDatabaseUpToDate( Context context, int version, Date databaseDate )
  {
    try
    {
      int programDBVersion = Integer.parseInt( context.getString( R.string.db_version_bus_info ) );
      Date programDBDate = CalendarHelper.parseDate( context.getString( R.string.bus_info_db_date ) );

      return ( programDBVersion == version && databaseDate.getTime() >= programDBDate.getTime() );
    }
    catch ( Exception ex )
    {
      return false;
    }
  }

  /**
   * Script mode with no migration handler or integrity check; the creation callback seeds two
   * default journeys.
   */
  public static synchronized SQLiteDatabase getPreferenceDatabase( final Context context )
  {
    if ( preferenceDatabase == null )
    {
      preferenceDatabase = getDatabase( context, context.getString( R.string.db_name_pref ),
          Integer.parseInt( context.getString( R.string.db_version_pref ) ), CREATE_MODE_EXECUTE_SCRIPT,
          R.raw.create_pref_db, null, null, new OnCreateListener()
          {
            @Override
            public void onCreate( SQLiteDatabase db )
            {
              try
              {
                // default journey data
                db.execSQL(
                    "insert into preferences (name,value) values ('journey@00000000-0000-0000-0000-000000000001',?)",
                    new String[] {
                        String.format(
                            "{\"id\":\"00000000-0000-0000-0000-000000000001\",\"name\":\"%s\",\"busStops\":[],\"schedule\":{}}",
                            context.getString( R.string.title_going_home ) )
                    } );

                db.execSQL(
                    "insert into preferences (name,value) values ('journey@00000000-0000-0000-0000-000000000002',?)",
                    new String[] {
                        String
                            .format(
                                "{\"id\":\"00000000-0000-0000-0000-000000000002\",\"name\":\"%s\",\"busStops\":[],\"sortOrder\":\"distance\",\"schedule\":{\"days\":[\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\"],\"startTime\":\"06:00AM\",\"endTime\":\"10:00AM\"}}",
                                context.getString( R.string.title_going_work ) )
                    } );
              }
              catch ( Exception ex )
              {
                // A seeding failure is only logged, so the new database is still returned without
                // those rows.
                Logger.error( ex );
              }
            }
          } );
    }

    return DBHelper.preferenceDatabase;
  }

}
