/*
 * SQLite store for account rows of name, key and secret in the table dropboxDB, opened writable
 * once in the constructor and reused by every query. getAll and get hand back cursors the methods
 * leave open; get moves its cursor to the first row, and that cursor is empty when no row has the
 * id. create returns the new row id, or -1 when the insert fails, and delete returns the number of
 * rows removed.
 */
package valrevio.fileexplorer.view.dropbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DropboxAccountDB extends SQLiteOpenHelper{
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade the next time the database is
	 * opened.
	 */
	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "dropboxDB.db";
    
	private Context m_Context				= null;
	private SQLiteDatabase db;

	public DropboxAccountDB(Context context) {
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
		m_Context = context;
		// Opening here runs onCreate on first use and throws if the database cannot be opened for
		// writing.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
    	String DATABASE_CREATE_TABLE =
    			  "create table dropboxDB (_ID INTEGER PRIMARY KEY,"
                   + "dbName TEXT,"
                   + "dbKey TEXT,"
                   + "dbSecrect TEXT);";
    	
    	db.execSQL( DATABASE_CREATE_TABLE );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops the table and every saved account before recreating it; no rows
		// are carried over.
		db.execSQL("DROP TABLE IF EXISTS dropboxDB");
		onCreate(db);
	}
	
	public Cursor getAll(){
		final String query = "SELECT * FROM dropboxDB";
		return db.rawQuery( query, null);
	}
		
	public Cursor get(long rowId) throws SQLException 
    {
        Cursor mCursor =
                db.query(true, "dropboxDB", new String[] {
                		"_ID",
                		"dbName",
                		"dbKey",
                		"dbSecrect"}, 
                		   "_ID=" + rowId,			//.Where		                		    
        		           null, 				//.whereArgs
        		           null, 				//.groupBy
        		           null,				//.having,
        		           null, 				//.orderBy,
        		           null					//.limit
        		           );
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
	
	public long create(String dbName, String dbKey, String dbSecrect) 
	{
        ContentValues args = new ContentValues();
        args.put("dbName", dbName);
        args.put("dbKey", dbKey);
        args.put("dbSecrect", dbSecrect);

        return db.insert("dropboxDB", null, args);
    }
	
	public int delete(long rowId) 
	{
        return db.delete("dropboxDB", 
        		"_ID=" + rowId, 
        		null);
    }
}
