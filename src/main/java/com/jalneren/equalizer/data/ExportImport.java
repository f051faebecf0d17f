package com.jalneren.equalizer.data;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Class used to export and import presets.
 */
public class ExportImport {

	/**
	* Method used to export stored presets
	* @param ctx Context
	* @param appdir the export target
	* @return File object with result if successful or null if failed
	*/
	public static File ExportDatabase(Context ctx,File appdir) {
		return DatabaseHelper.ExportDatabase(ctx, appdir);
	}

	/**
	* Method used to import stored presets
	* @param ctx Context
	* @param importfile the full path to the file to import
	* @return true if successful
	*/
	public static boolean ImportDatabase(Context ctx,File importfile) {
		return DatabaseHelper.ImportDatabase(ctx, importfile);
	}

	/**
	* Method used to check that the preset database can be opened for writing
	* @param activity the caller Activity
	* @return true if we have permissions
	*/
	public static boolean CheckSharedUserPermissions(Activity activity) {
		boolean result = false;
		try {
			// Opening and closing a writable database is the whole check. Only SQLiteException
			// yields false; other exceptions reach the caller.
			DatabaseHelper dh = new DatabaseHelper(activity);
		    dh.getWritableDatabase().close();
		    result = true;
		} catch (SQLiteException e) {
		    result = false;
		}
		return result;
	}
}
