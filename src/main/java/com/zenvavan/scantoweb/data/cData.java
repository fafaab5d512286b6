/*
 * Wraps a local SQLite database with three tables: speaktoweb holds page field descriptions that
 * findContent searches, duplicatescan remembers scanned codes for duplicateCheck, and browsertabs
 * lists open browser tabs. open must run before any other method, because every query goes through
 * the db field it sets, and close releases it. Writes go through execSQL with values concatenated
 * into the SQL text, while reads return a single value or a cursor.
 */
package com.zenvavan.scantoweb.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zenvavan.scantoweb.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class cData {

    private SQLiteDatabase db;
    private SQLiteAssetHelper dbHelper;
    private Context context;

    private boolean                     bDisplayLog = false;

    private final String TAG ="SCANTOWEB_DATA";

    public cData(Context context) {
        this.context = context;
    }

    /**
     * Creates speaktoweb and duplicatescan if they are absent; browsertabs is created only by
     * totalTabs.
     */
    public void initializeDB() {
        execSQL("CREATE TABLE IF NOT EXISTS `speaktoweb` ( `label` TEXT, `hint` TEXT, `tooltip` TEXT, `fieldname` TEXT, `fieldid` TEXT );");
        execSQL("CREATE TABLE IF NOT EXISTS  `duplicatescan` ( `scan` TEXT );");
    }
   
    /**
     * execSQL rethrows an SQLException, which is reported and swallowed here, so a failed clear
     * leaves the old rows in place without telling the caller.
     */
    public void resetPage() {

        try {
            execSQL("DELETE FROM speaktoweb");

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            if(bDisplayLog)
                Log.i(TAG, "----- resetPage() " + e.toString());
        }
    }
    public void addContent(String FieldName, String FieldID, String Label, String Hint, String ToolTip) {

        if(bDisplayLog)
            Log.i(TAG, "----- addContent() "+FieldName+" "+FieldID);
            
        // Single quotes are doubled so each value stays inside its SQL literal; String.valueOf
        // turns a null field name or id into the text "null", while a null label, hint or tooltip
        // throws on trim.
        execSQL("INSERT INTO speaktoweb (`fieldname`, `fieldid`, `label`, `hint`, `tooltip`) VALUES ('"+String.valueOf(FieldName).replace("'","''")+"', '"+String.valueOf(FieldID).replace("'","''")+"', '"+Label.trim().replace("'","''")+"', '"+Hint.trim().replace("'","''")+"', '"+ToolTip.trim().replace("'","''")+"');");

    }

    public String findContent(String keyword) {
       String sTag ="";
     
       // LIKE gets the keyword unchanged, so it matches the whole text unless the caller adds % or
       // _; only the first match's fieldname is returned, or "" when nothing matches.
       String sSQL = "SELECT fieldname FROM speaktoweb WHERE hint like ? OR label like ? OR tooltip like ?; ";
       String sKeyword = String.valueOf(keyword);

      Cursor thisCursor = this.db.rawQuery(sSQL, new String[] { sKeyword, sKeyword, sKeyword });


        if ((thisCursor != null) && (thisCursor.getCount() != 0)) {
            thisCursor.moveToFirst();

                sTag = thisCursor.getString(0);
        }
        if (thisCursor != null) thisCursor.close();

        return sTag;

    }

    /**
     * Returns true when the scan was seen before, compared case-insensitively; otherwise it
     * records the scan and returns false. For example, "ABC" first returns false and is stored,
     * then "abc" returns true. Empty or null input returns false and stores nothing.
     */
    public boolean duplicateCheck(String sScan) {
        if (TextUtils.isEmpty(sScan))
            return false;

        boolean bReturn = false;
        sScan = sScan.replace("'","''");
        String sSQL = "SELECT scan FROM duplicatescan WHERE scan = '"+sScan+"' COLLATE NOCASE;";

        if(bDisplayLog)
            Log.i("SCANTOWEB_DATA", sSQL);

        Cursor thisCursor = this.db.rawQuery(sSQL, null);

        if ((thisCursor != null) && (thisCursor.getCount() != 0)) {
            bReturn = true;
        }
        if (thisCursor != null) thisCursor.close();

        // ADD IT TO Duplicates Table & return
        if(!bReturn)
            execSQL("INSERT INTO duplicatescan (scan) VALUES ('"+sScan+"');");

        return bReturn;
    }

    public void resetDuplicate() {
        execSQL("DELETE FROM duplicatescan;");
    }

    public void resetTabs() { execSQL("DELETE FROM browsertabs;"); }
    public int totalTabs() {

        try {
            return getINT("SELECT COUNT(browserid) FROM browsertabs");

        } catch (Exception e) {
            // Any failure is taken to mean browsertabs is missing, so the table is created and 0
            // is returned.
            Log.e(TAG, "---- totalTabs(); " + e.toString());

            execSQL("CREATE TABLE \"browsertabs\" ( " +
                    "\t\"browserid\"\tINTEGER, " +
                    "\t\"url\"\tTEXT, " +
                    "\t\"displayname\"\tTEXT, " +
                    "\t\"dateopened\"\tTIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "\t\"property1\"\tTEXT, " +
                    "\t\"property2\"\tTEXT, " +
                    "\t\"property3\"\tTEXT, " +
                    "\t\"propertyint1\"\tINTEGER, " +
                    "\t\"propertyint2\"\tINTEGER, " +
                    "\t\"propertyint3\"\tINTEGER, " +
                    "\tPRIMARY KEY(\"browserid\") " +
                    ");");

        }

        return 0;

    }
    public void addTab(int _id, String title, String URL ) {
        // REPLACE inserts the tab, or deletes and reinserts the row with the same browserid (the
        // primary key), so dateopened is reset to the current timestamp.
        execSQL("REPLACE INTO browsertabs (browserid, url, displayname) VALUES (" + _id + ", '" + String.valueOf(URL).replace("'","''") + "', '" + String.valueOf(title).replace("'","''") + "'); ");
    }

    public void updateTab(int _id, String title, String URL ) {
        title = title.replace("'","''");
        URL = URL.replace("'","''");

        execSQL("UPDATE browsertabs SET url='"+URL+"', displayname='"+title+"' WHERE browserid='"+_id+"';");
    }
    public void removeTab(int _id) {
        execSQL("DELETE FROM browsertabs WHERE browserid = "+_id+";");
    }
    public Cursor tabList() {
        // browserid is also exposed as _id, the column name Android cursor adapters require; rows
        // come oldest first.
        return getTable("SELECT browserid as _id, browserid, url, displayname, dateopened FROM browsertabs ORDER BY dateopened;");
    }

    public void close() {
        this.dbHelper.close();
    }
  
    /**
     * Opens scantoweb.db3 at schema version 1 and returns this so calls can chain, as in new
     * cData(ctx).open().
     */
    public cData open() throws SQLException {
        this.dbHelper = new SQLiteAssetHelper(context, "scantoweb.db3", null, 1);
        this.db = dbHelper.getWritableDatabase();
        bDisplayLog = context.getResources().getBoolean(R.bool.displaylog);

        return this;
    }
  
    private void execSQL(String strSQL) {
        String sQL;
   
        try {
            sQL = strSQL;
      
            if(bDisplayLog)
                Log.i("cDataEXEC", sQL);

            // An SQLException is reported to Crashlytics and rethrown to the caller; any other
            // exception is reported and swallowed.
            this.db.compileStatement(sQL).execute();
        } catch (SQLException SQX ) {
            FirebaseCrashlytics.getInstance().recordException(SQX);

            throw SQX;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }
    
    /**
     * Returns a cursor already moved to its first row, or null if the query failed; the caller
     * must close it.
     */
    public Cursor getTable(String strSQL) {
        String sQL;
        Cursor thisCursor = null;
       
        try {
            sQL = strSQL;

            if(bDisplayLog)
                Log.i("cDataGETTABLE", sQL);

            thisCursor = this.db.rawQuery(sQL, null);
            if (thisCursor != null)
                thisCursor.moveToFirst();

        } catch (SQLException SQX ) {
            Log.e(TAG, SQX.toString());

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return thisCursor;
    }

    /**
     * Returns the first column of the first row as text, or "" when no row matches.
     */
    public String getID(String strSQL) {
        String sReturn = "";
        Cursor thisCursor = this.db.rawQuery(strSQL.toString(), null);

        if ((thisCursor != null) && (thisCursor.getCount() != 0)) {
            thisCursor.moveToFirst();
            sReturn = thisCursor.getString(0);
        }
        if (thisCursor != null) thisCursor.close();

        return sReturn;
    }

    /**
     * Returns the first column of the first row as an int, or -1 when the query yields no rows.
     */
    public int getINT(String strSQL) {
        int iCount = -1;
        Cursor thisCursor = this.db.rawQuery(strSQL.toString(), null);

        if ((thisCursor != null) && (thisCursor.getCount() != 0)) {
            thisCursor.moveToFirst();
            iCount = thisCursor.getInt(0);
        }
        if (thisCursor != null) thisCursor.close();

        return iCount;
    }

}
