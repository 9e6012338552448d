/*
 * Runs history-table queries and keeps the results as a list of DBRecordMap entries. The
 * constructor hands mDBResult to initResultSet and opens the history table through HistoryDB.
 * queryProc runs a query, clears the list and converts each row with convertDBRecordMap. That
 * method reads columns in the same order HistoryDB registers them and builds the map through
 * convertRecordMap. getResult and getResultNum then read the filled list by index.
 */
package valrevio.fileexplorer.view.history;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import valrevio.fileexplorer.thread.ZeroDBQueryThread;
import valrevio.fileexplorer.zeroservice.UniversalElement;

public class HistoryDBQuery extends ZeroDBQueryThread {
	
	/**
	 * The single result list: registered with the base class in the constructor, then cleared and
	 * refilled by every queryProc call.
	 */
	ArrayList<DBRecordMap> mDBResult = new ArrayList<DBRecordMap>();
	HistoryDB mDB = null;
	
	public HistoryDBQuery(Context context) {
		super(context);
		super.initResultSet(mDBResult);
		mDB = new HistoryDB(context, "valrevio.fileexplorer.db", "history", 9);
	}

	@Override
	public Object convertDBRecordMap(Cursor c){
		HistoryDB.HistoryElement history = new HistoryDB.HistoryElement();
		UniversalElement element = history.element;
		
		int nCol=0;

		// history and element are always non-null here, so only the cursor check can skip the
		// reads; a null cursor still yields a map of default values.
		if(c!=null && history!=null && element!=null){

			history._id = c.getString(nCol++);
			element.name = c.getString(nCol++);
			element.path = c.getString(nCol++);
			element.szModified = c.getString(nCol++);
			element.nAttribute = Integer.valueOf(c.getString(nCol++));
			element.nSize = Long.valueOf(c.getString(nCol++));
			element.nCount = Integer.valueOf(c.getString(nCol++));
			element.type = UniversalElement.ElementType.valueOf(c.getString(nCol++));
			
			element.szAccountType = c.getString(nCol++);
			element.szAccountAddress = c.getString(nCol++);
			element.szAccountPassword = c.getString(nCol++);
			element.szAccountUser = c.getString(nCol++);
			element.szAccountPort = c.getString(nCol++);
			element.szAccountEncode = c.getString(nCol++);
			element.szAccountDomain = c.getString(nCol++);
			
			String is_dlan = c.getString(nCol++);
			String is_account2 = c.getString(nCol++);

			// When the DLNA flag is empty nCol is moved past the eight DLNA columns, so the
			// account2 fields are still read from their own columns.
			if(is_dlan!=null && is_dlan.length()>0){
				element.mDLNAInfo = new UniversalElement.DLNAInfo();
				element.mDLNAInfo.Duration = c.getString(nCol++);
				element.mDLNAInfo.Creator = c.getString(nCol++);
				element.mDLNAInfo.Bitrate = c.getString(nCol++);
				element.mDLNAInfo.bitPerSample = c.getString(nCol++);
				element.mDLNAInfo.AudioChannels = c.getString(nCol++);
				element.mDLNAInfo.Resolution = c.getString(nCol++);
				element.mDLNAInfo.ColorDepth = c.getString(nCol++);
				element.mDLNAInfo.Icon = c.getString(nCol++);
			}
			else{
				nCol += 8;
			}
			
			// No skip is needed when this flag is empty, because the account2 group is the last
			// set of columns.
			if(is_account2!=null && is_account2.length()>0){
				element.mAccount = new UniversalElement.Account();
				element.mAccount.type = c.getString(nCol++);
				element.mAccount.address = c.getString(nCol++);
				element.mAccount.password = c.getString(nCol++);
				element.mAccount.user = c.getString(nCol++);
				element.mAccount.port = c.getString(nCol++);
				element.mAccount.encode = c.getString(nCol++);
				element.mAccount.domain = c.getString(nCol++);
			}
		}
			
		return convertRecordMap(history);
	}
	
	/**
	 * The map keys are its own and partly differ from the column names, e.g. has_dlna for is_dlna
	 * and account_address for account_addres, so readers of the result must use these keys.
	 */
	private DBRecordMap convertRecordMap(HistoryDB.HistoryElement history){
        DBRecordMap dbRecord = new DBRecordMap();

    	dbRecord.map.put("_id", history._id);
    	dbRecord.map.put("name", history.element.name);
    	dbRecord.map.put("path", history.element.path);
    	dbRecord.map.put("modified", history.element.szModified);
    	// attribute is put as an Integer, while size and count are put as strings.
    	dbRecord.map.put("attribute", history.element.nAttribute);
    	dbRecord.map.put("size", "" + history.element.nSize);
    	dbRecord.map.put("count", "" + history.element.nCount);
    	dbRecord.map.put("type", history.element.type.toString());
    	
    	dbRecord.map.put("account_type", history.element.szAccountType);
    	dbRecord.map.put("account_address", history.element.szAccountAddress);
    	dbRecord.map.put("account_password", history.element.szAccountPassword);
    	dbRecord.map.put("account_user", history.element.szAccountUser);
    	dbRecord.map.put("account_port", history.element.szAccountPort);
    	dbRecord.map.put("account_encode", history.element.szAccountEncode);
    	dbRecord.map.put("account_domain", history.element.szAccountDomain);
    	
		if(history.element.mDLNAInfo != null){
			dbRecord.map.put("has_dlna", "yes");
    		dbRecord.map.put("dlna_duration", history.element.mDLNAInfo.Duration);
    		dbRecord.map.put("dlna_creator", history.element.mDLNAInfo.Creator);
    		dbRecord.map.put("dlna_bitrate", history.element.mDLNAInfo.Bitrate);
    		dbRecord.map.put("dlna_bitpersample", history.element.mDLNAInfo.bitPerSample);
    		dbRecord.map.put("dlna_audio_channel", history.element.mDLNAInfo.AudioChannels);
    		dbRecord.map.put("dlna_resolution", history.element.mDLNAInfo.Resolution);
    		dbRecord.map.put("dlna_colordepth", history.element.mDLNAInfo.ColorDepth);
    		dbRecord.map.put("dlna_icon", history.element.mDLNAInfo.Icon);
		}
		else{
    		dbRecord.map.put("has_dlna", "");
		}
		
		if(history.element.mAccount != null){
			dbRecord.map.put("has_account2", "yes");
			dbRecord.map.put("account2_type", history.element.mAccount.type);
			dbRecord.map.put("account2_address", history.element.mAccount.address);
			dbRecord.map.put("account2_password", history.element.mAccount.password);
			dbRecord.map.put("account2_user", history.element.mAccount.user);
			dbRecord.map.put("account2_port", history.element.mAccount.port);
			dbRecord.map.put("account2_encode", history.element.mAccount.encode);
			dbRecord.map.put("account2_domain", history.element.mAccount.domain);
		}
		else{
    		dbRecord.map.put("has_account2", "");
		}
		
		return dbRecord;
	}

	@Override
	public long queryProc(String selection, String order, ArrayList<DBRecordMap> queryResult) {
		int x=0;
		long tid = 0;
		
		if(mDB!=null){
			Cursor c = mDB.query(selection, order);
	    	// The loop count comes from getNum after the query, not from the cursor, so the two
	    	// must agree: e.g. getNum 3 converts three rows, moving the cursor after each one.
	    	int nNum = mDB.getNum();
	    	mDBResult.clear();
	    	
	    	if(c!=null)c.moveToFirst();
	    	for(x=0; x<nNum; x++){
				DBRecordMap history  = (DBRecordMap) convertDBRecordMap(c);
				mDBResult.add(history);
				c.moveToNext();
	    	}
		}
    	
		return tid;
	}
	
	public DBRecordMap getResult(int nResult)
	{
		DBRecordMap r = null;
		
		if(nResult>=0 && mDBResult.size()>nResult)
			r = mDBResult.get(nResult);

		return r;
	}
	
	public int getResultNum()
	{
		return mDBResult.size();
	}

}
