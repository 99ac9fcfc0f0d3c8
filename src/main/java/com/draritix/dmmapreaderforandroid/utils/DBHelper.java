/*
 * Stores each book's generated table of contents and its bookmarks in one SQLite database, and the
 * queries filter on Const's current book id. initDB must run first, because it creates the shared
 * helper and both tables and the helper's onCreate does nothing. Menu rows written by
 * CopyFiles.copy carry an order number, a parent number (0 for a chapter) and a byte offset, and
 * the lookup methods compare those offsets with a reading position. The database is opened on each
 * call rather than held between calls.
 */
package com.draritix.dmmapreaderforandroid.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draritix.dmmapreaderforandroid.pojo.BookMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBHelper {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_PID = "pid";
    public static final String KEY_POSITION = "position";
    public static final String DATABASE_MENUTABLE = "menu";
    /**
     * _id holds the caller's order number and need not be unique; pk_id is the row key, and
     * book_id lets several books share the table. With IF NOT EXISTS, a table that already exists
     * keeps its current columns.
     */
    private static final String CREATE_MENUTABLE = "CREATE TABLE IF NOT EXISTS " + DATABASE_MENUTABLE
            + " (_id integer not null,pid integer not null,title text not null,position integer not null, pk_id integer primary key autoincrement,book_id text not null)";

    public static final String KEY_MARKNAME = "markname";
    public static final String KEY_MARKCONT = "markcont";
    public static final String KEY_MARKPOINT = "markpoint";
    public static final String KEY_MARKCHAR = "markchar";
    public static final String KEY_MARKPAGE = "markpage";
    public static final String KEY_MARKDATE = "markdate";
    public static final String KEY_MARK_BOOK_ID = "book_id";

    public static final String DATABASE_BOOKMARKTABLE = "bookmarks";

    /**
     * markpoint is the value checkBookMark matches exactly, and book_id keeps each book's
     * bookmarks apart.
     */
    private static final String CREATE_BOOKMARKTABLE =
            "CREATE TABLE IF NOT EXISTS " + DATABASE_BOOKMARKTABLE
                    + " (_id integer primary key autoincrement,"
                    + KEY_MARKNAME + " text not null,"
                    + KEY_MARKCONT + " text not null,"
                    + KEY_MARKPOINT + " integer not null,"
                    + KEY_MARKCHAR + " integer not null,"
                    + KEY_MARKPAGE + " integer not null,"
                    + KEY_MARKDATE + " datatime not null," + KEY_MARK_BOOK_ID + " text not null" + ")";

    private static final String DATABASE_NAME = Const.DB_NAME_CITY;
    /**
     * onUpgrade is empty, so raising this number would leave the existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper databaseHelper;
    public static final String KEY_BOOK_ID = "book_id";

    private static MyLogger log = MyLogger.getLogger("DBHelper");
    /**
     * book_id is not among these columns, so the maps that getMarks returns carry no book id.
     */
    private static String[] BOOKMARK_allCOLNUMS = new String[]{KEY_ROWID, KEY_MARKNAME, KEY_MARKCONT, KEY_MARKPOINT, KEY_MARKCHAR, KEY_MARKPAGE, KEY_MARKDATE};

    /**
     * Callers pass a 7-element array in this column order: name, content, point, char, page, date,
     * book id.
     */
    private static final String addBookMark = "insert into " + DBHelper.DATABASE_BOOKMARKTABLE + "(" +
            DBHelper.KEY_MARKNAME + "," +
            DBHelper.KEY_MARKCONT + "," +
            DBHelper.KEY_MARKPOINT + "," +
            DBHelper.KEY_MARKCHAR + "," +
            DBHelper.KEY_MARKPAGE + "," +
            DBHelper.KEY_MARKDATE + "," +
            DBHelper.KEY_BOOK_ID + ")" +
            " values(?,?,?,?,?,?,?)";

    /**
     * Five values in this order: order number, parent number, title, byte position and book id,
     * matching the params array that CopyFiles.copy fills.
     */
    private static final String addBookMenu = "insert into " + DBHelper.DATABASE_MENUTABLE + "(" +
            DBHelper.KEY_ROWID + "," +
            DBHelper.KEY_PID + "," +
            DBHelper.KEY_TITLE + "," +
            DBHelper.KEY_POSITION + "," +
            DBHelper.KEY_BOOK_ID + ")" +
            " values(?,?,?,?,?)";
    private static String[] BOOKMENU_allCOLNUMS = new String[]{KEY_ROWID, KEY_PID, KEY_TITLE, KEY_POSITION};

    /**
     * The helper is created once and then reused; the table statements run on every call and do
     * nothing when the tables already exist. Every other method uses databaseHelper, so this must
     * be called before any of them.
     */
    public static void initDB(Context context) {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL(CREATE_MENUTABLE);
        db.execSQL(CREATE_BOOKMARKTABLE);
        db.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Left empty because initDB creates the tables itself.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    public static void addBookMenu(Object[] object) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL(DBHelper.addBookMenu, object);
        db.close();
    }

    /**
     * @return circleMenu:[List(parentMenu,children...),...]
     */
    public static List<List<BookMenu>> getBookMenu() {
        // Rows come back in _id order. Each row with pid 0 starts a new group, and every other row
        // joins the most recent group. For example, rows 1(pid 0), 2(pid 1), 3(pid 1) and 4(pid 0)
        // give [[1,2,3],[4]]. No rows gives an empty list, which copy reads as a book not yet laid
        // out.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        List<List<BookMenu>> menu = new ArrayList<List<BookMenu>>();
        List<BookMenu> bmenu = null;
        if (db == null) {
            log.error("\u8fdb\u5165\u76ee\u5f55\u9875 db\u4e3a\u7a7a\u4e86");
        } else {
            Cursor cursor = db.query(DATABASE_MENUTABLE, BOOKMENU_allCOLNUMS, KEY_BOOK_ID + "=?", new String[]{Const.getCurrBookId()}, null, null, KEY_ROWID + " asc");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int pid = cursor.getInt(cursor.getColumnIndex(KEY_PID));
                    BookMenu bookMenu = new BookMenu();
                    bookMenu.setId(cursor.getInt(cursor.getColumnIndex(KEY_ROWID)));
                    bookMenu.setPid(pid);
                    bookMenu.setPosition(cursor.getInt(cursor.getColumnIndex(KEY_POSITION)));
                    bookMenu.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
                    if (pid == 0) {
                        //如果是父菜单
                        bmenu = new ArrayList<BookMenu>();
                        bmenu.add(bookMenu);
                        menu.add(bmenu);
                    } else {
                        //如果是子菜单
                        bmenu.add(bookMenu);
                    }
                }
                cursor.close();
                db.close();
            } else {
                log.error("\u8fdb\u5165\u76ee\u5f55\u9875 \u67e5\u8be2\u4e0d\u5230\u6570\u636e\u5e93\u7684\u76ee\u5f55\u6570\u636e");
            }
        }

        return menu;
    }

    public static String getMenuByMark(int markpoint) {
        // Returns the title of the highest-numbered chapter or section whose position is at or
        // before markpoint, or an empty string when there is none. For example, entries at 0, 100
        // and 300 with markpoint 150 give the entry at 100; on a tie, the later-numbered section
        // wins.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String title = "";
        Cursor cursor = db.rawQuery("select title from " + DATABASE_MENUTABLE + " where " + DBHelper.KEY_BOOK_ID + "=?" + " and " + DBHelper.KEY_POSITION + "<=" + markpoint + " order by " + DBHelper.KEY_ROWID + " desc limit 1", new String[]{String.valueOf(Const.getCurrBookId())});
        if (cursor.moveToFirst()) {
            title = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_TITLE));
        }
        cursor.close();
        db.close();
        return title;
    }

    public static String getMenuByMark(int position, int i) {
        // Runs the same search over chapters only (pid 0), so the result names the chapter that
        // contains the position.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String title = "";
        Cursor cursor = db.rawQuery("select title from " + DATABASE_MENUTABLE + " where " + DBHelper.KEY_BOOK_ID + "=?" + " and " + DBHelper.KEY_POSITION + "<=" + position + " and " + DBHelper.KEY_PID + "=0 order by " + DBHelper.KEY_ROWID + " desc limit 1", new String[]{String.valueOf(Const.getCurrBookId())});
        if (cursor.moveToFirst()) {
            title = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_TITLE));
        }
        cursor.close();
        db.close();
        return title;
    }

    public static int getLastPosition(int position) {
        // Returns the start of the latest chapter that begins strictly before position, or the
        // input unchanged when there is none. For example, with chapters at 0, 500 and 1200,
        // position 600 gives 500 and position 500 gives 0.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        int start = position;
        Cursor cursor = db.rawQuery("select position from " + DATABASE_MENUTABLE + " where " + DBHelper.KEY_BOOK_ID + "=?" + " and " + DBHelper.KEY_POSITION + "<" + position + " and " + DBHelper.KEY_PID + "=0 order by " + DBHelper.KEY_ROWID + " desc limit 1", new String[]{String.valueOf(Const.getCurrBookId())});
        if (cursor.moveToFirst()) {
            start = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_POSITION));
        }
        cursor.close();
        db.close();
        return start;
    }

    public static int getNextPosition(int position) {
        // Returns the start of the first chapter after position, or the input when there is none.
        // With the same chapters, 600 gives 1200 and 1200 gives 1200.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        int start = position;
        Cursor cursor = db.rawQuery("select position from " + DATABASE_MENUTABLE + " where " + DBHelper.KEY_BOOK_ID + "=?" + " and " + DBHelper.KEY_POSITION + ">" + position + " and " + DBHelper.KEY_PID + "=0 order by " + DBHelper.KEY_ROWID + " asc limit 1", new String[]{String.valueOf(Const.getCurrBookId())});
        if (cursor.moveToFirst()) {
            start = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_POSITION));
        }
        cursor.close();
        db.close();
        return start;
    }

    /**
     * 添加书签
     *
     * @param object 书签各字段的值
     */
    public static void addBookMark(Object[] object) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL(DBHelper.addBookMark, object);
        db.close();
    }

    /**
     * @return [Map(_id,markName,markCont,markPoint,markChar,markPage,markDate),...]
     */
    public static List<Map<String, Object>> getMarks() {
        // There is no ordering clause, so bookmarks come back in whatever order SQLite yields
        // them; the date column is read back as text.
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = database.query(DBHelper.DATABASE_BOOKMARKTABLE, BOOKMARK_allCOLNUMS, KEY_BOOK_ID + "=?", new String[]{Const.getCurrBookId()}, null, null, null);
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = null;
        while (cursor.moveToNext()) {
            map = new HashMap<String, Object>();
            map.put(DBHelper.KEY_ROWID, cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_ROWID)));
            map.put(DBHelper.KEY_MARKNAME, cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MARKNAME)));
            map.put(DBHelper.KEY_MARKCONT, cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MARKCONT)));
            map.put(DBHelper.KEY_MARKPOINT, cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_MARKPOINT)));
            map.put(DBHelper.KEY_MARKCHAR, cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_MARKCHAR)));
            map.put(DBHelper.KEY_MARKPAGE, cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_MARKPAGE)));
            map.put(DBHelper.KEY_MARKDATE, cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MARKDATE)));
            maps.add(map);
        }
        cursor.close();
        database.close();
        return maps;
    }

    public static boolean checkBookMark(int markpoint) {
        // Returns true only when a bookmark of the current book has exactly this markpoint; a
        // nearby offset does not count.
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        boolean ret = false;
        Cursor cursor = database.rawQuery("select * from " + DBHelper.DATABASE_BOOKMARKTABLE + " where " + DBHelper.KEY_BOOK_ID + "=?" + " and " + DBHelper.KEY_MARKPOINT + "=" + markpoint, new String[]{String.valueOf(Const.getCurrBookId())});
        if (cursor.getCount() > 0) {
            ret = true;
        }
        cursor.close();
        database.close();
        return ret;
    }

    public static void deleteMark(int id) {
        // Deletes by row id alone, without the book filter that the queries above apply.
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        database.delete(DBHelper.DATABASE_BOOKMARKTABLE, DBHelper.KEY_ROWID + "=" + id, null);
        database.close();
    }
}
