package cc.dratelio.jenerics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import cc.dratelio.jenerics.browser.MainActivity;
import cc.dratelio.jenerics.browser.SetupClasses;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDatabase extends SQLiteOpenHelper {
  /**
   * The main constructor passes this version to SQLiteOpenHelper; since onUpgrade and onDowngrade
   * are empty, a file with any other version is just given this number and its tables are left as
   * they are.
   */
  public static final int DATABASE_VERSION = 7;
  public static final String DATABASE_NAME = "jeneric3.db";
  private Context context;
  public static int HH;
  /**
   * Set once by getDb; the static getJeneric reads this field directly and throws
   * NullPointerException if getDb has not run yet.
   */
  public static MyDatabase database;

  /**
   * Gives the same path the main constructor opens; if external storage is not available,
   * getExternalFilesDir returns null and this call throws.
   */
  public String getDataBasePuth() {
    return context.getExternalFilesDir(null).getAbsolutePath() + "/" + "jeneric3.db";
  }

  public MyDatabase(Context context) {
    super(context, context.getExternalFilesDir(null).getAbsolutePath() + "/" +
            DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
  }

  /**
   * Lazy singleton without locking: the first context passed here stays in use and contexts passed
   * on later calls are ignored.
   */
  public static MyDatabase getDb(Context context) {
    if (database == null) {
      database = new MyDatabase(context);
    }
    return database;
  }

  public static Cursor getJeneric(String[] projection, String titleBig) {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables("pillow3");

    // Uses the shared instance instead of this, because the method is static.
    SQLiteDatabase sqlDB = database.getWritableDatabase();

    // titleBig is bound to the placeholder through selectionArgs, so its text is never put into
    // the SQL.
    queryBuilder.appendWhere("title_big=?");
    Cursor cursor = queryBuilder.query(sqlDB, projection, null,
        new String[]{titleBig}, null, null, null);
    return cursor;
  }

  /**
   * Creates no tables, so every query here depends on the three tables already existing in the
   * opened file.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
  }

  /**
   * Opens DATABASE_NAME by bare name, which puts it in the app's default database folder rather
   * than the external path, and at the version the caller gives.
   */
  public MyDatabase(Context cotext, int oldVersion) {
    super(cotext, DATABASE_NAME, null, oldVersion);
    this.context = cotext;
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws when the
   * file's version is newer than the requested one.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * The table name is joined into the SQL as text; the cursor is already moved to the first row,
   * and the caller must close it and check that a row exists before reading.
   */
  public Cursor getId(int id, String table) {
    SQLiteDatabase db = getReadableDatabase();
    String sql = "SELECT * FROM " + table + " WHERE _id=" + id;
    Cursor c = db.rawQuery(sql, null);
    c.moveToFirst();
    return c;
  }

  public int updateStar(int id, int star, String table) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("star", star);
    String selection = "_id = ?";
    String[] selectionArg = {String.valueOf(id)};
    // Returns the number of rows updated, so 0 means no row has that _id.
    int res = db.update(table, cv, selection, selectionArg);
    return res;
  }

  public int addToDatabase(String host, String keySave, String site, String gDocument) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    // Appends "index.html" to host before it is stored as DIRECTORY, so host has to end with a
    // separator already.
    String otherInfo = setOtherInfo(host + "index.html", keySave, site);
    values.put("other_info", otherInfo);
    if (gDocument != null) {
      values.put("title", gDocument);
    } else {
      // Every text column gets an empty string instead of null, which lets the string handling
      // elsewhere (toUpperCase, replace, split) work on new rows.
      values.put("title", "");
    }
    values.put("title_big", "");
    values.put("title_upper", "");
    values.put("jeneric_id", "");
    values.put("substance", "");
    values.put("all_description", "");
    // insert returns -1 on failure, and the cast keeps it as -1.
    long newId = db.insert("pillowuser", null, values);
    return (int) newId;
  }

  public int updateToDatabase(String host, String keySave, String site, String gDocument, int id) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    String otherInfo = setOtherInfo(host + "index.html", keySave, site);
    values.put("other_info", otherInfo);
    // When gDocument is null the title column is left alone, unlike addToDatabase, which writes
    // "".
    if (gDocument != null) {
      values.put("title", gDocument);
    }
    String where = "_id=" + id;
    int newId = db.update("pillowuser", values, where, null);
    return newId;
  }

  /**
   * Needs at least one pillowuser row: on an empty table moveToFirst fails and getInt throws.
   */
  public int getLastId() {
    String columns = "SELECT _id FROM pillowuser ORDER BY _id DESC LIMIT 1;";
    Cursor c = getReadableDatabase().rawQuery(columns, null);
    c.moveToFirst();
    int id = c.getInt(c.getColumnIndexOrThrow("_id"));
    c.close();
    return id;
  }

  /**
   * Builds "SITE!<site>|DIRECTORY!<host>|TITLE!<keySave>", with each value first passed through
   * SetupClasses.replaceZnStr; parseOtherInfo undoes this with replaceStrZn.
   */
  public static String setOtherInfo(String host, String keySave, String site) {
    String replaseHost, repalceKeysave, repalceSite;
    replaseHost = SetupClasses.replaceZnStr(host);
    repalceKeysave = SetupClasses.replaceZnStr(keySave);
    repalceSite = SetupClasses.replaceZnStr(site);
    StringBuilder strb = new StringBuilder();
    strb.append("SITE!" + repalceSite + "|");
    strb.append("DIRECTORY!" + replaseHost + "|");
    strb.append("TITLE!" + repalceKeysave);
    return strb.toString();
  }

  public Cursor getId(int id) {
    SQLiteDatabase db = getReadableDatabase();
    String sql = "SELECT * FROM pillowuser WHERE _id=" + id;
    Cursor c = db.rawQuery(sql, null);
    c.moveToFirst();
    return c;
  }

  /**
   * Splits on "|" and then on "!", keeping empty values, so "TITLE!" maps TITLE to "" and a part
   * with no "!" is skipped; for "A!b!c" only "b" is kept, and a key that repeats keeps its last
   * value. For "" the result is an empty map.
   */
  public static HashMap<String, String> parseOtherInfo(String value) {
    HashMap<String, String> mapOtherInfo = new HashMap<String, String>();
    String[] s_list = value.split("\\|");
    for (int i = 0; i < s_list.length; i++) {
      String[] s = s_list[i].split("!", -1);
      if (s.length < 2)
        continue;
      String val = SetupClasses.replaceStrZn(s[1]);
      mapOtherInfo.put(s[0], val);
    }
    return mapOtherInfo;
  }

  /**
   * other_info must be non-null: addToDatabase and addaddToDatabase2 store a string, but a null
   * column would make split throw in parseOtherInfo.
   */
  public HashMap<String, String> getOtherInfo(int id) {
    Cursor c = getId(id);
    String otherInfo = c.getString(c.getColumnIndexOrThrow("other_info"));
    c.close();
    return parseOtherInfo(otherInfo);
  }

  public int updateDb(MainActivity.InfoEditText iet, int id) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("title", iet.title);
    cv.put("title_big", iet.titleDescr);
    cv.put("star", iet.star);
    // The default locale is used for upper-casing.
    cv.put("title_upper", iet.title.toUpperCase());
    cv.put("all_description", iet.allDescr);
    // substance comes from a static field of InfoEditText, not from iet, so it is whatever that
    // field holds when the call runs.
    cv.put("substance", MainActivity.InfoEditText.substance);
    // Empties the link list but leaves jeneric_table rows as they are.
    cv.put("jeneric_id", "");
    String where = "_id=" + id;
    int ret = db.update("pillowuser", cv, where, null);
    return ret;

  }

  public int updateDb0(MainActivity.InfoEditText iet, int id, String otherInfo) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    // other_info is replaced only when given; unlike updateDb, jeneric_id is left untouched.
    if (otherInfo != null) {
      cv.put("other_info", otherInfo);
    }
    cv.put("title", iet.title);
    cv.put("title_big", iet.titleDescr);
    cv.put("star", iet.star);
    cv.put("title_upper", iet.title.toUpperCase());
    cv.put("all_description", iet.allDescr);
    cv.put("substance", MainActivity.InfoEditText.substance);
    String where = "_id=" + id;
    int ret = db.update("pillowuser", cv, where, null);

    return ret;

  }

  public int deleteIdInJenericTable(int id) {
    SQLiteDatabase db = getWritableDatabase();
    // Deletes only the link rows where the id is in the id2 column.
    int res = db.delete("jeneric_table", "id2=" + id, null);
    return res;
  }

  public int deleteJenericsInPillow(String arrId, String title, int id) {
    SQLiteDatabase db = getWritableDatabase();
    String[] arrJenericId = MainActivity.strToArray(arrId);
    for (int i = 0; i < arrJenericId.length; i++) {
      // Each entry from strToArray is joined into the SQL as an id; a missing row makes getString
      // throw.
      String columns = "SELECT jeneric_id FROM pillowuser WHERE _id=" + arrJenericId[i];
      Cursor c = db.rawQuery(columns, null);
      c.moveToFirst();
      String jenericoldid = c.getString(c.getColumnIndex("jeneric_id"));
      c.close();
      ContentValues cv = new ContentValues();
      // Removes "|id|" but keeps a separator: "|3|7|" with id 3 turns into "|7|", and "|3|" turns
      // into "|", which is then saved as "".
      String jenericnewid = jenericoldid.replace("|" + id + "|", "|");
      if (jenericnewid.equals("|")) {
        jenericnewid = "";
      }
      cv.put("jeneric_id", jenericnewid);
      int res = db.update("pillowuser", cv, "_id=" + arrJenericId[i], null);
      // Returns 0 at the first failed update, while rows updated before it stay changed, since no
      // transaction wraps the loop.
      if (res <= 0) {
        DebagClass.mLog("НЕОбновлен дженерик");
        return 0;
      } else {
        DebagClass.mLog("Обновлен дженерик");
      }
    }
    return 1;
  }

  public int deleteJenericInPillow(int id) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("jeneric_id", "");
    int res = db.update("pillowuser", cv, "_id=" + id, null);
    return res;
  }

  public void updateDb2(String titleold, String title, int id, String arrId) {
    SQLiteDatabase db = getWritableDatabase();
    String[] arrJenericIds = MainActivity.strToArray(arrId);
    for (int i = 0; i < arrJenericIds.length; i++) {
      int idnow = Integer.valueOf(arrJenericIds[i]);
      if (id != idnow) {
        Cursor c1 = getId(idnow, "pillowuser");
        ContentValues cv1 = new ContentValues();
        db.update("pillowuser", cv1, "_id=" + idnow, null);
        c1.close();
      }
    }
  }

  public int updateDb3(MainActivity.InfoEditText iet, int id) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("title", iet.title);
    cv.put("title_big", iet.titleDescr);
    cv.put("star", iet.star);
    cv.put("title_upper", iet.title.toUpperCase());
    cv.put("all_description", iet.allDescr);
    // Writes the same columns as updateDb0 when it gets no otherInfo, and keeps jeneric_id.
    cv.put("substance", MainActivity.InfoEditText.substance);
    String where = "_id=" + id;
    int ret = db.update("pillowuser", cv, where, null);
    return ret;
  }

  public int addaddToDatabase2(MainActivity.InfoEditText iet) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("title", iet.title);
    cv.put("title_big", iet.titleDescr);
    cv.put("star", iet.star);
    cv.put("title_upper", iet.title.toUpperCase());
    cv.put("all_description", iet.allDescr);
    cv.put("substance", MainActivity.InfoEditText.substance);
    cv.put("jeneric_id", "");
    // other_info is saved as "", so getOtherInfo on this row gives an empty map.
    cv.put("other_info", "");

    long newId = db.insert("pillowuser", null, cv);
    return (int) newId;
  }

  public Cursor selectSubstans(String where) {
    SQLiteDatabase db = getReadableDatabase();
    // The same where text (for example "WHERE substance='x'" or "") goes into both subqueries, and
    // the last column is 0 for pillowuser rows and 1 for pillow3 rows, so callers can tell the
    // source; column names come from the first SELECT.
    String sql = "SELECT * FROM" + " (SELECT jeneric_id, substance, _id, title_big, title, 0 FROM pillowuser " + where + ")" + " UNION ALL " + "SELECT * FROM" + " (SELECT jeneric_id, substance, _id, title_big, title, 1 FROM pillow3 " + where + ")";
    Cursor c = db.rawQuery(sql, null);
    return c;

  }

  public int addToJenericTable(int id1, int id2, int key) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(TodoTable.ARR_ID[0], id2);
    cv.put(TodoTable.ARR_JENERIC_ID[0], id1);
    cv.put(TodoTable.ARR_ID[1], id1);
    cv.put(TodoTable.ARR_JENERIC_ID[1], id2);
    int ret = (int) db.insert("jeneric_table", null, cv);
    return ret;
  }

  public int updateJeneric(String arrId, int id) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    // arrId is stored as given, so it has to be in the "|a|b|" form that deleteCure and
    // deleteJenericsInPillow search for.
    cv.put("jeneric_id", arrId);
    String where = "_id=" + id;
    int ret = db.update("pillowuser", cv, where, null);
    return ret;
  }

  /**
   * Gives the _id and substance cursor that updSubst expects; the caller closes it.
   */
  public Cursor getDb() {
    SQLiteDatabase db = getReadableDatabase();
    String sql = "SELECT _id,substance FROM pillow3";
    Cursor c = db.rawQuery(sql, null);
    return c;

  }

  /**
   * Moves through c from where it is now, so a fresh cursor is read from its first row; an empty
   * cursor returns 1. substance must be non-null, and c is not closed here.
   */
  public int updSubst(Cursor c) {
    int ret =1;
    SQLiteDatabase db = getWritableDatabase();
    while (c.moveToNext()) {
      int id = c.getInt(c.getColumnIndex("_id"));
      String substance = c.getString(c.getColumnIndex("substance"));
      // the "not specified, see instructions" placeholder keeps its case
      if (!substance.equals("Не указано. См. инструкцию")) {
        substance = substance.toLowerCase(Locale.getDefault());
      }

      ContentValues cv = new ContentValues();
      cv.put("substance", substance);
      String where = "_id=" + id;
      int ret2 = db.update("pillow3", cv, where, null);
      // -1 is returned as soon as an update changes no row; rows already lower-cased keep that
      // change.
      if (ret2 < 1) {
        ret = -1;
        break;
      }
    }
    return ret;
  }

  public Cursor getJenerics(int idTable, int id, String on) {
    // idTable both picks the table from QuickAdapter.arrtable and comes back as a constant fourth
    // column; on is the caller's full join clause, for example "ON ...".
    String sql = "SELECT title, title_big, _id, " + idTable + " FROM " + QuickAdapter.arrtable[idTable] + " INNER JOIN jeneric_table " + on;
    SQLiteDatabase db = getReadableDatabase();
    Cursor c = db.rawQuery(sql, null);
    return c;
  }

  public int deleteCure(long idColumn) {
    int r1 = 1, r2, r3;
    String strId = String.valueOf(idColumn);
    SQLiteDatabase db = getWritableDatabase();
    // The bars around the id mean that for id 4 the pattern matches "|4|" but not "|14|".
    String columns = "SELECT jeneric_id, _id FROM pillowuser WHERE jeneric_id LIKE '%|" + idColumn + "|%'";
    Cursor c = db.rawQuery(columns, null);
    if (c != null && c.getCount() > 0) {
      while (c.moveToNext()) {
        StringBuilder strB = new StringBuilder();
        String idJeneric = c.getString(c.getColumnIndex("jeneric_id"));
        int idl = c.getInt(c.getColumnIndex("_id"));
        String where = "_id=" + idl;
        // For "|4|9|" split gives ["", "4", "9"], since trailing empties are dropped; index 0
        // starts the builder with "|", 4 is skipped and "9|" is added, giving "|9|". A list of
        // only "|4|" turns into "|", not "".
        String[] arroIdJeneric = idJeneric.split("\\|");
        // rebuild the "|id|id|" list without the deleted id
        for (int i = 0, lengthaArr = arroIdJeneric.length; i < lengthaArr; i++) {
          if (i == 0) {
            strB.append("|");
          } else {
            if (!arroIdJeneric[i].equals(strId)) {
              strB.append(arroIdJeneric[i] + "|");
            }
          }
        }
        ContentValues cv = new ContentValues();
        cv.put("jeneric_id", strB.toString());
        db.update("pillowuser", cv, where, null);

      }

    }
    String where2 = "id2=" + strId;
    r2 = db.delete("jeneric_table", where2, null);
    String where3 = "_id=" + strId;

    r3 = db.delete("pillowuser", where3, null);
    c.close();
    // r1 is always 1 and delete never returns a negative count, so the result is 1 exactly when
    // the pillowuser row was deleted.
    if (r1 > 0 && r2 >= 0 && r3 > 0)
      return 1;
    else
      return 0;

  }

  public Cursor getPillow3() {
    SQLiteDatabase db = getWritableDatabase();
    // Returns only starred rows, in the _id and star shape that updStar reads from each JSON
    // object.
    String sql = "SELECT _id, star FROM pillow3 WHERE star = 1";
    Cursor c = db.rawQuery(sql, null);
    return c;
  }

  public Cursor getPilloWUser() {
    SQLiteDatabase db = getWritableDatabase();
    String sql = "SELECT * FROM pillowuser";
    Cursor c = db.rawQuery(sql, null);
    return c;
  }

  public Cursor getJenericTable() {
    SQLiteDatabase db = getWritableDatabase();
    String sql = "SELECT * FROM jeneric_table";
    Cursor c = db.rawQuery(sql, null);
    return c;
  }

  /**
   * Each object needs integer _id and star keys, or getInt throws JSONException; ids with no match
   * just update no row.
   */
  public void updStar(JSONArray jsa) throws JSONException {
    SQLiteDatabase db = getWritableDatabase();
    for (int i = 0; i < jsa.length(); i++) {
      JSONObject arrayElement = jsa.getJSONObject(i);
      int id = arrayElement.getInt("_id");
      int star = arrayElement.getInt("star");
      String where = "_id=" + id;
      ContentValues cv = new ContentValues();
      cv.put("star", star);
      db.update("pillow3", cv, where, null);
    }
  }

  /**
   * Inserts each row with its own _id; insert returns -1 when a row fails, and the result is not
   * checked, so such rows are skipped without notice.
   */
  public void updUsers(JSONArray jsa) throws JSONException {
    SQLiteDatabase db = getWritableDatabase();
    for (int i = 0; i < jsa.length(); i++) {
      JSONObject arrayElement = jsa.getJSONObject(i);
      int id = arrayElement.getInt("_id");
      int star = arrayElement.getInt("star");
      String title = arrayElement.getString("title");
      String titleBig = arrayElement.getString("title_big");
      String titleUpp = arrayElement.getString("title_upper");
      String substance = arrayElement.getString("substance");
      String jenericId = arrayElement.getString("jeneric_id");
      String allDesc = arrayElement.getString("all_description");
      String otherInfo = arrayElement.getString("other_info");
      ContentValues cv = new ContentValues();
      cv.put("_id", id);
      cv.put("jeneric_id", jenericId);
      cv.put("star", star);
      cv.put("title", title);
      cv.put("title_big", titleBig);
      cv.put("title_upper", titleUpp);
      cv.put("all_description", allDesc);
      cv.put("substance", substance);
      cv.put("other_info", otherInfo);
      db.insert("pillowuser", null, cv);
    }
  }

  public void updJenerics(JSONArray jsa) throws JSONException {
    SQLiteDatabase db = getWritableDatabase();
    for (int i = 0; i < jsa.length(); i++) {
      JSONObject arrayElement = jsa.getJSONObject(i);
      // The local names are crossed, but each column still gets the JSON value with the same name,
      // so a row exported from getJenericTable comes back unchanged.
      int id1 = arrayElement.getInt("id2");
      int id2 = arrayElement.getInt("id1");
      int jenericId1 = arrayElement.getInt("jeneric_id2");
      int jenericId2 = arrayElement.getInt("jeneric_id1");

      ContentValues cv = new ContentValues();
      cv.put("id2", id1);
      cv.put("id1", id2);
      cv.put("jeneric_id2", jenericId1);
      cv.put("jeneric_id1", jenericId2);
      db.insert("jeneric_table", null, cv);
    }
  }

  /**
   * Empties pillowuser and jeneric_table but leaves pillow3, whose stars updStar updates in place.
   */
  public void deletNote() {
    SQLiteDatabase db = getWritableDatabase();
    String del1 = "DELETE FROM pillowuser";
    String del2 = "DELETE FROM jeneric_table";
    db.execSQL(del1);
    db.execSQL(del2);
  }

  /**
   * mJenericsId must not be empty: for [3, 8] the clause is "WHERE _id=3 OR _id=8", but for an
   * empty array only "WHERE " is left and the query fails; tkey picks the table from
   * QuickAdapter.arrtable.
   */
  public Cursor getJenericsTitle(int[] mJenericsId, int tkey) {
    SQLiteDatabase db = getReadableDatabase();
    int lengthIdJ = mJenericsId.length;
    String where = "WHERE ";
    for (int i = 0; i < lengthIdJ; i++) {
      if (i != 0) {
        where += " OR ";
      }
      where += "_id=" + mJenericsId[i];
    }
    String sql = "SELECT title, title_big, _id FROM " + QuickAdapter.arrtable[tkey] + " " + where;
    Cursor c = db.rawQuery(sql, null);
    return c;
  }

}
