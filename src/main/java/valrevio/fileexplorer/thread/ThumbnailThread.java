/*
 * Loads list thumbnails on a low-priority background thread and feeds them both to a
 * FileContentAdapter and to a disk cache of PNG files indexed by CacheDB rows. Callers queue
 * requests with addThumbRequest, set the visible index range, and call startThread. Each cycle of
 * run does three things in order: it reads or decodes thumbnails for the visible range, recycles
 * bitmaps lying more than 36 positions outside that range, and then prefills the cache for the
 * items after and before it. After that the worker waits for the next wake-up. The mStatus field
 * is the handshake between the caller and the worker: pauseThread, stopThread and resumeThread
 * write it and poll it, and the worker checks it after every item. Cache file names are hashes
 * from CacheDB.getHash, stored under an external-storage directory.
 */
package valrevio.fileexplorer.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import valrevio.fileexplorer.R;
import valrevio.fileexplorer.db.CacheDB;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.view.filecontent.FileContentAdapter;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class ThumbnailThread extends ZeroThread {
	static final String TAG = "ZERO-FileExplorer-ThumbnailThread";
	/**
	 * Starts as READY, and startThread calls start() only in that state, so the Thread object is
	 * started at most once.
	 */
	THREADSTATUS mStatus = THREADSTATUS.THREAD_READY;
	/**
	 * Serves as the poll interval in milliseconds and, when halved, as the retry count: the pause,
	 * stop and resume waits poll at most 50 × 100 ms, which is about 5 s.
	 */
	final int mSleepTimeout = 100;
	/**
	 * Minimum number of milliseconds between two adapter notifications sent from the visible pass.
	 */
	final int mAdapterUpdateTimeout = 1000;
	/**
	 * THUMB_OK means task.bmpThumb holds the bitmap. OUT_OF_MEMORY makes run drop the whole queue.
	 * IGNORE means the adapter had no icon view for the index. FAILURE is also what icons that are
	 * not thumbnail types return.
	 */
	enum THUMB_STATUS
	{
		THUMB_OK,
		THUMB_OUT_OF_MEMORY,
		THUMB_IGNORE,
		THUMB_FAILURE
	}
	
	private int mThumbWidth = 96;
	private int mThumbHeight = 96;
	/**
	 * Set to true only when a background prefill finishes while still running. Adding or clearing
	 * requests, an interrupt, or an out-of-memory result resets it, so the next cycle prefills
	 * again.
	 */
	private boolean mAllThumbReaded = false;
	
	/**
	 * One queued request. index is the adapter position used to find the icon view, and icon is a
	 * drawable id that decides whether decodeThumb tries to decode at all.
	 */
	public class ThumbItem
	{
		UniversalElement element;
		boolean         finish;
		long			index;
		int				icon;
		
		Bitmap			bmpThumb;
		ImageView		view;
	}
	/**
	 * The run loop compares positions in this list against mVisibleItemBegin..mVisibleItemEnd,
	 * while the adapter is addressed through each item's own index.
	 */
	ArrayList<ThumbItem> mThumbList = new ArrayList<ThumbItem>();

	private DropboxFS       m_DropboxFS;
	private FileContentAdapter m_FileAdapter = null;
	private Handler			m_MessageHandler = null;
	/**
	 * Value placed in Message.what for each thumbnail-updated notice.
	 */
	private int				m_nNotifyThumbnailUpdate = 0;
	private ZeroExplorerInterface m_PluginService = null;
	/**
	 * Inclusive range: the visible loop runs while the index is <= mVisibleItemEnd.
	 */
	private	int mVisibleItemBegin = 0;
	private int mVisibleItemEnd = 0;
	
	public void updateAdapter(FileContentAdapter adapter)
	{
		m_FileAdapter = adapter;
	}
	
	public void setThumbSize(int w, int h)
	{
		mThumbWidth = w;
		mThumbHeight = h;
	}
	
	/**
	 * run dereferences m_FileAdapter in the cache and release paths without a null check, so an
	 * adapter must be supplied here or through updateAdapter before the thread runs with queued
	 * items. Because this method also creates the cache table and directory,
	 * registeExternalCacheDir must come before it.
	 */
	public void init(ZeroExplorerInterface service, DropboxFS dropboxFS, CacheDB cache, int first, int last, FileContentAdapter adapter, Handler message, int notify, int showToast)
	{
		m_DropboxFS = dropboxFS;
		m_ThumbnailCache = cache;
		setVisibleRange(first, last);
		m_FileAdapter   = adapter;
		m_MessageHandler = message;
		m_nNotifyThumbnailUpdate = notify;
		m_PluginService = service;
		// The priority is set here, before startThread calls start().
		setPriority(MIN_PRIORITY);
		if ( m_ThumbnailCache != null )
			m_ThumbnailCache.initTable();
		
		initCacheDir();
		
	}
	
	public void  setVisibleRange(int first, int last)
	{
		mVisibleItemBegin = first;
		mVisibleItemEnd = last;
	}
	
    private THUMB_STATUS decodeThumb(ThumbItem task)
    {
    	return decodeThumb(task, false);
    }
    
    private THUMB_STATUS decodeThumb(ThumbItem task, boolean bSilence)
    {
    	THUMB_STATUS result = THUMB_STATUS.THUMB_FAILURE;
    	if (
    					task.icon == R.drawable.ic_picture
                    ||	task.icon == R.drawable.ic_dlna
                    || 	task.icon == R.drawable.ic_video
                    ||	task.icon == R.drawable.ic_app
                    ||  task.icon == R.drawable.ic_music
                )
	    	{
			if ( m_FileAdapter != null)
			{
				FileContentAdapter.IconView item = null;
				Bitmap bmThumb = null;
				// task.index is a long but is narrowed to int for the adapter call.
				item =  m_FileAdapter.getIconView((int)task.index);
				if ( item != null )
				{
					try
					{
						if ( task.element.path.startsWith("dropbox://"))
						{
							if ( m_DropboxFS != null )
							{
								bmThumb =  m_DropboxFS.getThumb(task.element, mThumbWidth, mThumbHeight) ;
							}
						}
						else
						{
							bmThumb =  m_PluginService.getThumb(task.element, mThumbWidth, mThumbHeight) ;
						}
						
						if ( bmThumb != null )
						{
							task.bmpThumb = bmThumb;
							result = THUMB_STATUS.THUMB_OK;
						}
						else
						{
							result = THUMB_STATUS.THUMB_FAILURE;
						}
					}
					catch(OutOfMemoryError e)
					{
						e.printStackTrace();
						// Catching the Error here lets run clear the queue and carry on, instead
						// of the Error escaping run and ending the thread.
						result = THUMB_STATUS.THUMB_OUT_OF_MEMORY;
					}
					
					// writeThumb passes bSilence = true, so its bitmaps go only to the cache and
					// the adapter's icons are left untouched.
					if ( bmThumb != null && !bSilence )
					{
						item.bmIcon = bmThumb;
						m_FileAdapter.setIconBitmap((int)task.index, bmThumb);
						
						Log.e("Thumbnail threading:","  ====== thumbnail decode success!! " + task.element.path);
					}
					
				}
				else
				{
					result = THUMB_STATUS.THUMB_IGNORE;
				}
			}
		}
		else
    	{
			task.bmpThumb = null;
    	}
    	return result;
    }
    
    /**
     * Nothing is sent unless the worker is RUNNING, so notices are dropped during PAUSE or
     * INTERRUPT. m_MessageHandler must be non-null by then.
     */
    private void sendNotifyThumbUpdated()
    {
    	if ( isRunning() )
    	{
    		Log.e("Thumbnail threading:","  Send thread updated.");
    		
	    	Message msg = new Message();				
	    	msg.what = m_nNotifyThumbnailUpdate;
	    	m_MessageHandler.sendMessage(msg);
    	}
    }
    
    CacheDB m_ThumbnailCache = null;
    /**
     * Checks only for a database row, not for the PNG file. writeThumb adds isThumbnailExist when
     * both are needed.
     */
    public boolean cehckThumbCache(String hash)
    {
    	boolean result = false;
    	CacheDB.CacheInfo thumbCache = null;
    	if ( m_ThumbnailCache != null )
    	{
    		thumbCache = m_ThumbnailCache.read(hash, "");
    		if ( thumbCache != null )
    		{
    			result = true;
    		}
    	}
    	return result;
    }
    
    /**
     * The PNG is written first and the row is added only if that succeeds. If adding the row
     * fails, the file is deleted so the file and row stay paired. Once the row count passes 2048,
     * the first 128 rows that readALL returns lose both their file and their row; for example,
     * 2049 rows become 1921.
     */
    public boolean writeThumbCache(String hash, Bitmap bmp)
    {
    	boolean result = false;
    	if ( m_ThumbnailCache != null )
    	{
    		boolean bWriteBmp = writeBitmap(hash, bmp);
    		if ( bWriteBmp )
    		{
    			CacheDB.CacheInfo cacheInfo = new CacheDB.CacheInfo();
    			cacheInfo.m_hash = hash;
    			cacheInfo.m_id = String.valueOf ( System.currentTimeMillis());
    			result = m_ThumbnailCache.newCache(cacheInfo);
    			if ( result )
	    		{
	    			int nAllThumb = m_ThumbnailCache.getNum();
	    			if ( nAllThumb > 2048 )
	    			{
	    				// The array is sized from getNum, and readALL fills it.
	    				CacheDB.CacheInfo []thumbList = new CacheDB.CacheInfo[nAllThumb];
	    				m_ThumbnailCache.readALL(thumbList);
	    				for ( int i = 0; i < 128; i++ )
	    				{
	    					deleteBitmap(thumbList[i].m_hash);
	    					m_ThumbnailCache.delete(thumbList[i].m_id , null);
	    				}
	    			}
	    		}
    			else
    			{
    				deleteBitmap(hash);
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Files must be deleted before cleanCacheDir, because File.delete removes only an empty
     * directory. result stays false on every path.
     */
    public boolean wipeThumbCache()
    {
    	boolean result = false;
    	if ( m_ThumbnailCache != null )
    	{
			int nItemNum = m_ThumbnailCache.getNum();
			if ( nItemNum > 0 )
			{
				CacheDB.CacheInfo[] thumbList = new CacheDB.CacheInfo[nItemNum];
				m_ThumbnailCache.readALL(thumbList);
				for ( int i = 0; i < thumbList.length; i++ )
				{
					deleteBitmap(thumbList[i].m_hash);
					m_ThumbnailCache.delete(thumbList[i].m_id , null);
				}
			}
			cleanCacheDir();
    	}
    	return result;
    }
    
	/**
	 * path is a bare file name inside getThumbDir(). PNG is lossless, so the quality of 100 has no
	 * effect. Any exception, for example a missing directory, returns false, and the stream is
	 * closed in finally.
	 */
	public boolean writeBitmap(String path, Bitmap bmp)
	{
		boolean result=false;
		String szPath = getThumbDir();
		if ( szPath != null && szPath.length() >= 1 )
		{
			if ( bmp != null )
			{
				szPath = szPath + "/" + path;
				FileOutputStream out = null;
				try
				{
					out = new FileOutputStream ( szPath );
					result = bmp.compress ( Bitmap.CompressFormat.PNG, 100, out );
				}
				catch ( Exception e )
				{
					e.printStackTrace ();
				}
				finally
				{
					if ( out != null )
					{
						try
						{
							out.close();
						}
						catch ( IOException e )
						{
							e.printStackTrace ();
						}
					}
				}
			}
		}
		return result;
	}

    /**
     * Returns false when the directory is unknown, the name is empty, or the file does not exist.
     */
    public boolean deleteBitmap(String path)
    {
    	boolean result = false;
    	String szPath = getThumbDir();
    	if ( szPath != null && szPath.length() >= 1 )
    	{
    		if ( path != null && path.length() >= 1 )
    		{
	    		szPath = szPath + "/" + path;
	    		File fdDelete = new File(szPath);
	    		if ( fdDelete.exists() )
	    		{
	    			result = fdDelete.delete();
	    		}
    		}
    	}
    	return result;
    }

    public boolean isThumbnailExist(final String hash)
    {
		boolean result=false;
		String szPath = getThumbDir();
		if ( szPath != null && szPath.length() >= 1 )
		{
			if ( hash != null && hash.length() >= 1 )
			{
				szPath = szPath + "/" + hash;
				File fdPeek = new File ( szPath );
				if ( fdPeek.exists() )
				{
					result = true;
				}
			}
		}
		return result;
    }

	/**
	 * BitmapFactory.decodeFile returns null for a missing or undecodable file. run treats that
	 * null as a stale cache row.
	 */
	public Bitmap readBitmap(final String hash)
	{
		Bitmap result = null;
		String szPath = getThumbDir();
		if ( szPath != null && szPath.length() >= 1 )
		{
			if ( hash != null && hash.length() >= 1 )
			{
				result = BitmapFactory.decodeFile ( szPath + "/" + hash );
			}
		}
		return result;
	}

    /**
     * Returns true if the directory already exists. If the path exists as a plain file, mkdirs is
     * skipped and the result is false.
     */
    public boolean initCacheDir()
    {
    	boolean result = false;
    	if ( isThumbDirExist() )
    	{
    		result = true;
    	}
    	else
    	{
			String path = getThumbDir();
			if ( path != null && path.length() > 0 )
			{
				File fdDir = new File(path);
				if ( !fdDir.exists() )
				{
					result = fdDir.mkdirs();
				}
			}
    	}
    	return result;
    }

    /**
     * Removes the directory and recreates it. This succeeds only once the directory is empty, as
     * wipeThumbCache arranges.
     */
    public boolean cleanCacheDir()
    {
    	boolean result = false;
    	if ( isThumbDirExist() )
    	{
			String path = getThumbDir();
			if ( path != null && path.length() > 0 )
			{
				File fdDir = new File(path);
				if ( fdDir.exists() )
				{
					result = fdDir.delete();
					if ( result )
					{
						result = initCacheDir();
					}
				}
			}
    	}
    	return result;
    }
    
	public boolean isThumbDirExist()
	{
		boolean result=false;
		String path = getThumbDir();
		if ( path != null && path.length() > 0 )
		{
			File fdPeek = new File ( path );
			if (  fdPeek.exists() )
			{
				if ( fdPeek.isDirectory() )
				{
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * A non-empty registered directory takes precedence. Otherwise the path is built under the
	 * external storage root, and "" is returned when storage is unavailable; every caller treats
	 * "" as no cache directory.
	 */
	public String getThumbDir()
	{
		String m_ExternalCacheDir;
		if ( this.m_ExternalCacheDir != null && this.m_ExternalCacheDir.length() > 0 )
		{
			m_ExternalCacheDir = this.m_ExternalCacheDir;
		}
		else
		{
			File fdExtStorage = Environment.getExternalStorageDirectory ();
			m_ExternalCacheDir = "";
	        if ( fdExtStorage != null && fdExtStorage.exists() )
	    	{
				String szStorage = fdExtStorage.getPath();
				if ( szStorage != null && szStorage.length() > 0 )
				{
		    		m_ExternalCacheDir = fdExtStorage.getPath() + "/.valrevio/fileexplorer/" + "thumb_cache";
				}
	    	}
		}
		return m_ExternalCacheDir;
	}
	
    private void updateStatus(THREADSTATUS status)
    {
    	mStatus = status;
    }
    
	private String m_ExternalCacheDir = "";
    /**
     * Must be called before init, because init creates whichever directory getThumbDir reports at
     * that time.
     */
    public void registeExternalCacheDir(String path)
    {
    	m_ExternalCacheDir = path;
    }
    
    /**
     * The breaks on interrupt leave only the visible loop. The outer while(true) always reaches
     * threadTaskFinish, so the worker waits instead of returning from run.
     */
    @Override
	public void run() 
	{
    		updateStatus(THREADSTATUS.THREAD_RUNNING);
    		long		lStartThreadTime = SystemClock.uptimeMillis();
    		long		lLastStick = 0;
    		int         nThumbNum;
    		THUMB_STATUS statusThumb;
    		while (true)
    		{
    			updateStatus(THREADSTATUS.THREAD_RUNNING);
    	    	nThumbNum = mThumbList.size();
    	    	// The range is read again on every cycle, so a range changed through
    	    	// resumeThread(first, last) applies from the next pass.
    	    	int nThumbIdx = mVisibleItemBegin;
    	    	
    	    	//First run, need only process visible items.
    		    for (; (nThumbIdx <= mVisibleItemEnd) && (nThumbIdx < nThumbNum); nThumbIdx++)
    			{
    		    	ThumbItem thumbTask = mThumbList.get(nThumbIdx);
    		    	statusThumb = THUMB_STATUS.THUMB_OK;
    		        if ( m_ThumbnailCache != null )
    		        {
    		        	// The hash is built from the name, modification time and size, so a
    		        	// changed file gets a new cache entry.
    		        	String hash = m_ThumbnailCache.getHash(thumbTask.element.name, thumbTask.element.szModified, thumbTask.element.nSize);
    		        	if ( cehckThumbCache(hash) )
    		        	{
    		        		FileContentAdapter.IconView item = null;
		    				item = m_FileAdapter.getIconView((int)thumbTask.index);
    		        		if ( item != null )
    		        		{
    		        			item.bmIcon = readBitmap(hash);
    		        			if ( item.bmIcon != null )
    		        			{
    		        				thumbTask.bmpThumb = item.bmIcon;
    		        				thumbTask.view = item.imageView;
    		        				statusThumb = THUMB_STATUS.THUMB_OK;
   			        			}
    		        			else
    		        			{
    		        				// The row exists but the file could not be read, so the row is
    		        				// deleted by hash (the id argument is null), and the thumbnail
    		        				// is decoded and cached again.
    		        				m_ThumbnailCache.delete(null, hash);
    		        				statusThumb = decodeThumb(thumbTask);
    		        				if ( statusThumb == THUMB_STATUS.THUMB_OK )
    		        				{
    		        					writeThumbCache(hash, thumbTask.bmpThumb);
    		        				}
   			        			}
    		        		}
    		        		else
   		        			{
   		        				statusThumb = THUMB_STATUS.THUMB_IGNORE;
  		        			}
    		        	}
	        			else
    		        	{
	        				statusThumb = decodeThumb(thumbTask);
	        				if ( statusThumb == THUMB_STATUS.THUMB_OK )
	        				{
	        					// By this point decodeThumb has already handed the bitmap to the
	        					// adapter. A failed cache write only downgrades the status, which
	        					// skips the notification.
	        					if ( !writeThumbCache(hash, thumbTask.bmpThumb) )
	        					{
	        						statusThumb = THUMB_STATUS.THUMB_FAILURE;
	        					}
	        				}
    		        	}
    		        }
    		        else
    		        {
    		        	statusThumb = decodeThumb(thumbTask);
    		        }
    		        // out of memory, this is a very serious issue.
    		        
    		        if ( mStatus == THREADSTATUS.THREAD_INTERRUPT)
    		        {
    		        	// A stop request drops every queued item, so the stopped worker keeps no
    		        	// requests.
    		        	mThumbList.clear();
    		    		mAllThumbReaded = false;
    		    		nThumbNum = mThumbList.size();
    		        	break;
    		        }
    		        
	    	        if ( statusThumb == THUMB_STATUS.THUMB_OUT_OF_MEMORY )
    		        {
    		        	// Clearing the list sets nThumbNum to 0, which ends the visible loop. For
    		        	// example, an out-of-memory result on item 5 of 40 leaves nothing to
    		        	// release or prefill.
    		        	mThumbList.clear();
    		    		mAllThumbReaded = false;
    		    		nThumbNum = mThumbList.size();
    		        }
    		        else if ( statusThumb == THUMB_STATUS.THUMB_IGNORE )
    		        {
    		        	mThumbList.get(nThumbIdx).bmpThumb = null;
    		            thumbTask.bmpThumb = null;
    		        }
    		        else if ( statusThumb == THUMB_STATUS.THUMB_OK)
    		        {
    		        	ThumbItem item = null;
    		        	// The list may have shrunk since the item was fetched, for instance
    		        	// through clearThumbRequest, so an out-of-range get is tolerated.
    		        	try
    		        	{
    		        		item = mThumbList.get(nThumbIdx);
    		        	}
    		        	catch(IndexOutOfBoundsException e)
    		        	{
    		        		
    		        	}
    		        	
    		        	if ( item != null )
    		        	{
	    		        	mThumbList.get(nThumbIdx).bmpThumb = thumbTask.bmpThumb;
	     		        	mThumbList.get(nThumbIdx).view     = thumbTask.view;
    		        	}
    		        	// lLastStick starts at 0, so the first OK result always notifies. After
    		        	// that, notices are at most 1000 ms apart; for example, results at 200 ms
    		        	// and 700 ms after the first one send nothing.
    		        	long lCurrentStick = SystemClock.uptimeMillis();
    		        	if ( lCurrentStick - lLastStick > mAdapterUpdateTimeout )
    		        	{
    		        		lLastStick = lCurrentStick;
	
    		        		sendNotifyThumbUpdated();
    		        	}
    		        }
    		        else if ( statusThumb == THUMB_STATUS.THUMB_FAILURE )
    		        {
    		        	
    		        }
    		        
    		        // After waking, the loop restarts from the current mVisibleItemBegin. Setting
    		        // the index to begin - 1 lets the loop's ++ land on begin; for example, begin
    		        // 10 becomes 9, then 10 again.
    		        if ( mStatus == THREADSTATUS.THREAD_PAUSE )
    		        {
    		        	threadTaskPause();
    		        	nThumbIdx = mVisibleItemBegin;
    		        	if ( nThumbIdx >= 0 )
    		        	{
    		        		nThumbIdx--;
    		        	}
    		        	nThumbNum = mThumbList.size();
    		        	// This is re-read after waking because stopThread may have set INTERRUPT
    		        	// while the worker waited.
    		        	if ( mStatus != THREADSTATUS.THREAD_INTERRUPT )
    		        	{
    		        		updateStatus(THREADSTATUS.THREAD_RUNNING);
    		        	}
    		        }
    		        
    		        if ( mStatus == THREADSTATUS.THREAD_INTERRUPT )
    		        {
    		        	mThumbList.clear();
    		    		mAllThumbReaded = false;
    		    		nThumbNum = mThumbList.size();
    		        	break;
    		        }
    			}
    	       
    	       //then release far-away bitmaps and cache the thumbnails outside the visible range.
    	       nThumbNum = mThumbList.size();
    	       if ( nThumbNum > 0 )
    	       {
    	    	        /**
	    	             * Release uninterest ImageView bitmap，setting a threshold value =  mVisibleItemBegin - 36, means only cache below 36 icons to 1 page.
	    	             *
	    	             */
    	    	        int nUnInterestIconThreadhold = mVisibleItemBegin - 36;
	    		        // Releases positions below begin - 36; for example, begin 50 releases
	    		        // positions 0..13. The loop stops as soon as status leaves RUNNING, so a
	    		        // pause request here goes straight to threadTaskFinish.
	    		        for(int i  = 0; i < nUnInterestIconThreadhold && i < nThumbNum && mStatus == THREADSTATUS.THREAD_RUNNING; i++)
	    		        {
			    		        	ThumbItem thumbTask = mThumbList.get(i);
			    		        	FileContentAdapter.IconView item = null;
					    			item = m_FileAdapter.getIconView((int)thumbTask.index);
									if ( item != null )
					    			{
										if ( item != null && thumbTask.icon != 0 && item.bmIcon != null)
										{
											// The field is cleared right after recycle so that it
											// no longer refers to the freed bitmap.
											item.bmIcon.recycle();
											item.bmIcon = null;
											thumbTask.bmpThumb = null;
										}
					    			}
	    		        }
	    		        
	    		        if ( mStatus == THREADSTATUS.THREAD_RUNNING )
	    		        {
	    		        	// Releases positions from end + 37 onward; for example, end 20
	    		        	// releases from position 57.
	    		        	if ( mVisibleItemEnd > mVisibleItemBegin )
	    		        	{
							/**
							 * Release uninterest ImageView bitmap，setting a threshold value = mVisibleItemEnd + 1 + 36, means only cache below 36 icons to 1 page.
							 *
							 */
	    		        		nUnInterestIconThreadhold = mVisibleItemEnd + 1 + 36;
	    		        		for(int i  = nUnInterestIconThreadhold; i < nThumbNum && mStatus == THREADSTATUS.THREAD_RUNNING ; i++)
	    		        		{
	    		        			ThumbItem thumbTask = mThumbList.get(i);
	    		        			FileContentAdapter.IconView item = null;
	    		        			item = m_FileAdapter.getIconView((int)thumbTask.index);
	    		        			if ( item != null )
	    		        			{
	    		        				if ( item != null && thumbTask.icon != 0 && item.bmIcon != null)
	    		        				{
	    		        					item.bmIcon.recycle();
	    		        					item.bmIcon = null;
	    		        					thumbTask.bmpThumb = null;
	    		        				}
	    		        			}
	    		        		}
	    		        	}

                            // Sent after releasing so the UI redraws rows whose bitmaps were
                            // cleared.
                            sendNotifyThumbUpdated();

			    	        if ( !mAllThumbReaded )
			    	        {
			    	        	nThumbNum = mThumbList.size();
			    	        	Log.e("Thumbnail background process:","done from " + mVisibleItemBegin + " to " + mVisibleItemEnd);
			    	        	if ( m_ThumbnailCache != null )
			    	        	{
			    	        		if ( mThumbList.size() >= nThumbNum )
					    	        {
			    	        			// The prefill goes forward from mVisibleItemEnd to the end
			    	        			// of the list, then backward from begin down to 0.
			    	        			// writeThumb skips items whose row and file already exist.
			    	        			for ( int idx = mVisibleItemEnd; idx < nThumbNum && mStatus == THREADSTATUS.THREAD_RUNNING; idx++ )
			    	        			{
			    	        				Log.e("Thumbnail background process:",idx + "/" + nThumbNum);
				    	        			ThumbItem thumbTask = mThumbList.get(idx);
				    	        			writeThumb(m_ThumbnailCache, thumbTask);
			    	        			}
					    	        }

			    	        		// This guard keeps get(mVisibleItemBegin) in range for the
			    	        		// backward sweep.
			    	        		if ( mThumbList.size() > mVisibleItemBegin)
			    	        		{
			    	        			for ( int idx = mVisibleItemBegin; idx >= 0 && mStatus == THREADSTATUS.THREAD_RUNNING; idx-- )
			    	        			{
			    	        				Log.e("Thumbnail background process:",idx + "/" + nThumbNum);
			    	        				ThumbItem thumbTask = mThumbList.get(idx);
			    	        				writeThumb(m_ThumbnailCache, thumbTask);
			    	        			}
			    	        		}
			    	        	}
			    	        	// A prefill cut short by pause or stop is not marked done, so the
			    	        	// next cycle repeats it.
			    	        	if ( mStatus == THREADSTATUS.THREAD_RUNNING)
			    	        	{
			    	        		mAllThumbReaded = true;
			    	        	}
			    	        }
	    		        }
	    	       }
    			threadTaskFinish();
    		}
    	}
    
    /**
     * FINISHED is the state pauseThread and stopThread poll for. startThread, resumeThread and
     * stopThread call launchForObjectNotify to let the worker continue.
     */
    private void threadTaskFinish()
    {
    	updateStatus(THREADSTATUS.THREAD_FINISHED);
		waitForObjectNotify();
    	updateStatus(THREADSTATUS.THREAD_RUNNING);
    }
    
    private void threadTaskPause()
    {
    	// A stop that arrives while paused is kept as INTERRUPT rather than overwritten, so the
    	// visible loop then clears the queue and leaves.
    	updateStatus(THREADSTATUS.THREAD_PAUSED);
		waitForObjectNotify();
    	if ( mStatus != THREADSTATUS.THREAD_INTERRUPT )
    		updateStatus(THREADSTATUS.THREAD_RUNNING);
    }

    /**
     * Decodes only when the row or the file is missing. Status is checked again after decoding,
     * because a pause or stop may arrive during the decode. The bitmap is then released, since it
     * exists only to fill the cache.
     */
    public void writeThumb(CacheDB cache, ThumbItem task)
    {
    	THUMB_STATUS statusThumb = THUMB_STATUS.THUMB_OK;
    	if ( cache != null && task != null )
		{
			String hash = cache.getHash(task.element.name, task.element.szModified, task.element.nSize);
    		if ( !cehckThumbCache(hash) || !isThumbnailExist(hash) )
    		{
	    		if( mStatus == THREADSTATUS.THREAD_RUNNING )
	    		{
			    		statusThumb = decodeThumb(task, true);
			    		if ( mStatus == THREADSTATUS.THREAD_RUNNING )
			    		{
			    			if ( statusThumb == THUMB_STATUS.THUMB_OK )
					        {
			    				if ( !writeThumbCache(hash, task.bmpThumb))
			    				{
			    					statusThumb = THUMB_STATUS.THUMB_FAILURE;
			    				}
					        }
		    			}
			    		// The silent decode only feeds the cache, so its bitmap is let go here.
			    		task.bmpThumb = null;
	    		}
    		}
		}
    }
    
    public THREADSTATUS getRunningStatus()
    {
    	return mStatus;
    }
    
    /**
     * The range is updated unconditionally, but the worker is woken only when it is PAUSED or
     * FINISHED.
     */
    public void resumeThread(int firstPos, int lastPos)
    {
    	setVisibleRange(firstPos, lastPos);
    	if (  isPaused() ||  isFinished() )
        {
    		launchForObjectNotify();
    		updateStatus(THREADSTATUS.THREAD_RUNNING);
        }
    }
    
    /**
     * Acts only when PAUSED: it sets RESUME and wakes the worker, which then writes RUNNING. It
     * polls up to 50 times, 100 ms apart, for that change.
     */
    public void resumeThread()
    {
    	Log.e("Thumbnail threading:","  request to resume.");
    	if (  isPaused() )
    	{
    		updateStatus(THREADSTATUS.THREAD_RESUME);
    		int nRetry = mSleepTimeout / 2;
    		launchForObjectNotify();
    		while( isResume() && nRetry > 0 )
			{
      			SLEEP(mSleepTimeout);
        		nRetry--;
			}
    	}
    	Log.e("Thumbnail threading:","  request to resume 2.");
    }
   
    public boolean isResume()
    {
    	return mStatus == THREADSTATUS.THREAD_RESUME;
    }
    
    public boolean isReady()
    {
    	return mStatus == THREADSTATUS.THREAD_READY;
    }
    
    public boolean isRunning()
    {
    	return mStatus == THREADSTATUS.THREAD_RUNNING;
    }
    
    public boolean isPaused()
    {
    	return mStatus == THREADSTATUS.THREAD_PAUSED;
    }
    
    public boolean isFinished()
    {
    	return mStatus == THREADSTATUS.THREAD_FINISHED;
    }
    
    /**
     * Interruption is logged and swallowed, so the calling poll loops simply go on counting
     * retries.
     */
    public void SLEEP(int sleep)
	{
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * A pause requested during the release or prefill phase ends in FINISHED rather than PAUSED,
     * and this wait accepts either one.
     */
    public void pauseThread()
    {
    	Log.e("Thumbnail threading:","  request to pause.");
    	if (  isRunning() )
    	{
    		setThreadStatus(THREADSTATUS.THREAD_PAUSE);
    		int nRetry = mSleepTimeout / 2;
    		while( !isPaused() && !isFinished() )
    		{
    			SLEEP(mSleepTimeout);
    			
    			nRetry--;
    			if ( nRetry <= 0 )
    			{
    				break;
    			}
    		}
    	}
    	Log.e("Thumbnail threading:","  request to pause 2.");
    }
    
    /**
     * READY starts the Thread. FINISHED is set to RUNNING and then woken. Any other state falls to
     * resumeThread, which acts only on PAUSED.
     */
    public void startThread()
    {
    	Log.e("Thumbnail threading:","  request to start.");
    	if ( isReady() )
        {
            start();
        }
        else if (  isFinished() )
        {
            setThreadStatus(THREADSTATUS.THREAD_RUNNING);
            launchForObjectNotify();
        }
        else 
        {
            resumeThread();
        }
      	Log.e("Thumbnail threading:","  request to start 2.");
    }
    
    /**
     * Waits up to about 5 s for FINISHED, then clears the queue whether or not the worker has
     * stopped.
     */
    public void stopThread()
    {
    	Log.e("Thumbnail threading:","  request to stop.");
    	if ( isRunning() || isPaused() )
        {
            boolean bPaused = isPaused();
            setThreadStatus(THREADSTATUS.THREAD_INTERRUPT);
            // A worker blocked in pause is woken, so it sees the stop and finishes.
            if ( bPaused )
            	launchForObjectNotify();
            int nRetry = mSleepTimeout / 2;
            while( !isFinished() )
            {
            	SLEEP(mSleepTimeout);
            	nRetry--;
            	if ( nRetry <= 0 )
            	{
            		break;
            	}
            }
        }
    	clearThumbRequest();
    	Log.e("Thumbnail threading:","  request to stop 2.");
    }
    
    private void setThreadStatus(THREADSTATUS status)
    {
        mStatus = status;
    }

    /**
     * Only caller-side methods set PAUSE, INTERRUPT and RESUME. Only the worker sets PAUSED and
     * FINISHED. Both sides write RUNNING.
     */
    enum THREADSTATUS
    {	
	    THREAD_READY,
	   	THREAD_RUNNING,
	 	THREAD_RESUME,
	 	THREAD_INTERRUPT,
	    THREAD_PAUSE,
	    THREAD_PAUSED,
	    THREAD_FINISHED,
    }
    
    /**
     * Also resets mAllThumbReaded, so whatever is queued next gets prefilled.
     */
    public void clearThumbRequest()
    {
    	mAllThumbReaded = false;
    	mThumbList.clear();
    }
    
    public int getThumbRequestNum()
    {
    	int result = 0;
    	if ( mThumbList != null )
    	{
    		result = mThumbList.size();
    	}
    	return result;
    }
    
    /**
     * The list position is what run compares with the visible range, while idx is what decodeThumb
     * uses to find the icon view. Each call re-enables the prefill.
     */
    public void addThumbRequest(long idx, int icon, UniversalElement element)
    {
        ThumbItem newItem =  new ThumbItem();
        newItem.index = idx;
        newItem.element = element;
        newItem.finish = false;
        newItem.icon = icon;
        mThumbList.add(newItem);
        mAllThumbReaded = false;
    }
}
