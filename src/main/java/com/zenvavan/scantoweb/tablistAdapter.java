/*
 * Cursor adapter for a tab selector list: newView inflates one list_tabselector row per item, and
 * bindView fills the row's text from the cursor's displayname column, so the cursor passed in must
 * contain that column.
 */
package com.zenvavan.scantoweb;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class tablistAdapter extends CursorAdapter {

  private final String TAG_SHORT = "STW-tablistAdapter";
  private LayoutInflater cursorInflater;

  /**
   * The inflater is fetched once here and reused by every newView call.
   */
  public tablistAdapter(Context context, Cursor cursor, int flags) {
    super(context, cursor, flags);
    cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  }

  @Override
  public void bindView(View view, final Context context, Cursor cursor) {
    String sname = cursor.getString(cursor.getColumnIndex("displayname"));
    TextView tabDisplay = view.findViewById(R.id.lvTabDisplay);
    tabDisplay.setText(sname);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return cursorInflater.inflate(R.layout.list_tabselector, parent, false);
  }
}
