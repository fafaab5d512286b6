/*
 * An open helper whose create and upgrade hooks do nothing, so opening makes an empty database or
 * leaves an existing one untouched, and a version change only records the new number.
 */
package com.zenvavan.scantoweb.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens the app's database; cData creates its tables itself. */
public class SQLiteAssetHelper extends SQLiteOpenHelper {

  public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
