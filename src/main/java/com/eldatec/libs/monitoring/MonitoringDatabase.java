/*
 * Stores monitoring events as text blobs in a local SQLite database and supports a
 * stage-then-upload cycle. New events go in with no upload header. stageEventsForUpload tags every
 * untagged event with a header number. getUploadBlobString joins the header blobs and their tagged
 * events into one string for sending, and deleteUploadedData removes the tagged events and all
 * headers once they are sent. Untagged events are counted apart and are never part of the upload
 * string. One writable SQLiteDatabase, opened in the constructor, is shared by every method. Work
 * with several statements goes through runBatchTransaction, so it commits or rolls back as a unit.
 */
package com.eldatec.libs.monitoring;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eldatec.libs.core.Logger;

public class MonitoringDatabase {

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static final String DATABASE_FILE_NAME = "13ji1hr1ur91_com.eldatec.libs.monitoring.database";
  /**
   * Passed to SQLiteOpenHelper; onUpgrade is empty, so raising this alone leaves the tables of an
   * existing file as they are.
   */
  private static final int DATABASE_VERSION = 1;

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Objects
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private final SQLiteDatabase mDb;

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  MonitoringDatabase(Context context){
    // A null cursor factory is passed below, so queries return the default SQLite cursor.
    DatabaseHelper databaseHelper = new DatabaseHelper(context, DATABASE_FILE_NAME, DATABASE_VERSION);
    // Opening is eager: onCreate (first run only) and onOpen run here on the calling thread, and a
    // failure to open the file propagates out of the constructor.
    mDb = databaseHelper.getWritableDatabase();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Package's functions
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  boolean addEventWithBlobString(String blobString){
    boolean result = false;
    ContentValues contentValues = new ContentValues();
    contentValues.put("blob_string", blobString);

    // insert reports failure by returning -1 instead of throwing. The new row has a null
    // upload_header, so it counts as unstaged until stageEventsForUpload tags it.
    if (mDb.insert("events", null, contentValues) == -1){
      Logger.log("Could not add: %s", blobString);
    } else {
      Logger.log(this, "Event was successfully added");
      result = true;
    }

    return result;
  }

  /**
   * Removes every staged event and every header in one transaction, so if either statement fails
   * both tables stay as they were. Events added after staging keep a null upload_header and
   * survive for the next upload.
   */
  boolean deleteUploadedData(){
    boolean result = runBatchTransaction(new Runnable() {
      @Override public void run() {
        mDb.execSQL("DELETE FROM events WHERE upload_header IS NOT NULL");
        mDb.execSQL("DELETE FROM upload_headers");
      }
    });
    Logger.log(this, result ? "Uploaded data was successfully deleted" : "Could not delete uploaded data");
    return result;
  }

  /**
   * Returns 0 both when there are no unstaged events and when the query throws SQLException, so a
   * caller cannot tell the two apart.
   */
  int getUnstagedEventCount(){
    int result = 0;

    try {
      // SQLite column names are case-insensitive, so UPLOAD_HEADER matches the upload_header
      // column. COUNT(*) always yields exactly one row.
      String sql = "SELECT COUNT(*) FROM events WHERE UPLOAD_HEADER IS NULL";
      Cursor cursor = mDb.rawQuery(sql, null);
      cursor.moveToFirst(); // move to the (first) result record
      if (!cursor.isAfterLast()) {
        result = cursor.getInt(0);
      }
      cursor.close();

    } catch (SQLException ex) {
      // SQL error.  Ignore and return 0.
    }

    return result;
  }

  /**
   * Concatenates every header blob and every staged event blob into one string. Returns null only
   * when the query throws, and an empty string when there are no rows.
   */
  String getUploadBlobString(){
    // Stays null only if rawQuery throws; otherwise the method returns the built string, which is
    // empty when both arms of the union return no rows.
    String result = null;
    String sql = "";

    sql += "SELECT * FROM (";
    // Both arms yield the same three columns: blob text, a sort key and a constant that orders
    // headers before events.
    sql += "   SELECT h.blob_string AS 'blob', h.sequence_number as 'seq', 0 FROM upload_headers h";
    sql += "   UNION ALL ";
    // An event's upload_header holds the sequence_number it was staged under, which is what lets
    // it sort next to its header.
    sql += "   SELECT e.blob_string AS 'blob', e.upload_header as 'seq', 1 FROM events e WHERE e.upload_header IS NOT NULL";
    sql += ") ";
    // Sorts by seq, then by the constant column (0 for headers, 1 for events), so each header
    // precedes its events. Example: header 5 and two events staged under 5 give header, event,
    // event. Unstaged events wait for the next staging.
    sql += "ORDER BY 2, 3";

    Cursor cursor;
    try {
      cursor = mDb.rawQuery(sql, null);
    } catch (SQLException ex) {
      return result;
    }

    cursor.moveToFirst(); // move to the (first) result record
    StringBuilder sb = new StringBuilder();

    while (!cursor.isAfterLast()) {
      String blob = cursor.getString(0); // pull blob string from cursor
      // upload_headers.blob_string allows null, so a header with no text is skipped instead of
      // appending the word null.
      if (blob != null) {
        sb.append(blob);
      }

      cursor.moveToNext(); // move to the next result record
    }
    cursor.close();

    result = sb.toString();
    return result;
  }

  /**
   * Adds 1 to last_upload_number and reads it back into uploadNumber inside one transaction, so
   * the read sees the increment; for example, a stored 4 becomes 5 and uploadNumber.value is set
   * to 5. With no row in top_analytics_info, the UPDATE changes nothing, the cursor is empty, and
   * uploadNumber keeps the value it came in with, yet the call still returns true. The IntWrapper
   * carries the result out of the Runnable, which cannot return a value.
   */
  boolean incrementLastUploadNumber(final IntWrapper uploadNumber){
    return runBatchTransaction(new Runnable() {
      @Override public void run() {
        mDb.execSQL("UPDATE top_analytics_info SET last_upload_number = (last_upload_number + 1)");
        Cursor cursor = mDb.rawQuery("SELECT last_upload_number FROM top_analytics_info", null);
        cursor.moveToFirst(); // move to the (first) result record
        if (!cursor.isAfterLast()) {
          uploadNumber.value = cursor.getInt(0);
        }
        cursor.close();
      }
    });
  }

  /**
   * Commits only if the runnable returns normally. Any Exception is logged and swallowed,
   * endTransaction then rolls the work back, and false is returned. An Error is not caught, but
   * endTransaction in finally still runs before it propagates.
   */
  boolean runBatchTransaction(Runnable runnable){
    boolean success = true;
    mDb.beginTransaction();
    try {
      runnable.run();
      // If we got here, it's safe to commit
      mDb.setTransactionSuccessful();
    } catch (Exception e) {
      Logger.log("Could not run batch transaction: %s", e.getMessage() != null ? e.getMessage() : "");
      success = false;
    } finally {
      // Cleanup
      mDb.endTransaction();
    }
    return success;
  }


  /**
   * Tags every untagged event with uploadHeader, making them part of the next getUploadBlobString.
   * No upload_headers row is created here; the events are still emitted, sorted after a header
   * with the same sequence_number if one exists. Returns true even when no rows matched, because
   * the updated-row count is ignored.
   */
  boolean stageEventsForUpload(long uploadHeader){
    boolean result = false;

    try {
      String whereClause = "upload_header is NULL";
      ContentValues contentValues = new ContentValues();
      contentValues.put("upload_header", uploadHeader);
      mDb.update("events", contentValues, whereClause, null);
      result = true;

    } catch (SQLException ex) {
      // don't do anything - the update failed
    }

    return result;
  }

  /**
   * Runs VACUUM on every call to rebuild the file and reclaim space freed by deletes. SQLite
   * refuses VACUUM inside an open transaction; such a failure is logged and reported as false.
   */
  boolean vacuumIfRequired(){
    boolean success = true;
    try {
      mDb.execSQL("VACUUM");
      Logger.log(this, "Successfully vacuumed the database");
    } catch (SQLException e) {
      Logger.log(this, "Could not vacuum: %s", e.getMessage() != null ? e.getMessage() : "");
      success = false;
    }
    return success;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Class's Interections
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static final class DatabaseHelper extends SQLiteOpenHelper {

    private DatabaseHelper(Context context, String name, int version){
      super(context, name, null, version);
    }

    /**
     * Runs only when the database file does not yet exist. It creates eight tables, of which this
     * class reads and writes only events, top_analytics_info and upload_headers.
     */
    @Override public void onCreate(SQLiteDatabase db) {
      if (db == null) {
        throw new IllegalArgumentException("db cannot be null");
      }

      // A null upload_header marks an event as unstaged; blob_string is NOT NULL, so inserting a
      // null blob makes insert return -1.
      db.execSQL("CREATE TABLE events (event_id INTEGER PRIMARY KEY AUTOINCREMENT, upload_header INTEGER, blob_string TEXT NOT NULL);");
      db.execSQL("CREATE TABLE top_analytics_amp_conditions (condition_id INTEGER PRIMARY KEY AUTOINCREMENT, rule_id INTEGER, attribute_name TEXT, operator TEXT, FOREIGN KEY(rule_id) REFERENCES top_analytics_amp_rule(rule_id) ON DELETE CASCADE );");
      db.execSQL("CREATE TABLE top_analytics_amp_conditions_values (condition_id INTEGER, value TEXT, FOREIGN KEY(condition_id) REFERENCES top_analytics_amp_conditions(condition_id) ON DELETE CASCADE );");
      db.execSQL("CREATE TABLE top_analytics_amp_rule (rule_id INTEGER PRIMARY KEY AUTOINCREMENT, rule_name TEXT UNIQUE,  expiration INTEGER, phone_location TEXT, phone_size_width INTEGER, phone_size_height INTEGER, tablet_location TEXT, tablet_size_width INTEGER, tablet_size_height INTEGER, display_seconds INTEGER, display_session INTEGER, version INTEGER, did_display INTEGER, times_to_display INTEGER, internet_required INTEGER, ab_test TEXT, campaign_id INTEGER, ttl_expiration INTEGER, update_on_ttl_expiration INTEGER, location TEXT, conversion_expiration INTEGER, devices TEXT);");
      db.execSQL("CREATE TABLE top_analytics_amp_ruleevent (rule_id INTEGER, event_name TEXT, FOREIGN KEY(rule_id) REFERENCES top_analytics_amp_rule(rule_id) ON DELETE CASCADE );");
      db.execSQL("CREATE TABLE top_analytics_identifiers (key TEXT PRIMARY KEY, value TEXT);");
      db.execSQL("CREATE TABLE top_analytics_info (schema_version INTEGER PRIMARY KEY, last_upload_number INTEGER, last_session_number INTEGER, opt_out BOOLEAN, last_close_event INTEGER, last_flow_event INTEGER, last_session_start REAL, app_key CHAR(64), custom_d0 CHAR(64), custom_d1 CHAR(64), custom_d2 CHAR(64), custom_d3 CHAR(64) , customer_id CHAR(64), queued_close_event_blob TEXT, fb_attribution TEXT, custom_d4 CHAR(64), custom_d5 CHAR(64), custom_d6 CHAR(64), custom_d7 CHAR(64), custom_d8 CHAR(64), custom_d9 CHAR(64));");
      // sequence_number is an INTEGER PRIMARY KEY and so an alias for the rowid; it is the key
      // that staged events point to.
      db.execSQL("CREATE TABLE upload_headers (sequence_number INTEGER PRIMARY KEY, blob_string TEXT);");
    }

    /**
     * SQLite leaves foreign-key enforcement off by default and per connection, so it is switched
     * on at each open to make the ON DELETE CASCADE clauses take effect.
     */
    @Override public void onOpen(SQLiteDatabase db) {
      super.onOpen(db);
      if (!db.isReadOnly()) {
        db.execSQL("PRAGMA foreign_keys = ON;");
      }
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // nothing
    }
  }

  /**
   * A mutable int box used as an out-parameter for incrementLastUploadNumber; get(i) seeds the
   * value that remains if no row is read.
   */
  static class IntWrapper {
    int value;
    private IntWrapper(){};
    static IntWrapper get(int i){
      IntWrapper wrapper = new IntWrapper();
      wrapper.value = i;
      return wrapper;
    }
  }

}
