/*
 * Stores remote-account connection settings as rows of an SQLite table and converts them to and
 * from the objects the file browser works with. AccountInfo holds one account as ten strings. The
 * inner DatabaseHelper opens the database file writable once, in its constructor, and runs every
 * query, insert, update and delete against that handle. The outer class wraps those calls, turning
 * cursors into AccountInfo objects and row counts into booleans. Rows are addressed either by the
 * _id column or by the name and type pair.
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

import valrevio.fileexplorer.zeroservice.UniversalElement;

public class AccountDB {
	/**
	 * The database file name below is the same in the cache and config classes of this package, so
	 * all three tables live in one SQLite file.
	 */
	private static final String _DB_TABLE_NAME_ = "account";
	private static final String DATABASE_NAME = "valrevio.fileexplorer.db";
	/**
	 * Raising this drops the account table in onUpgrade, which then creates it again empty.
	 */
	private static final int DATABASE_VERSION = 9;

	/**
	 * Set in the constructor and not reassigned by this class, so the methods below use it without
	 * a null check.
	 */
	DatabaseHelper m_OpenHelper = null;
	
	/**
	 * Record of one account. Every field starts as an empty string, and each one maps to the table
	 * column of the same name.
	 */
	public static class AccountInfo {
		public String m_id = "";
		public String m_name = "";
		public String m_address = "";
		public String m_type = "";
		public String m_domain = "";
		public String m_password = "";
		public String m_username = "";
		public String m_path = "";
		public String m_encode = "";
		public String m_port = "";
		
		public AccountInfo() {
		}
		
		public AccountInfo( String id, String name, String address, String type, String domain, String password, 
			String username, String path, String encode, String port ) {
			init(id, name, address, type, domain, password, username, path, encode, port);
		}
		
		/**
		 * Copies the account fields of a UniversalElement. The id is passed as an empty string.
		 */
		public AccountInfo( UniversalElement element ) {
			init( "", element.name, element.szAccountAddress, element.szAccountType, element.szAccountDomain, element.szAccountPassword, 
				element.szAccountUser, element.path, element.szAccountEncode, element.szAccountPort );
		}
		
		/**
		 * Treats null and zero-length strings alike: isEmpty(null) and isEmpty("") both return
		 * true, while isEmpty(" ") returns false.
		 */
		public boolean isEmpty( String str ) {
			if( str == null || str.length() <= 0 )
				return true;
			return false;
		}
		
		private void init( String id, String name, String address, String type, String domain, 
			String password, String username, String path, String encode, String port ) {
			m_id = id;
			m_name = name;
			m_address = address;
			m_type = type;
			m_domain = domain;
			m_password = password;
			m_username = username;
			m_path = path;
			m_encode = encode;
			m_port = port;
		}
		
		public String getID() { 
			return m_id; 
		}
		public String getName(){ return m_name; }
		public String getAddress(){ return m_address; }
		public String getType(){ return m_type; }
		public String getDomain(){ return m_domain; }
		public String getPassword(){ return m_password; }
		public String getUsername(){ return m_username; }
		public String getPath(){ return m_path; }
		public String getEncode(){ return m_encode; }
		public String getPort(){ return m_port; }
		
		/**
		 * Builds an element that carries the stored account settings, with attribute, count and
		 * size all set to zero.
		 */
		public UniversalElement toUniversalElement( String path ) {
			UniversalElement result = new UniversalElement();
			result.name = m_name;
			result.nAttribute = 0;
			result.nCount = 0;
			result.nSize = 0;
			result.path = m_path;
			result.szAccountAddress = m_address;
			result.szAccountDomain = m_domain;
			result.szAccountEncode = m_encode;
			result.szAccountPassword = m_password;
			result.szAccountPort = m_port;
			result.szAccountType = m_type;
			result.szAccountUser = m_username;
			return result;
		}
		
		public UniversalElement toUniversalElement() {
			return toUniversalElement( m_path );
		}
	}
	
	/**
	 * Keeps the writable handle in db, and each method below reuses that handle instead of opening
	 * the database again.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {
		Context m_Context = null;
		private SQLiteDatabase db;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			m_Context = context;
			// Opening the database here makes SQLiteOpenHelper run onCreate for a new file, or
			// onUpgrade when the file's stored version is lower than DATABASE_VERSION, before any
			// method below touches db.
			db = this.getWritableDatabase();
		}

		// 創建帳號數據表
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 创建帳號數據表
			String szSQL = "CREATE TABLE IF NOT EXISTS " + _DB_TABLE_NAME_ + " (_id TEXT PRIMARY KEY," +
				"name TEXT,address TEXT,type TEXT,domain TEXT,password TEXT,username TEXT,path TEXT,encode TEXT,port TEXT);";
			// _id is the primary key, so a second row with the same id is rejected.
			db.execSQL(szSQL);
		}

		// 升級帳號資料表
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 刪除帳號資料表
			db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_NAME_);
			// Recreating the table straight after the drop leaves an empty table in the current
			// layout, so any stored accounts are lost.
			onCreate(db);
		}

		// 從資料表中取出所有的資料
		public Cursor getAll() {
			// Columns come back in the fixed order _id, name, address, type, domain, password,
			// username, path, encode, port, which convertAccountInfo reads by index 0 to 9.
			return db.query(_DB_TABLE_NAME_, new String[] { "_id", "name", "address", "type", "domain",
				"password", "username", "path", "encode", "port"}, null, null, null, null, null, null);
		}

		// 將指關鍵字的資料取出
		public Cursor get(String id) throws SQLException {
			String condition = "_id=?";
			Cursor cursor = db.query(_DB_TABLE_NAME_, new String[] { "_id", "name", "address", "type", "domain", 
				"password", "username", "path", "encode", "port"},
				condition, new String[] { id }, null, null, null, null);

			// A matching cursor is returned already on its first row, and an empty result becomes
			// null, so callers test for null rather than the count.
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				} else
					cursor = null;
			}
			
			return cursor;
		}

		// 將指關鍵字的資料取出
		public Cursor get(String name, String type) throws SQLException {
			// Only non-empty arguments add a clause. Name "ftp1" with type "" gives "name=?" and
			// one argument. Both empty give an empty condition, which Android treats as no WHERE
			// clause, so every row matches.
			String condition = "";
			List<String> selectionArgs = new ArrayList<String>();
			if (name != null && name.length() > 0) {
				condition += "name=?";
				selectionArgs.add(name);
			}
			if (type != null && type.length() > 0) {
				// AND is added only when a name clause already exists, so the condition never
				// starts with AND.
				if( condition.length() > 0 ) condition += " AND ";
				condition += "type=?";
				selectionArgs.add(type);
			}
			
			Cursor cursor = db.query(_DB_TABLE_NAME_, new String[] { "_id", "name", "address", "type", "domain", 
				"password", "username", "path", "encode", "port"},
				condition, selectionArgs.toArray(new String[0]), null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				} else
					cursor = null;
			}
			
			return cursor;
		}

		// 新增一筆資料
		public long create(AccountInfo account) {
			ContentValues args = new ContentValues();
			args.put("_id", account.m_id);
			args.put("name", account.m_name);
			args.put("address", account.m_address);
			args.put("type", account.m_type);
			args.put("domain", account.m_domain);
			args.put("password", account.m_password);
			args.put("username", account.m_username);
			args.put("path", account.m_path);
			args.put("encode", account.m_encode);
			args.put("port", account.m_port);
			// insert returns the new row id, or -1 when the insert fails (for example on a
			// duplicate _id), and newAccount relies on that sign.
			return db.insert(_DB_TABLE_NAME_, null, args);
		}

		// 刪除指定後關鍵字的資料列
		public long delete(String id) {
			// Returns the number of rows removed, which is 0 when no row has that id.
			return db.delete(_DB_TABLE_NAME_, "_id=?", new String[] { id });
		}

		// 清除所有的資料
		public void clearAll() {
			db.delete(_DB_TABLE_NAME_, null, null);
		}

		// 依id更新一筆資料
		public int update(String szID, AccountInfo account) {
			// Every column except _id is written, so the row keeps its key. The method returns the
			// number of rows changed.
			ContentValues args = new ContentValues();
			args.put("name", account.m_name);
			args.put("address", account.m_address);
			args.put("type", account.m_type);
			args.put("domain", account.m_domain);
			args.put("password", account.m_password);
			args.put("username", account.m_username);
			args.put("path", account.m_path);
			args.put("encode", account.m_encode);
			args.put("port", account.m_port);
			return db.update( _DB_TABLE_NAME_, args, "_id=?", new String[] { szID });
		}
		
		// 依name and type更新一筆資料
		public int update( String name, String type, AccountInfo account ) {
			// Unlike the id-based update, this one also writes _id, so each row with that exact
			// name and type takes the account's id. String.valueOf turns a null argument into the
			// text "null".
			ContentValues args = new ContentValues();
			args.put("_id", account.m_id);
			args.put("name", account.m_name);
			args.put("address", account.m_address);
			args.put("type", account.m_type);
			args.put("domain", account.m_domain);
			args.put("password", account.m_password);
			args.put("username", account.m_username);
			args.put("path", account.m_path);
			args.put("encode", account.m_encode);
			args.put("port", account.m_port);
			return db.update( _DB_TABLE_NAME_, args, "name=? and type=?",
				new String[] { String.valueOf(name), String.valueOf(type) });
		}
		
	}

	public AccountDB(Context context) {
		// The database is opened here, on the calling thread, because the helper's constructor
		// fetches the writable database.
		m_OpenHelper = new DatabaseHelper(context);
	}

	// 新增一筆資料
	public boolean newAccount(AccountInfo account) {
		// create gives -1 on failure and a row id otherwise, so any negative value means no row
		// was added.
		if (m_OpenHelper.create(account) < 0)
			return false;
		return true;
	}
	
	// 依name and type更新一筆資料
	public boolean updateAccount( String name, String type, AccountInfo account ) {
		// A result below 1 means no row had that name and type, so nothing was stored.
		if ( m_OpenHelper.update( name, type, account ) < 1)
			return false;
		return true;
	}

	// 從資料表中取出關鍵字的一筆資料
	public AccountInfo read(String id) {
		AccountInfo result = null;
		
		// get has already moved to the first row or returned null, so the cursor can be converted
		// as it is.
		Cursor cursor = m_OpenHelper.get(id);
		if(cursor != null ){
			result = convertAccountInfo(cursor);
		}
		return result;
	}
	
	// 從資料表中取出關鍵字的一筆資料
	public AccountInfo read(String name, String type) {
		AccountInfo result = null;
		
		Cursor cursor = m_OpenHelper.get(name, type);
		if(cursor != null ){
			// When several accounts share the name and type, only the first row of the cursor is
			// converted.
			cursor.moveToFirst();
			result = convertAccountInfo(cursor);
		}
		return result;
	}
	
	// 將資料表中的資料轉為AccountInfo
	public AccountInfo convertAccountInfo(Cursor cursor) {
		AccountInfo account = null;

		// Reads the cursor's current row by column index, so it depends on the column order of the
		// helper's queries. It returns null for a null or empty cursor.
		if ( cursor != null && cursor.getCount() > 0 ) {
			account = new AccountInfo();
			account.m_id = cursor.getString(0);
			account.m_name = cursor.getString(1);
			account.m_address = cursor.getString(2);
			account.m_type = cursor.getString(3);
			account.m_domain = cursor.getString(4);
			account.m_password = cursor.getString(5);
			account.m_username = cursor.getString(6);
			account.m_path = cursor.getString(7);
			account.m_encode = cursor.getString(8);
			account.m_port = cursor.getString(9);
			
			// An empty stored encoding is replaced, so a row saved with encode "" reads back as
			// "UTF-8".
			if( account.m_encode.length() < 1 )
				account.m_encode = "UTF-8";
		}
		return account;
	}
	
	public boolean readALL(AccountInfo[] list) {
		boolean bReturn = false;

		// 取出所有的資料
		Cursor cursor = m_OpenHelper.getAll();
		if (cursor != null) {
			int nNum = cursor.getCount();
			// The caller supplies the array. If it is shorter than the row count, nothing is
			// written and false is returned, so size it with getNum first. Slots past the row
			// count are left untouched.
			if (list.length >= nNum) {
				
				cursor.moveToFirst();
				
				for (int i = 0; i < nNum; i++) {
					list[i] = convertAccountInfo(cursor);
					cursor.moveToNext();
				}
				
				bReturn = true;
			}
		}
		
		return bReturn;
	}

	// 取得帳號數據庫內便編記錄的數字
	public int getNum() {
		// Counts rows by running a full-table query.
		Cursor cursor = m_OpenHelper.getAll();
		return cursor.getCount();
	}

	// 更新帳號信息
	public boolean update(AccountInfo account) {
		boolean bResult = false;
		// Matches on the account's own m_id, and returns true only when at least one row changed.
		int nResult = m_OpenHelper.update( account.m_id, account );
		if( nResult > 0 )
			bResult = true;
		return bResult;
	}

	// 刪除所有的帳號資料
	public void clearAll() {
		m_OpenHelper.clearAll();
	}
	// 刪除一筆帳號資料
	public boolean delete( String id ) {
		boolean bResult = false;
		// True only when a row with that id was removed.
		if ( m_OpenHelper.delete(id) > 0 )
			bResult = true;
		return bResult;
	}
}
