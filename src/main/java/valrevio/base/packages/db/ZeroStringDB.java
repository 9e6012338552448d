/*
 * Keeps rows of text columns in one SQLite table whose columns are registered with addColumn
 * before initDB builds the schema, with "_id" always first as the TEXT primary key. The inner
 * DatabaseHelper turns the column list into a projection and a CREATE TABLE clause, opens the
 * writable database and runs every SQL call on it. The outer class wraps insert, update, delete
 * and query and keeps the last query cursor in mResultCursor, which getNum counts. The helper's
 * database handle is only set by initDB, so the call order is: construct, then addColumn as
 * needed, then initDB, then the rest.
 */
package valrevio.base.packages.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import valrevio.fileexplorer.zeroservice.UniversalElement;

public class ZeroStringDB
{
	private final String TAG = "VALREVIO_STRING_DB1";
	DatabaseHelper mOpenHelper = null;
	private Cursor mResultCursor = null;
	/**
	 * Ordered column names; the constructor puts "_id" at index 0, and the helper reads user
	 * columns from index 1 on.
	 */
	private ArrayList<String> mColumns = new ArrayList<String>();
	
	public class DatabaseHelper extends SQLiteOpenHelper
	{
		private String mTableName = "";
		/**
		 * Stays null unless initDB gets more than one column; SQLiteDatabase.query with a null
		 * projection returns every column.
		 */
		private String TABLE_PROJECTION[] = null;
		/**
		 * Stays empty unless the list has more than one entry.
		 */
		private String TABLE_SCHEMA = "";
		Context m_Context = null;
		/**
		 * Set only by initDB(list); query, getById, create, delete, clearAll and update all run on
		 * it.
		 */
		private SQLiteDatabase db;
		
		public DatabaseHelper(Context context, String szDBName, String szTableName, int nDBVersion)
		{
			super(context, szDBName, null, nDBVersion);
			this.m_Context = context;
            mTableName = szTableName;
		}
		
		public void initDB(ArrayList<String> list)
		{
			generateTableProjection(list);
			generateTableSchema(list);
			// Opened once the table name and schema are known, so that onCreate and onUpgrade
			// run with them.
			db = this.getWritableDatabase();
			initDB(db);
		}
		
		private void initDB(SQLiteDatabase db)
		{
			// For table "hist" with columns _id, name, path this gives "CREATE TABLE IF NOT EXISTS
			// hist (_id TEXT PRIMARY KEY, name TEXT, path TEXT);".
			String szSQL = "CREATE TABLE IF NOT EXISTS "+mTableName + TABLE_SCHEMA +";";
			db.execSQL(szSQL);
		}
		
		private void generateTableProjection(ArrayList<String> list)
		{
			// Index 0 is always written as "_id" whatever the list holds there, and the other
			// names are used exactly as given.
			if (list != null && list.size() > 1)
			{
				int num = list.size();
				TABLE_PROJECTION = new String[num];
				TABLE_PROJECTION[0] = new String("_id");
				for (int i = 1; i < num; i++)
				{
					String szColumn = list.get(i);
					TABLE_PROJECTION[i] = new String(szColumn);
				}
			}
		}
		
		private void generateTableSchema(ArrayList<String> list)
		{
			if (list != null && list.size() > 1)
			{
				String szSchema = "_id TEXT PRIMARY KEY";
				int num = list.size();
				for (int i = 1; i < num; i++)
				{
					String szColumn = list.get(i);
					// szSchema starts with the _id definition, so every later column gets a ", "
					// before it.
					if (szSchema.length() > 0)
					{
						szSchema += ", ";
					}
					szSchema += szColumn + " TEXT";
				}
				TABLE_SCHEMA = " (" + szSchema + ")";
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			initDB(db);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only drops the table, so its rows are lost on a version change; initDB(list)
			// recreates it right after getWritableDatabase returns.
			String szSQL = "DROP TABLE IF EXISTS "+mTableName;
			db.execSQL(szSQL);
		}
		
		public Cursor query(String szWHERE, String szORDER)
		{
			return db.query(mTableName, TABLE_PROJECTION, szWHERE, null, null, null, szORDER, null);
		}
		
		public Cursor getById(String id) throws SQLException {

	        // The id is bound as a "?" argument; a cursor on its first row comes back, or null
	        // when no row matches.
	        Cursor mCursor = db.query(mTableName, TABLE_PROJECTION, "_id" + "=?", new String[] { id }, null, null, null, null);

	        if (mCursor != null)
	        {
	        	if (mCursor.getCount() > 0)
	            {
	        		mCursor.moveToFirst();
	            }
	        	else
	        	{
	        		mCursor = null;
	        	}

	        }

	        return mCursor;
	    }

	    // Insert a new item.
	    public long create(ContentValues initialValues)
	    {
	    	// Returns the new row id, or -1 when the insert fails, for example on a duplicate _id.
	    	return db.insert(mTableName, null, initialValues);

	    }

	    // Delete a item.
	    public long delete(String id)
	    {
	    	// Returns the number of rows removed, so 0 when no row has this id.
	    	return db.delete(mTableName, "_id" + "=?", new String[] { id });
	    }
		
		// Delete all items.
	    public void clearAll()
	    {
	    	db.delete(mTableName, null, null);
	    }

	    // Update an item's data.
	    public int update(String id, ContentValues args)
	    {
	    	// The id is quoted by sqlEscapeString; String.valueOf turns a null id into the text
	    	// 'null'.
	    	return db.update(mTableName, args, "_id" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(id)), null);
	    }
	}
	
	/**
	 * Builds the helper but opens no database; initDB does that.
	 */
	public ZeroStringDB(Context context, String szDBName, String szTableName, int nDBVersion)
	{
		mOpenHelper = new DatabaseHelper(context, szDBName, szTableName, nDBVersion);
		if (mColumns != null)
		{
			mColumns.clear();
			mColumns.add("_id");
		}
	}
	
	/**
	 * Returns 0 when the name is added and -1 when it is already listed, including "_id". The
	 * match is case-sensitive, and a null name throws at equals.
	 */
	public int addColumn(String szColumn)
	{
		int nResult = 0;
		if (mColumns != null)
		{
			int nNum = mColumns.size();
			for (int i = 0; i < nNum; i++)
			{
				String szSlot = mColumns.get(i);
				if (szColumn.equals(szSlot))
				{
					Log.d(TAG, "same name of columns:"+szColumn);
					nResult = -1;
					break;
				}
			}
			if (nResult == 0)
			{
				mColumns.add(szColumn);
			}
		}
		return nResult;
	}
	
	/**
	 * Columns added after this call never reach an existing table, because the create statement
	 * uses IF NOT EXISTS.
	 */
	public void initDB()
	{
		if (mOpenHelper != null)
		{
			mOpenHelper.initDB(mColumns);
		}
	}
	
	/**
	 * True when insert gives a row id of 0 or more, false on -1.
	 */
	public boolean newRecord(ContentValues initialValues)
	{
		boolean bReturn = false;
		if (mOpenHelper.create(initialValues) < 0)
		{
			bReturn = false;
		}
		else
		{
			bReturn = true;
		}
		
		return bReturn;
	}
	
	/**
	 * Updates only when exactly one row matches. A null or empty id gives an empty WHERE,
	 * which matches every row, so the update goes ahead only if the table holds exactly one row.
	 * The query cursor is kept in mResultCursor and is not closed.
	 */
	public boolean update(String id,ContentValues args)
	{
		boolean bResult = false;
		
		String szWhere = "";
		if (id != null && id.length() > 0)
		{
			szWhere = "_id=" + DatabaseUtils.sqlEscapeString(id);
		}
		
		mResultCursor = mOpenHelper.query(szWhere, null);
		if (mResultCursor != null && this.getNum() == 1)
		{
			// The helper builds its own WHERE clause from id, and any changed row counts as
			// success.
			int nCnt = mOpenHelper.update(id, args);
			if (nCnt > 0)
			{
				bResult = true;
			}
		}
		return bResult;
	}
	
	// Runs the query and moves the cursor to the first row, if any.
    public Cursor query(String where, String order)
    {
    	
    	// getNum counts this cursor until the next query or update replaces it.
    	mResultCursor = mOpenHelper.query(where, order);
    	
    	if (mResultCursor != null)
    	{
    		int nCnt = mResultCursor.getCount();
    		if (nCnt > 0)
    		{
    			mResultCursor.moveToFirst();
    		}
    	}
    	
    	return mResultCursor;
    }
    
    /**
     * Counts the rows in the cursor from the last query or update; before either it returns 0.
     */
    public int getNum()
    {
    	int nResult = 0;
    	if (mResultCursor != null)
    	{
    		nResult = mResultCursor.getCount();
    	}
    	
    	return nResult;
    }
    
    public void clearAll()
    {
    	mOpenHelper.clearAll();
    }
    
    /**
     * True only when at least one row was removed.
     */
    public boolean delete(String id)
    {
    	boolean bResult = false;
    	long lReturn = mOpenHelper.delete(id);
    	if (lReturn > 0)
    	{
    		bResult = true;
    	}
    	
    	return bResult;
    }
    
    /**
     * Pairs a UniversalElement with its _id key, which starts as an empty string.
     */
    public static class HistoryElement
    {
    	public UniversalElement element = new UniversalElement();
    	public String _id = "";
    }
}
