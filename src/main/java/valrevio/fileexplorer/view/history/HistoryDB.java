/*
 * Stores file-explorer history entries as rows of text columns and turns one cursor row back into
 * a HistoryElement. The constructor registers the columns in a fixed order before initDB, and
 * getHistoryElement reads them back by position in that order. Column 0 is taken as the row id.
 * getContentValues flattens an element, with optional DLNA info and a second account, into the
 * same column names, and newHistory writes it through newRecord. Each optional group carries a
 * flag column: "yes" when present, an empty string when absent.
 */
package valrevio.fileexplorer.view.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import valrevio.base.packages.db.ZeroStringDB;
import valrevio.fileexplorer.zeroservice.UniversalElement;

public class HistoryDB extends ZeroStringDB{
	
	/**
	 * Pairs a row id with the element it describes; the constructor makes both non-null, so a
	 * fresh instance always passes the element check in getContentValues.
	 */
	public static class HistoryElement {
		public String _id;			//DB ID
		public UniversalElement element; //Element : the real DB element
		
		public HistoryElement(){
			element = new UniversalElement();
			_id = new String("");
		}
	}
	
	//============================================
	
	public HistoryDB(Context context, String dbName, String tableName, int version) {
		// The order of the addColumn calls fixes the column positions that getHistoryElement and
		// HistoryDBQuery.convertDBRecordMap read by index, so a new column belongs at the end of
		// this list.
		super(context, dbName, tableName, version);
		
		addColumn("name");
		addColumn("path");
		addColumn("modified");
		addColumn("attribute");
		addColumn("size");
		addColumn("count");
		addColumn("type");
		addColumn("account_type");
		addColumn("account_addres");
		addColumn("account_password");
		addColumn("account_user");
		addColumn("account_port");
		addColumn("account_encode");
		addColumn("account_domain");
		addColumn("is_dlna");
		addColumn("is_account2");
		addColumn("dlna_duration");
		addColumn("dlna_creator");
		addColumn("dlna_bitrate");
		addColumn("dlna_bitpersample");
		addColumn("dlna_audiochannels");
		addColumn("dlna_resolution");
		addColumn("dlna_colordepth");
		addColumn("dlna_icon");
		addColumn("account2_type");
		addColumn("account2_addres");
		addColumn("account2_password");
		addColumn("account2_user");
		addColumn("account2_port");
		addColumn("account2_encode");
		addColumn("account2_domain");
		// Runs after every column is registered, so the table it sets up includes all of them.
		initDB();
	}
	
	/**
	 * Reads whatever row the cursor currently points at and never moves it; a null or empty cursor
	 * gives null instead of an element.
	 */
	public HistoryElement getHistoryElement(Cursor c){
		HistoryElement history = null;
		if(c != null && c.getCount() > 0){
			history = new HistoryElement();
			history._id = c.getString(0);
			
			history.element.name = c.getString(1);
			history.element.path = c.getString(2);
			history.element.szModified = c.getString(3);
			// Numbers come back as text and are parsed, so a null or non-numeric value in these
			// columns throws NumberFormatException.
			history.element.nAttribute = Integer.valueOf(c.getString(4));
			history.element.nSize = Long.valueOf(c.getString(5));
			history.element.nCount = Integer.valueOf(c.getString(6));
			// The stored enum name must match a constant exactly, otherwise valueOf throws
			// IllegalArgumentException.
			history.element.type = UniversalElement.ElementType.valueOf(c.getString(7));
			
			history.element.szAccountType = c.getString(8);
			history.element.szAccountAddress = c.getString(9);
			history.element.szAccountPassword = c.getString(10);
			history.element.szAccountUser = c.getString(11);
			history.element.szAccountPort = c.getString(12);
			history.element.szAccountEncode = c.getString(13);
			history.element.szAccountDomain = c.getString(14);

			// Both start as null so that an absent flag leaves the element with no DLNA info or
			// second account.
			history.element.mAccount = null;
			history.element.mDLNAInfo = null;
			
			// Flag columns sit at 15 and 16, right after the fourteen base columns that start at
			// 1, and decide whether columns 17–24 and 25–31 are read at all.
			String _dlna = c.getString(15);
			String _acount2 = c.getString(16);
			
			if(_dlna!=null && _dlna.length()>0){
				// Sets up the DLNA info object that the next eight columns fill.
				history.element.dummyDLNAInfo();
				history.element.mDLNAInfo.Duration = c.getString(17);
				history.element.mDLNAInfo.Creator = c.getString(18);
				history.element.mDLNAInfo.Bitrate = c.getString(19);
				history.element.mDLNAInfo.bitPerSample = c.getString(20);
				history.element.mDLNAInfo.AudioChannels = c.getString(21);
				history.element.mDLNAInfo.Resolution = c.getString(22);
				history.element.mDLNAInfo.ColorDepth = c.getString(23);
				history.element.mDLNAInfo.Icon = c.getString(24);
			}
			
			if(_acount2!=null && _acount2.length()>0){
				// Sets up the second-account object that columns 25–31 fill.
				history.element.dummyAccountInfo();
				history.element.mAccount.type = c.getString(25);
				history.element.mAccount.address = c.getString(26);
				history.element.mAccount.password = c.getString(27);
				history.element.mAccount.user = c.getString(28);
				history.element.mAccount.port = c.getString(29);
				history.element.mAccount.encode = c.getString(30);
				history.element.mAccount.domain = c.getString(31);
			}

		}
		return history;
	}
	
	/**
	 * A null history or element yields an empty ContentValues rather than an exception.
	 */
	private ContentValues getContentValues(HistoryElement history) {
		ContentValues rows = new ContentValues();
		if(history!=null && history.element!=null){
			rows.put("_id", history._id);
			rows.put("name", history.element.name);
			rows.put("path", history.element.path);
			rows.put("modified", history.element.szModified);
			// Numbers are written as text, e.g. a size of 1024 becomes "1024", which Long.valueOf
			// parses back on read.
			rows.put("attribute", history.element.nAttribute+"");
			rows.put("size", history.element.nSize+"");
			rows.put("count", history.element.nCount+"");
			rows.put("type", history.element.type.toString());
			
			rows.put("account_type", history.element.szAccountType);
			rows.put("account_addres", history.element.szAccountAddress);
			rows.put("account_password", history.element.szAccountPassword);
			rows.put("account_user", history.element.szAccountUser);
			rows.put("account_port", history.element.szAccountPort);
			rows.put("account_encode", history.element.szAccountEncode);
			rows.put("account_domain", history.element.szAccountDomain);
			
			if(history.element.mDLNAInfo != null){
				// A non-empty flag is what readers test, so "yes" makes them read the eight DLNA
				// columns below.
				rows.put("is_dlna", "yes");

				rows.put("dlna_duration", history.element.mDLNAInfo.Duration);
				rows.put("dlna_creator", history.element.mDLNAInfo.Creator);
				rows.put("dlna_bitrate", history.element.mDLNAInfo.Bitrate);
				rows.put("dlna_bitpersample", history.element.mDLNAInfo.bitPerSample);
				rows.put("dlna_audiochannels", history.element.mDLNAInfo.AudioChannels);
				rows.put("dlna_resolution", history.element.mDLNAInfo.Resolution);
				rows.put("dlna_colordepth", history.element.mDLNAInfo.ColorDepth);
				rows.put("dlna_icon", history.element.mDLNAInfo.Icon);
			}
			else{
				// With the empty flag the DLNA columns are not put at all, and readers skip them.
				rows.put("is_dlna", "");
			}
			
			if(history.element.mAccount != null){
				rows.put("is_account2", "yes");
				rows.put("account2_type", history.element.mAccount.type);
				rows.put("account2_addres", history.element.mAccount.address);
				rows.put("account2_password", history.element.mAccount.password);
				rows.put("account2_user", history.element.mAccount.user);
				rows.put("account2_port", history.element.mAccount.port);
				rows.put("account2_encode", history.element.mAccount.encode);
				rows.put("account2_domain", history.element.mAccount.domain);
			}
			else{
				// The empty flag tells readers to leave mAccount null and ignore the account2
				// columns.
				rows.put("is_account2", "");
			}
		}
		
		return rows;
	}
	
	/**
	 * Returns newRecord's result for the flattened values; the _id taken from the element is
	 * included in them.
	 */
	public boolean newHistory(HistoryElement history){
		ContentValues rows = getContentValues(history);
		return newRecord(rows);
	}
}
