/*
 * Keeps a table of thumbnail cache entries, each pairing a text id with a hash string, in the same
 * SQLite file the account and config classes use. getHash derives that hash from a file's name,
 * modified value and length, so a change in any of them changes the key unless hash codes collide.
 * The inner DatabaseHelper opens the file writable once and runs all SQL on that handle. The outer
 * class wraps those calls, converts rows to CacheInfo and closes the cursors it receives. onCreate
 * runs only for a new file, so initTable checks sqlite_master and creates the table when it is
 * missing.
 */
package valrevio.fileexplorer.db;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDB {
	private static final String _DB_TABLE_NAME_ = "thumb_cache";
	private static final String DATABASE_NAME = "valrevio.fileexplorer.db";
	private static final int DATABASE_VERSION = 9;
	/**
	 * Appended as the last part of every hash, so changing it makes every previously stored hash
	 * stop matching newly computed ones.
	 */
	private final String mThumbVersionCode = "0x0";

	DatabaseHelper m_OpenHelper = null;

	/**
	 * One cache row: m_id is the row key and m_hash holds a value built by getHash. getName
	 * returns that hash.
	 */
	public static class CacheInfo {
		public String m_id = "";
		public String m_hash = "";
		
		public CacheInfo() {
		}
		
		public CacheInfo( String id, String hash ) {
			init(id, hash );
		}
		
		private void init( String id, String hash ) {
			m_id = id;
			m_hash = hash;
		}
		
		public String toURL() {
			String result = "";
			String szUserInfo = "";
			if( szUserInfo.length() > 0 ) {
				result += szUserInfo + "@";
			}
			return result;
		}
		
		public String getID() { 
			return m_id; 
		}
		
		public String getName(){ 
			return m_hash; 
		}		
	}
	
	/**
	 * Keeps the writable handle in db, and each method below reuses it.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {
		Context m_Context = null;
		private SQLiteDatabase db;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			m_Context = context;
			db = this.getWritableDatabase();
		}
		
		public void initTable() {
			boolean bTableExist = false;
			// Looks the table up in sqlite_master and creates it only when it is absent. The
			// shared file may already exist at the current version, in which case onCreate never
			// runs for this helper; after onUpgrade drops the table, this is also what brings it
			// back.
			if( _DB_TABLE_NAME_ != null && db != null && db.isOpen() ) {
				String sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND name = '"+ _DB_TABLE_NAME_ + "'";
				Cursor cursor = db.rawQuery(sql, null);
				if(cursor.moveToFirst()){
					bTableExist = true;
				}
				cursor.close();
				if( !bTableExist ) {
					// 创建快取數據表
					String szSQL = "CREATE TABLE " + _DB_TABLE_NAME_ + " (_id TEXT PRIMARY KEY,hash TEXT);";
					db.execSQL(szSQL);
				}
			}
		}
		
		// 創建快取數據表
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 创建快取數據表
			String szSQL = "CREATE TABLE " + _DB_TABLE_NAME_ + " (_id TEXT PRIMARY KEY,hash TEXT);";
			db.execSQL(szSQL);
		}

		// 升級快取資料表
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 刪除快取資料表
			db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_NAME_);
		}

		// 從資料表中取出所有的資料
		public Cursor getAll() {
			return db.query(_DB_TABLE_NAME_, new String[] { "_id", "hash" }, null, null, null, null, null, null);
		}

		// 將指關鍵字的資料取出
		public Cursor get(String id) throws SQLException {
			String condition = "_id=?";
			Cursor cursor = db.query(_DB_TABLE_NAME_, new String[] { "_id", "hash" },
				condition, new String[] { id }, null, null, null, null);

			// A matching cursor is returned on its first row and becomes the caller's to close. An
			// empty one is closed here and null is returned.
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
		public Cursor get(String hash, String type) throws SQLException {
			String condition = "";
			List<String> selectionArgs = new ArrayList<String>();
			// Only non-empty arguments add a clause. For example, hash "abc" with type null gives
			// the condition "hash=? " and one argument.
			if (hash != null && hash.length() > 0) {
				condition += "hash=? ";
				selectionArgs.add(hash);
			}
			if (type != null && type.length() > 0) {
				if( condition.length() > 1 ) condition += "AND ";
				condition += "type=? ";
				selectionArgs.add(type);
			}
			
			Cursor cursor = db.query(_DB_TABLE_NAME_, new String[] { "_id", "hash" },
				condition, selectionArgs.toArray(new String[0]), null, null, null, null);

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
		public long create(CacheInfo cache) {
			ContentValues args = new ContentValues();
			args.put("_id", cache.m_id);
			args.put("hash", cache.m_hash);
			// insert returns the new row id, or -1 when it fails, for example on a duplicate _id.
			return db.insert(_DB_TABLE_NAME_, null, args);
		}

		// 刪除指定後關鍵字的資料列
		public long delete(String id, String hash) {
			long result = 0;
			// A non-empty id takes priority and removes that single row. Only when no id is given
			// are the rows matching the hash deleted, one by one by their ids. result holds the
			// count from the last delete call, so a hash matching three rows still returns 1.
			if( id != null && id.length() >= 1 ) {
				result = db.delete(_DB_TABLE_NAME_, "_id=?", new String[] { id });
			} else if( hash != null && hash.length() > 0 ) {
				Cursor cursor = m_OpenHelper.get(hash, null);
				
				int nDeleteNum = cursor != null ? cursor.getCount() : 0;
				if( nDeleteNum > 0 ) {
					cursor.moveToFirst();
					
					for (int i = 0; i < nDeleteNum; i++) {
						CacheInfo cacheItem = convertCacheInfo(cursor);
						if( cacheItem != null ) {
							result = db.delete(_DB_TABLE_NAME_, "_id=?", new String[] { cacheItem.m_id });
							cursor.moveToNext();
						}				
					}
				}
				if( cursor != null )
					cursor.close();
			}
			
			return result;
		}

		// 清除所有的資料
		public void clearAll() {
			db.delete(_DB_TABLE_NAME_, null, null);
		}

		// 依id更新一筆資料
		public int update(String szID, CacheInfo cache) {
			ContentValues args = new ContentValues();
			// Only the hash column is written, so the row keeps its id.
			args.put("hash", cache.m_hash);
			return db.update( _DB_TABLE_NAME_, args, "_id=?", new String[] { szID });
		}
		
		// 依hash更新一筆資料
		public int update( String hash, String type, CacheInfo cache ) {
			ContentValues args = new ContentValues();
			// Every row whose hash equals the given one takes the cache's id and hash.
			args.put("_id", cache.m_id);
			args.put("hash", cache.m_hash);
			return db.update( _DB_TABLE_NAME_, args, "hash=?", new String[] { String.valueOf(hash) });
		}
		
	}

	public CacheDB(Context context) {
		m_OpenHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Can be called more than once: after the table exists, later calls only run the lookup.
	 */
	public void initTable() {
		if( m_OpenHelper!= null )
			m_OpenHelper.initTable();
	}
	
	public String getHash( String name, String modified, long length ) {
		// The length is turned into decimal text first, so both overloads give the same key for
		// equal values, for example 1024 and "1024".
		String szLong = "" + length;
		return getHash( name, modified, szLong );
	}
	
	public String getHash( String name, String modified, String length ) {
		// Joins four parts with underscores. String hashCode values can be negative, so a part may
		// begin with a minus sign.
		return name.hashCode() + "_" + modified.hashCode() + "_" + length.hashCode() + "_" + mThumbVersionCode;
	}
	
	// 新增一筆資料
	public boolean newCache( CacheInfo cache ) {
		if (m_OpenHelper.create(cache) < 0){
			return false;
		}

		return true;
	}
	
	// 依hash更新一筆資料
	public boolean updateCache( String hash, String type, CacheInfo cache ) {
		if ( m_OpenHelper.update( hash, type, cache ) < 0) {
			return false;
		}

		return true;
	}

	// 從資料表中取出關鍵字的一筆資料
	public CacheInfo read( String id ) {
		CacheInfo result = null;
		
		// The cursor from get is already on its first row, and it is closed once the row is
		// copied.
		Cursor cursor = m_OpenHelper.get(id);
		if( cursor != null ){
			result = convertCacheInfo(cursor);
			cursor.close();
		}
		return result;
	}
	
	// 從資料表中取出關鍵字的一筆資料
	public CacheInfo read( String hash, String type ) {
		CacheInfo result = null;
		
		Cursor cursor = m_OpenHelper.get( hash, type );
		if( cursor != null ){
			cursor.moveToFirst();
			result = convertCacheInfo(cursor);
			cursor.close();
		}
		return result;
	}
	
	// 從資料表中取出關鍵字的第index筆資料
	public CacheInfo read( String hash, String type, int index ) {
		CacheInfo result = null;
		
		Cursor cursor = m_OpenHelper.get( hash, type );
		// index counts from 0 among the matching rows. move(index) steps forward from the first
		// row, so index 2 reads the third match, and an index at or past the count returns null.
		if( cursor != null && cursor.getCount() > index ){
			cursor.moveToFirst();
			cursor.move(index);
			result = convertCacheInfo(cursor);
			cursor.close();
		}
		return result;
	}
	
	// 將資料表中的資料轉為CacheInfo
	public CacheInfo convertCacheInfo(Cursor cursor) {
		CacheInfo cache = null;

		// Reads the current row by index (0 is _id, 1 is hash), and returns null for a null or
		// empty cursor.
		if ( cursor != null && cursor.getCount() > 0 ) {
			cache = new CacheInfo();
			cache.m_id = cursor.getString(0);
			cache.m_hash = cursor.getString(1);
		}
		return cache;
	}
	
	public boolean readALL( CacheInfo[] list ) {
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
					list[i] = convertCacheInfo(cursor);
					cursor.moveToNext();
				}
				
				bReturn = true;
			}
			cursor.close();
		}
		
		return bReturn;
	}

	// 取得快取數據庫內便編記錄的數字
	public int getNum() {
		// Counts rows by running a full-table query, then closes the cursor.
		Cursor cursor = m_OpenHelper.getAll();
		int nNum = cursor.getCount();
		cursor.close();
		return nNum;
	}

	// 更新快取信息
	public boolean update(CacheInfo cache ) {
		boolean bResult = false;
		// Matches on the cache's own m_id, and returns true only when a row changed.
		int nResult = m_OpenHelper.update( cache.m_id, cache );
		if( nResult > 0 )
			bResult = true;
		return bResult;
	}

	// 刪除所有的快取資料
	public void clearAll() {
		m_OpenHelper.clearAll();
	}
	// 刪除一筆快取資料
	public boolean delete( String id, String hash ) {
		boolean bResult = false;
		// True when at least one row was removed, whether by id or by hash.
		if ( m_OpenHelper.delete(id, hash) > 0 )
			bResult = true;
		return bResult;
	}
}
