package com.jalneren.equalizer.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalneren.equalizer.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * DatabaseHelper is a internal class
 * to manage the SQLite database
 */
class DatabaseHelper extends SQLiteOpenHelper {

  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, so every bump
   * needs a matching step there and the same end state in initDB.
   */
  private static final int dbVersion = 3;
  private static String dbFileName = "equalizer.db";

  /**
   * Constructor
   * @param context the context of the activity
   */
  DatabaseHelper(final Context context) {
    super(context, dbFileName, null, dbVersion);
  }

  /**
   * Called on oncreate event
   * @param db the sqlite db object
   */
  @Override
  public void onCreate(final SQLiteDatabase db) {
    initDB(db);
  }

  /**
   * Called on upgrade event
   * @param db the sqlite db object
   * @param oldVersion the old db version
   * @param newVersion the new db version
   */
  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    // Only one branch runs per upgrade. A version 1 file is dropped and rebuilt by initDB, which
    // already creates the genre column, so it must not also get the ALTER. A version 2 file keeps
    // its rows and only gains the column.
    if (oldVersion < 2) {
      db.execSQL("Drop TABLE EqPresets;");
      initDB(db);
    } else if (oldVersion < 3) {
      // a freshly created schema already has the genre column
      db.execSQL("ALTER TABLE eqpreset ADD genre TEXT;");
    }
  }

  /*
  Creates the database schema and adds the stock presets
   */
  private void initDB(final SQLiteDatabase db) {
    // custom defaults to 1, so any row inserted without a custom value counts as a user preset.
    // Stock rows must set custom to 0 explicitly, because the stock/custom filters and the icon
    // and name lookups depend on it.
    db.execSQL("CREATE TABLE eqpreset(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,custom INTEGER DEFAULT 1,genre TEXT);");
    db.execSQL("CREATE TABLE eqpresetband(_id INTEGER PRIMARY KEY AUTOINCREMENT,eqpreset_id INTEGER,position INTEGER,gain INTEGER);");
    initStockPresets(db);
  }

  /**
   * Get last inserted id into the database
   * @param db the sqlite db object
   * @return the last inserted id
   */
  public static int LastInsertID(final SQLiteDatabase db) {
    // last_insert_rowid() is per connection, so call this on the same db handle and straight after
    // the insert whose id is wanted. The SELECT always yields one row; it is 0 if that connection
    // has inserted nothing yet.
    Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
    c.moveToFirst();
    int id = c.getInt(0);
    c.close();
    return id;
  }

  /*
  Inserts some stock presets for the user to use
   */
  private void initStockPresets(final SQLiteDatabase db) {
    //normal
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('normal',0);");
    // Each stock preset gets exactly five bands, positions 0 to 4. The names inserted here must
    // match the names checked in EqualizerPreset.getIconResID and the eqpreset_<name> string
    // resources.
    int preset_id = LastInsertID(db);
    // The same array is reused for every preset, so param[0] must be overwritten after each preset
    // insert, or the bands attach to the previous preset.
    Object[] param = {preset_id};
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,600);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,600);", param);

    //classical
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('classical',0);");
    preset_id = LastInsertID(db);
    param[0] = preset_id;
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,1000);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,600);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,-400);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,800);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,800);", param);

    //dance
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('dance',0);");
    preset_id = LastInsertID(db);
    param[0] = preset_id;
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,1200);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,400);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,800);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,200);", param);

    //flat
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('flat',0);");
    preset_id = LastInsertID(db);
    param[0] = preset_id;
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,0);", param);

    //folk
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('folk',0);");
    preset_id = LastInsertID(db);
    param[0] = preset_id;
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,600);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,400);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,-200);", param);

    //heavymetal
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('heavymetal',0);");
    preset_id = LastInsertID(db);
    param[0] = preset_id;
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,800);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,200);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,1800);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,600);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,0);", param);

    //hiphop
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('hiphop',0);");
    preset_id = LastInsertID(db);
    param[0] = preset_id;
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,1000);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,600);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,0);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,200);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,600);", param);

    //jazz
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('jazz',0);");
    preset_id = LastInsertID(db);
    param[0] = preset_id;
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,800);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,400);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,-400);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,400);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,1000);", param);

    //pop
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('pop',0);");
    preset_id = LastInsertID(db);
    param[0] = preset_id;
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,-200);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,400);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,1000);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,200);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,-400);", param);

    //rock
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('rock',0);");
    preset_id = LastInsertID(db);
    param[0] = preset_id;
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,1000);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,600);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,-200);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,600);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,1000);", param);

    //latin
    db.execSQL("INSERT INTO eqpreset (name,custom) VALUES ('latin',0);");
    preset_id = LastInsertID(db);
    param[0] = preset_id;
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,0,1200);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,1,400);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,2,-600);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,3,200);", param);
    db.execSQL("INSERT INTO eqpresetband (eqpreset_id,position,gain) VALUES (?,4,1400);", param);

  }

  /**
   * Import a database file from external into the app database
   * @param context the context of the activity
   * @param importFile the database file to import
   * @return true if import was successfully completed
   */
  public static boolean ImportDatabase(final Context context, File importFile) {
    // The import overwrites the live database file. Opening it writable afterwards runs onUpgrade
    // against the imported file's own version: a version 1 file is rebuilt with only stock
    // presets, and a version 2 file gains the genre column.
    if (importDatabaseFile(importFile, getDBFile(context))) {
      (new DatabaseHelper(context)).getWritableDatabase().close();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns false and logs when the copy throws IOException. The current file may already be
   * partly overwritten by then.
   */
  private static boolean importDatabaseFile(final File importFile, final File dbFile) {
    try {
      // The return value is ignored because an existing file is fine. The FileOutputStream in
      // copyFile truncates it before copying.
      dbFile.createNewFile();
      copyFile(importFile, dbFile);
      return true;
    } catch (IOException e) {
      Log.e("Equalizer", e.getMessage(), e);
      return false;
    }
  }

  /**
   * Returns the target file on success and null on any IOException, which ExportDatabase passes
   * straight to its caller.
   */
  private static File exportDatabaseFile(final File dbFile, final File exportFile) {
    // Creates missing parent directories so the following createNewFile and copy can open the
    // target path.
    exportFile.getParentFile().mkdirs();

    try {
      exportFile.createNewFile();
      copyFile(dbFile, exportFile);
    } catch (IOException e) {
      Log.e("Equalizer", e.getMessage(), e);
      return null;
    }

    return exportFile;
  }

  private static void copyFile(final File src, final File dst) throws IOException {
    FileInputStream fis = new FileInputStream(src);
    FileOutputStream fos = null;
    FileChannel inChannel = fis.getChannel();
    FileChannel outChannel = null;
    // Channels are closed before the streams they came from. The output side is opened inside
    // the try, so the input is closed even when the target cannot be opened.
    try {
      fos = new FileOutputStream(dst);
      outChannel = fos.getChannel();
      inChannel.transferTo(0, inChannel.size(), outChannel);
    } finally {
      if (inChannel != null) {
        inChannel.close();
      }
      if (outChannel != null) {
        outChannel.close();
      }
      if (fis != null) {
        fis.close();
      }
      if (fos != null) {
        fos.close();
      }
    }
  }

  /**
   * Export the app database to target file
   * @param context the context of the activity
   * @param exportFile the target file where the db file should be exported
   * @return the exported file, or null if the export failed
   */
  public static File ExportDatabase(final Context context, File exportFile) {
    return exportDatabaseFile(getDBFile(context), exportFile);
  }

  /**
   * Get the path of the database file of the app
   * @param context the context of the activity
   * @return the path of the database
   */
  public static File getDBFile(final Context context) {
    // Resolves the same file name the constructor passes to SQLiteOpenHelper, so import and export
    // act on the file the helper opens.
    return context.getDatabasePath(dbFileName);
  }

}
