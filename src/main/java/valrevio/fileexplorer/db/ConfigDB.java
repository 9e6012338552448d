/*
 * Keeps named configuration values as rows of a three-column SQLite table, in the file the account
 * and cache classes share. The inner DatabaseHelper opens the file writable and runs CREATE TABLE
 * IF NOT EXISTS straight after, so the table is present even when another of these helpers created
 * the file first. The outer class turns cursors into ConfigInfo objects and closes them.
 * writeByName is the insert-or-update entry point: it reads by name first, then adds a row or
 * rewrites the matching ones.
 */
package valrevio.fileexplorer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConfigDB {
	private static final String _DB_TABLE_NAME_ = "config";
	private static final String DATABASE_NAME = "valrevio.fileexplorer.db";
	private static final int DATABASE_VERSION = 9;

	DatabaseHelper m_OpenHelper = null;
	
	/**
	 * One setting: id is the row key, name is the lookup key used by the by-name methods, and
	 * value is the stored text.
	 */
	public static class ConfigInfo {
		public String id = "";
		public String name = "";
		public String value = "";
		
		public ConfigInfo() {
		}
		
		public ConfigInfo( String id, String name, String value ) {
			init( id, name, value );
		}
		
		private void init( String szID, String szName, String szValue ) {
			id = szID;
			name = szName;
			value = szValue;
		}
		
		public String getID() { return id; }
		public String getName(){ return name; }
		public String getValue(){ return value; }
	}
	
	public class DatabaseHelper extends SQLiteOpenHelper {
		Context m_Context = null;
		private SQLiteDatabase db;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			m_Context = context;
			db = this.getWritableDatabase();
			// Runs after the open because onCreate is skipped when the shared file already exists
			// at this version. IF NOT EXISTS makes the statement do nothing once the table is
			// there.
			initDB(db);
		}
		
		// 创建資料表
		private void initDB( SQLiteDatabase db ) {
			// 创建配置數據表
			String szSQL = "CREATE TABLE IF NOT EXISTS " + _DB_TABLE_NAME_ + " (_id TEXT PRIMARY KEY,name TEXT,value TEXT);";
			db.execSQL(szSQL);
		}

		// 創建配置數據表
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 创建配置數據表
			initDB( db );
		}

		// 升級配置資料表
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 刪除配置資料表
			db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_NAME_);
		}

		// 從資料表中取出所有的資料
		public Cursor getAll() {
			return db.query(_DB_TABLE_NAME_, new String[] { "_id", "name", "value" }, null, null, null, null, null, null);
		}

		// 將指關鍵字的資料取出
		public Cursor getById( String id ) throws SQLException {
			String condition = "_id=?";
			Cursor cursor = db.query(_DB_TABLE_NAME_, new String[] { "_id", "name", "value" },
				condition, new String[] { id }, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				} else {
					cursor.close();
					cursor = null;
				}
			}
			
			return cursor;
		}

		// 將指關鍵字的資料取出
		public Cursor getByName( String name ) {
			Cursor cursor = null;
			try {
				cursor = db.query(_DB_TABLE_NAME_, new String[] { "_id", "name", "value" },
					"name=?", new String[]{name}, null, null, null, null );
			} catch( SQLException e ) {
				// A failed query is swallowed here, which leaves cursor null, so the method
				// returns null as if no row matched.
				e.getMessage();
			}

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				} else {
					cursor.close();
					cursor = null;
				}
			}
			
			return cursor;
		}

		// 新增一筆資料
		public long create( ConfigInfo entry ) {
			ContentValues args = new ContentValues();
			args.put( "_id", entry.id );
			args.put( "name", entry.name );
			args.put( "value", entry.value );
			
			// insert returns the new row id, or -1 when it fails, for example when the entry's id
			// is already in use.
			return db.insert(_DB_TABLE_NAME_, null, args);
		}

		// 刪除指定後關鍵字的資料列
		public long delete( String id ) {
			return db.delete(_DB_TABLE_NAME_, "_id=?", new String[] { id });
		}

		// 清除所有的資料
		public void clearAll() {
			db.delete(_DB_TABLE_NAME_, null, null);
		}

		// 依name更新一筆資料
		public int updateByName( String name, ConfigInfo entry ) {
			// Rewrites all three columns of every row whose name matches. String.valueOf turns a
			// null name into the text "null".
			ContentValues args = new ContentValues();
			args.put("_id", entry.id );
			args.put("name", entry.name );
			args.put("value", entry.value );
			return db.update( _DB_TABLE_NAME_, args, "name=?", new String[] { String.valueOf(name) });
		}
	}

	public ConfigDB(Context context) {
		m_OpenHelper = new DatabaseHelper(context);
	}

	// 新增一筆資料
	public boolean newConfig( ConfigInfo config ) {
		if (m_OpenHelper.create(config) < 0)
			return false;
		return true;
	}
	// 依name更新一筆資料
	public boolean updateConfig( String name, ConfigInfo config ) {
		if ( m_OpenHelper.updateByName( name, config ) < 0)
			return false;
		return true;
	}

	// 從資料表中取出關鍵字的一筆資料
	public ConfigInfo readById( String id ) {
		ConfigInfo result = null;
		
		// The cursor from getById is already on its first row, and it is closed after the copy.
		Cursor cursor = m_OpenHelper.getById( id );
		if( cursor != null ){
			result = convertConfigInfo( cursor );
			cursor.close();
		}
		return result;
	}
	
	//寫配置數據
	public boolean writeByName( String name, ConfigInfo config ) {
		boolean result = false;
		ConfigInfo temp = readByName( name );
		
		// The caller's object is changed here, so its name always equals the key it was written
		// under.
		config.name = name;
		
		// If no row has the name, the entry is inserted with config.id as _id. Otherwise every row
		// with that name is rewritten. For example, writeByName("sort", c) with no "sort" row
		// calls newConfig.
		if( temp == null ) {
			result = newConfig( config );
		} else {
			result = update( config );
		}
		return result;
	}
	
	// 從資料表中取出關鍵字的一筆資料
	public ConfigInfo readByName( String name ) {
		ConfigInfo result = null;
		
		Cursor cursor = m_OpenHelper.getByName(name);
		if( cursor != null ){
			// When several rows share the name, the first one is returned.
			cursor.moveToFirst();
			result = convertConfigInfo( cursor );
			cursor.close();
		}
		return result;
	}
	
	// 將資料表中的資料轉為ConfigInfo
	public ConfigInfo convertConfigInfo( Cursor cursor ) {
		ConfigInfo config = null;
		// Reads the current row by index (0 is _id, 1 is name, 2 is value), and returns null for a
		// null or empty cursor.
		if ( cursor != null && cursor.getCount() > 0 ) {
			config = new ConfigInfo();
			config.id = cursor.getString(0);
			config.name = cursor.getString(1);
			config.value = cursor.getString(2);
		}
		return config;
	}
	
	public boolean readALL( ConfigInfo[] list ) {
		boolean bReturn = false;

		// 取出所有的資料
		Cursor cursor = m_OpenHelper.getAll();
		if (cursor != null) {
			int nNum = cursor.getCount();
			// If the array is shorter than the row count, nothing is written and false is
			// returned. The cursor is closed either way.
			if (list.length >= nNum) {
				
				cursor.moveToFirst();
				
				for (int i = 0; i < nNum; i++) {
					list[i] = convertConfigInfo(cursor);
					cursor.moveToNext();
				}
				
				bReturn = true;
			}
			cursor.close();
		}
		
		return bReturn;
	}

	// 取得配置數據庫內便編記錄的數字
	public int getNum() {
		Cursor cursor = m_OpenHelper.getAll();
		int nNum = cursor.getCount();
		cursor.close();
		return nNum;
	}

	// 更新配置信息
	public boolean update( ConfigInfo config ) {
		boolean bResult = false;
		// Matches rows on config.name rather than id, and returns true only when at least one row
		// changed.
		int nResult = m_OpenHelper.updateByName( config.name, config );
		if( nResult > 0 )
			bResult = true;
		return bResult;
	}

	// 刪除所有的配置資料
	public void clearAll() {
		m_OpenHelper.clearAll();
	}
	// 刪除一筆配置資料
	public boolean delete( String id ) {
		boolean bResult = false;
		// True only when a row with that id was removed.
		if ( m_OpenHelper.delete(id) > 0 )
			bResult = true;
		return bResult;
	}
}
