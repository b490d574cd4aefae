/*
 * Queues log payloads in a local SQLite table and uploads them in batches through
 * AsyncHttpRequest. save inserts a row and then starts a resend pass. The pass reads up to 50 rows
 * on a background thread and merges their JSON arrays; once at least 50 entries are gathered, it
 * deletes those rows and sends the merged array from the main thread. A failed send writes the
 * merged array back as one row without starting a new pass. The isRetryInProgress flag, shared by
 * the pass and the upload callbacks, lets only one pass or send run at a time; when the database
 * could not be opened, payloads are sent directly.
 */
package co.welvito.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;

import co.welvito.requests.AsyncHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class LogUploader {
  /**
   * The single shared instance, created by the first getInstance call and kept with that call's
   * context.
   */
  public static LogUploader uploader;
  public Context context;
  public DBHelper dbHelper;
  /**
   * Stays null when the database could not be opened; save and the queue methods check for that.
   */
  public SQLiteDatabase db;
  /**
   * True from the start of a resend pass until its send finishes or the pass finds nothing to
   * send; while it is true, new passes return at once.
   */
  public boolean isRetryInProgress;
  /**
   * The batch threshold counts JSON entries, not rows: nothing is sent until this many are
   * gathered, and the row query reads at most this many rows.
   */
  public static final int LIMIT_TO_SEND = 50;

  public LogUploader(Context context) {
    this.context = context;
    dbHelper = new DBHelper(this.context);
    // If opening fails, the error is only logged and db stays null, which switches save to direct
    // upload.
    try {
      db = dbHelper.getWritableDatabase();
    } catch (SQLiteException e) {
      AdsATALog.e("WelviToSDK Log: " + e.getMessage(), e);
    }
  }

  public static LogUploader getInstance(Context context) {
    if (uploader == null) {
      uploader = new LogUploader(context);
    }
    return uploader;
  }

  /**
   * content is expected to be JSON array text, since the resend pass parses each row as one and
   * skips rows that fail.
   */
  public void save(final String method, final String url, final String content) {
    if (db == null) {
      AdsATALog.d("WelviToSDK Log upload start");
      // Without a database nothing can be queued, so the payload is sent at once; a failure is
      // then dropped, because saveRequest also returns on a null db.
      upload(method, url, content);
    } else {
      AdsATALog.d("WelviToSDK Log was added to queue");
      saveRequest(method, url, content, true);
    }
  }

  private void upload(final String method, final String url, final String content) {
    // The request always goes out as PUT; method is only carried along so that a failed batch can
    // be stored again with it.
    AsyncHttpRequest.executeRequest("PUT", url, content, new AsyncHttpRequest.ResponseHandler() {
      @Override
      public void onSuccess(int statusCode, String responseMessage) {
        isRetryInProgress = false;
        AdsATALog.d(String.format("WelviToSDK Log was sent: %s", statusCode));
      }

      @Override
      public void onError(int responseCode, String responseMessage, String errorMessage) {
        // Clearing the flag here lets the pass started by the next save run.
        isRetryInProgress = false;
        AdsATALog.d(String.format("WelviToSDK Log send error: %s %s", responseCode, responseMessage));
        // send is false, so the failed batch goes back into the table without an immediate retry
        // and is picked up by the pass that the next save starts.
        saveRequest(method, url, content, false);
      }
    });
  }

  /**
   * Inserts the row on a pool thread; when send is true, the pass starts only from the
   * post-execute callback, so the new row is already in the table when the pass reads it.
   */
  private void saveRequest(final String method, final String url, final String content, final boolean send) {
    if (db == null) return;
    synchronized (db) {
      doInBackground(new Runnable() {
        @Override
        public void run() {
          ContentValues vals = new ContentValues();
          vals.put(DBHelper.FIELD_METHOD, method);
          vals.put(DBHelper.FIELD_URL, url);
          vals.put(DBHelper.FIELD_CONTENT, content);
          db.insert(DBHelper.TABLE_LOG, null, vals);
        }
      }, new Runnable() {
        @Override
        public void run() {
          if (send) {
            tryResendRequest();
          }
        }
      });
    }
  }

  private void tryResendRequest() {
    // Both guards return before the flag is set, so a skipped call leaves isRetryInProgress
    // unchanged.
    if (isRetryInProgress) return;
    if (db == null) return;
    isRetryInProgress = true;
    synchronized (db) {
      // Filled on the background thread and read in the main-thread callback; it stays empty when
      // nothing is to be sent.
      final Map<String, String> request = new HashMap<>();

      doInBackground(new Runnable() {
        @Override
        public void run() {
          JSONArray logContent = new JSONArray();
          List<String> removeList = new ArrayList<>();
          String method = null;
          String url = null;

          // Reads at most LIMIT_TO_SEND rows, in the table's default order, since no ordering
          // clause is given.
          Cursor c = db.query(DBHelper.TABLE_LOG, null, null, null, null, null, null, String.valueOf(LIMIT_TO_SEND));
          try {
            while (c.moveToNext()) {
              // method and url come from the first row read, even one whose content later fails to
              // parse, and are used for the whole batch.
              if (method == null) method = c.getString(c.getColumnIndex(DBHelper.FIELD_METHOD));
              if (url == null) url = c.getString(c.getColumnIndex(DBHelper.FIELD_URL));
              try {
                JSONArray c_jsonArray = new JSONArray(c.getString(c.getColumnIndex(DBHelper.FIELD_CONTENT)));
                // Each row's whole array is appended, so a batch can pass the limit: 48 entries
                // plus a row of 5 gives 53.
                for (int i = 0; i < c_jsonArray.length(); i++) {
                  logContent.put(c_jsonArray.get(i));
                }
                // The row is marked for deletion before the limit check, so the row that fills the
                // batch is deleted with the others and not sent again.
                removeList.add(c.getString(c.getColumnIndex(DBHelper.FIELD_ID)));
                if (logContent.length() >= LIMIT_TO_SEND) {
                  break;
                }
              } catch (JSONException e) {
                // A row that fails to parse is not added to removeList, so it stays in the table
                // and is read again on later passes.
                AdsATALog.e("WelviToSDK Log: " + e.getMessage(), e);
              }
            }
          } catch (Exception e) {
            AdsATALog.e("WelviToSDK Log: " + e.getMessage(), e);
          } finally {
            c.close();
          }

          // With fewer than 50 entries, nothing is deleted or sent and the rows wait for more; the
          // empty request map then makes the callback clear the flag.
          if (logContent.length() < LIMIT_TO_SEND) return;

          if (logContent.length() > 0) {
            // Rows are deleted before the send; if the send fails, onError writes the merged array
            // back as one new row.
            for (String id : removeList) {
              db.delete(DBHelper.TABLE_LOG, "id=?", new String[]{id});
            }

            request.put("method", method);
            request.put("url", url);
            request.put("content", logContent.toString());
          }
        }
      }, new Runnable() {
        @Override
        public void run() {
          // A non-empty map means rows were removed and must be sent; the flag then stays set
          // until upload's callbacks clear it.
          if (request.size() > 0) {
            upload(request.get("method"), request.get("url"), request.get("content"));
          } else {
            isRetryInProgress = false;
          }
        }
      });
    }
  }

  /**
   * Runs action on AsyncTask's thread pool and then runs callbackAction on the main thread through
   * onPostExecute; callbackAction may be null.
   */
  private void doInBackground(final Runnable action, final Runnable callbackAction) {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      public Void doInBackground(Void... params) {
        action.run();
        return null;
      }

      @Override
      public void onPostExecute(Void aVoid) {
        if (callbackAction != null) callbackAction.run();
      }
    };
    // executeOnExecutor exists only from Honeycomb on; older versions fall back to execute.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      task.execute();
    }
  }

  /**
   * Opens the database named WelviToLog with one table whose autoincrement id is the key the
   * resend pass uses to delete rows it has read.
   */
  public class DBHelper extends SQLiteOpenHelper {
    public static final String TABLE_LOG = "log";
    public static final String FIELD_ID = "id";
    public static final String FIELD_METHOD = "method";
    public static final String FIELD_URL = "url";
    public static final String FIELD_CONTENT = "content";
    public static final int DB_VERSION = 1;

    public DBHelper(Context context) {
      super(context, "WelviToLog", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      String createTableQuery = String.format("create table %s (%s integer primary key autoincrement," +
              "%s text,%s text,%s text);", TABLE_LOG, FIELD_ID, FIELD_METHOD, FIELD_URL, FIELD_CONTENT);
      db.execSQL(createTableQuery);
    }

    /**
     * Only version 1 exists, so there are no upgrade steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {}
  }
}
