package valrevio.fileexplorer.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import valrevio.base.packages.threads.ZeroBaseThread;

/**
 * Base for a background query: a subclass fills queryProc and convertDBRecordMap, and results are
 * copied into a list owned by the caller.
 */
public class ZeroDBQueryThread extends ZeroBaseThread
{
	private final String TAG = "DBQueryTherad";

	public class DBRecordMap 
    {
		public Map<String, Object>    map       = new HashMap<String, Object>() ;
    }
	
	protected Context mContext = null;
	private String mSearchKeyword = "";
	private String mSortSQL = "";
	
	protected ArrayList<DBRecordMap> mTempResultList = new ArrayList<DBRecordMap>();
	private ArrayList<DBRecordMap> mResultList = null;

	protected Cursor mCursor = null;

	public ZeroDBQueryThread(Context context)
	{
		mContext = context;
	}

	public void initResultSet(ArrayList<DBRecordMap> resultList)
	{
		mResultList = resultList;
	}
	
	public void abort()
	{		
		// The context doubles as the lock shared with runProcess, so nulling the list here cannot
		// land in the middle of an add.
		synchronized( mContext )
		{
			mResultList = null;
		}
		interrupt();
	}
	
	public void query(String searchKeyword, String sortSQL)
	{
		mSearchKeyword = searchKeyword;
		mSortSQL = sortSQL;
		start();
	}	
	
	/**
	 * run a process thread
	 */
	public boolean runProcess()
	{
		boolean bResult = false;

		// With no list from initResultSet, or after abort, nothing is queried and false is
		// returned. The check and the clear hold the lock abort takes, so abort cannot null the
		// list between them.
		synchronized( mContext )
		{
			if( isInterrupt() || null == mResultList )
			{
				return bResult;
			}

			// Both lists are cleared before querying, so the caller sees an empty list while the
			// query runs and after a failed one.
			mTempResultList.clear();
			mResultList.clear();
		}
		
		// Rows go into a private list first, so the caller's list only changes after the query has
		// returned more than zero rows.
		if( queryProc(mSearchKeyword, mSortSQL, mTempResultList) > 0 && !isInterrupt() )
		{
			//+++apply the result
			for( int i=0; i<mTempResultList.size() && !isInterrupt() && null != mResultList; i++ )
			{
				// Each add takes the lock by itself, so abort can cut the copy short between rows
				// and the caller may keep a partial list; the list is checked again under the lock.
				synchronized(mContext)
				{
					if( null != mResultList )
						mResultList.add( mTempResultList.get(i) );
				}
			}
			// True means at least one row was found; it does not mean every row was copied.
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * send the message to ui handler
	 * @param oHandler
	 * @param nMessage
	 * @param oData
	 * @param nDelay
	 * @param bFlush
	 */
	private void sendLocalMessage(Handler oHandler, int nMessage, Object oData, int nDelay, boolean bFlush)
	{		
		// A null handler makes this a no-op.
		if( oHandler == null )
			return;
		
		// With bFlush, pending messages with the same code are dropped, so only the newest one is
		// delivered.
		if( bFlush )
		{
			//+++remove the prevoius messages
			oHandler.removeMessages( nMessage );
		}
		
		//+++send the message
		Message message = new Message();
		message.what = nMessage;
		message.obj = oData;
	
		// A delay of zero or less sends at once.
		if( nDelay > 0 )
			oHandler.sendMessageDelayed(message, nDelay);
		else
			oHandler.sendMessage(message);
	}

	//+++from the initial state
	public void moveToFirst()
	{
		if( mCursor != null )
			mCursor.moveToFirst();
	}
	
	//+++move to the specified position
	public void move(int nCursorIndex)
	{
		if( mCursor != null )
			mCursor.move(nCursorIndex);
	}

	public Object readNext()
	{
		Object recordMap = null;
		// Reads the current row, then steps forward; past the end the next call still converts
		// whatever the cursor points at.
		if( mCursor != null )
		{
			recordMap = convertDBRecordMap(mCursor);
			mCursor.moveToNext();
		}
		return recordMap;
	}

	//+++this function is under implementation in the derived class
	public Object convertDBRecordMap(Cursor cursor)
	{
		return null;
	}
	
	//+++this function is under implementation in the derived class
	public long queryProc( String searchKeyword, String sortSQL, ArrayList<DBRecordMap> appResultList )
	{
		return 0;
	}
	
	//+++emulate to access the database for qualifying its validityu
	private void emulateResult(Cursor cursor)
	{
		// An empty or null cursor is skipped, because moveToFirst would fail on it.
		if( cursor!= null && cursor.getCount() > 0 )
		{
			Log.d(TAG, "all " + cursor.getCount() + " records");
			
			mCursor.moveToFirst();
			do 
			{
				convertDBRecordMap( mCursor );
			}
			while( mCursor.moveToNext() );
		}
	}
}
