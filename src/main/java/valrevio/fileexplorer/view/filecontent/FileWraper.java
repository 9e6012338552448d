/*
 * Builds and maintains a directory listing for a file view, keeping a list of UniversalElement
 * entries and a parallel list of display rows (HashMaps) that is shared with the adapter. Entries
 * are filtered by addItem, and updateWidget sorts them folder-first and A-Z before rebuilding each
 * row with an icon, a check mark from the clipboard, a play overlay and an info line. Each row is
 * also queued as a thumbnail request on a background ThumbnailThread. That thread is started after
 * a delay by a daemon Timer using parameters stashed in m_ThumbnailTimerParam, and it is paused,
 * resumed or stopped as the view changes. Clipboard selection calls are forwarded to a
 * ZeroClipBoard.
 */
package valrevio.fileexplorer.view.filecontent;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import valrevio.fileexplorer.R;
import valrevio.fileexplorer.ZeroClipBoard;
import valrevio.fileexplorer.db.CacheDB;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.thread.ThumbnailThread;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class FileWraper {
	/**
	 * Single worker that renders thumbnails; requests are queued by row index, so they are valid
	 * only while the rows keep the order updateWidget gave them.
	 */
	private ThumbnailThread m_ThumbThread = new ThumbnailThread();
	/**
	 * Pending delayed start of the thumbnail thread; it is replaced or cancelled before each new
	 * schedule, so at most one start is pending.
	 */
	private Timer m_timerThumbThread = null;
	private int m_nClickedItemIdx = -1;
	/**
	 * Thumbnail size in pixels, 96x96 unless setThumbSize is called; it is pushed into both the
	 * thread and the adapter when the thread is started.
	 */
	private int m_nThumbW = 96;
	private int m_nThumbH = 96;
	private int m_nFirstVisiblePos = 0;
	/**
	 * Parameters captured by beginThumbnail and read later on the timer thread by ThumbnailTimer,
	 * so the delayed start uses the most recently stored values.
	 */
	ThumbParam m_ThumbnailTimerParam = new ThumbParam();
	private boolean mLock = false;
	FileContentAdapter m_FileContentImageAdapter = null;
	private boolean mShowAllItems = false;
	CacheDB m_ThumbnailCache = null;
	ZeroClipBoard mClipBoard = new ZeroClipBoard();
	private DropboxFS m_DropboxFS;
	
	private int m_nScrollState = 0;
	
	/**
	 * Source entries; after updateWidget, index i here matches row i of m_lstImageItem and the
	 * thumbnail request with index i.
	 */
	private ArrayList<UniversalElement> m_fileList = new ArrayList<UniversalElement>();
	
	/**
	 * Display rows owned by the caller and shared with the adapter; each row holds the keys PIC,
	 * TITLE, INFO, PIC_OVERLAY and, after updateWidget, PIC_CHECK.
	 */
	private ArrayList<HashMap<String, Object>> m_lstImageItem;
	
	public FileWraper(ArrayList<HashMap<String, Object>> lstImage,FileContentAdapter adapter)
	{
		m_lstImageItem = lstImage;
		m_ThumbnailTimerParam.adapter = adapter;
		m_FileContentImageAdapter = adapter;
	}
	
	/**
	 * Waits up to ten 100 ms sleeps (about one second) while the flag is set; the flag is only set
	 * when it was clear on entry.
	 */
	private void lock()
	{
		if(islock())
		{
			int nRetry = 10;
			while(nRetry > 0 && islock())
			{
				SystemClock.sleep(100);
				nRetry--;
			}
		}
		else
		{
			mLock = true;
		}
	}
	
	private void unlock()
	{
		mLock = false;
	}
	
	private boolean islock()
	{
		return mLock;
	}
	
	public void setThumbSize(int w,int h)
	{
		m_nThumbW = w;
		m_nThumbH = h;
	}
	
	public void setFirstVisiblePos(int pos)
	{
		m_nFirstVisiblePos = pos;
	}
	public int getFirstVisiblePos()
	{
		return m_nFirstVisiblePos;
	}
	
	private boolean isThumbRunning()
	{
		boolean bResult = false;
		if(m_ThumbThread != null)
		{
			bResult = m_ThumbThread.isRunning();
		}
		return bResult;
	}
	
	/**
	 * Polls the thumbnail thread for at most ten 100 ms intervals, so a caller is held for no more
	 * than about one second before it continues, even if the thread is still running.
	 */
	private void waitForThumbFinished()
	{
		int nRetry = 10;
		while(isThumbRunning() && nRetry > 0)
		{
			SystemClock.sleep(100);
			nRetry--;
		}
	}
	
	public void setShowAllItems(boolean show)
	{
		mShowAllItems = show;
	}
	
	public boolean showAllItems()
	{
		return mShowAllItems;
	}
	
	public void setClickedItem(int index)
	{
		m_nClickedItemIdx = index;
	}
	
	public int getClickedItem()
	{
		return m_nClickedItemIdx;
	}
	
	public void setDisplayMode()
	{
	}
	
	/**
	 * Unless all items are shown, names starting with a dot are skipped: ".nomedia" is dropped,
	 * while "a.txt" and an entry with a null name are kept.
	 */
	public void addItem(UniversalElement item)
	{
		if(showAllItems())
		{
			m_fileList.add(item);
		}
		else if(item.name == null || item.name.indexOf(".") != 0)
		{
			m_fileList.add(item);
		}
	}
	
	/**
	 * Appends a row for the newest entry with the fixed info text "info" instead of getInfo
	 * output. Call it only after an addItem that was accepted; on an empty list, get(-1) throws.
	 */
	public void addLastItemToWidget()
	{
		int index = m_fileList.size() - 1;
		int icon = getUniversalElementIcon(m_fileList.get(index));
		addItemToWidget(icon, m_fileList.get(index).name,"info");
	}
	
	private void addItemToWidget(int nIcon,String szTitle,String szInfo)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("PIC", nIcon);
		map.put("TITLE", szTitle);
		map.put("INFO",szInfo);
		// Video and music rows get a play overlay; 0 means no overlay, matching the values written
		// by updateWidget.
		if(nIcon == R.drawable.ic_video || nIcon == R.drawable.ic_music)
		{
			map.put("PIC_OVERLAY", R.drawable.ic_play);
		}
		else
		{
			map.put("PIC_OVERLAY", 0);
		}
		m_lstImageItem.add(map);
	}
	
	/**
	 * Linear scan that relies on UniversalElement.compare for equality; a null element or a null
	 * list returns false without scanning.
	 */
	public boolean checkSelected(UniversalElement element , ArrayList<UniversalElement> selectedList)
	{
		boolean result = false;
		
		if(element == null || selectedList == null)
		{
			return result;
		}
		
		int nNum = selectedList.size();
		for(int i=0;i<nNum;i++)
		{
			UniversalElement selectedItem = selectedList.get(i);
			if(selectedItem.compare(element))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Divides by 1024 while the integer value exceeds 1024, up to four times, and formats the
	 * double with one decimal. For 1536, one pass gives 1.5 and "1.5KB"; exactly 1024 is not
	 * greater than 1024, so it gives "1024.0bytes".
	 */
	private String getSizeStr(long bytes)
	{
		double dTemp = bytes;
		long lTemp = bytes;
		int nRetry = 0;
		while(lTemp > 1024 && nRetry < 4)
		{
			lTemp = lTemp / 1024;
			dTemp = dTemp / 1024.0;
			nRetry++;
		}
		String szUnit;
		if(nRetry == 0)
		{
			szUnit = "bytes";
		}
		else if(nRetry == 1)
		{
			szUnit = "KB";
		}
		else if(nRetry == 2)
		{
			szUnit = "MB";
		}
		else if(nRetry == 3)
		{
			szUnit = "GB";
		}
		else if(nRetry == 4)
		{
			szUnit = "TB";
		}
		else
		{
			szUnit = "??";
		}
		
		return String.format("%.1f" + szUnit,dTemp);
	}
	
	/**
	 * Builds the second line of a row: the size (files only), an access tag (files and folders),
	 * then the modified text (every type except a DLNA server). For a 2048-byte file with
	 * nAttribute 1 the result is "2.0KB\n[fr-]" followed by a space and szModified.
	 */
	public String getInfo(UniversalElement element)
	{
		boolean bShowAccess = false;
		boolean bShowSize = false;
		boolean bShowModified = false;
		String temp = "";

		if(element.type == UniversalElement.ElementType.TYPE_FILE || element.type == UniversalElement.ElementType.TYPE_FOLDER)
		{
			bShowAccess = true;
		}
		
		if(element.type != UniversalElement.ElementType.TYPE_DLNA_DMS)
		{
			bShowModified = true;
		}
		if(element.type == UniversalElement.ElementType.TYPE_FILE)
		{
			bShowSize = true;
		}
		
		if(bShowSize)
		{
			temp += getSizeStr(element.nSize) + "\n";
		}
		if(bShowAccess)
		{
			if(element.type == UniversalElement.ElementType.TYPE_FILE)
			{
				temp += "[f";
			}
			else if(element.type == UniversalElement.ElementType.TYPE_FOLDER)
			{
				temp += "[d";
			}
			else
			{
				temp += "[-";
			}
			
			// The attribute is compared as a whole value, not as bits: 1 gives "r-", 2 gives "-w",
			// and any other value gives "--".
			if(element.nAttribute == 1)
			{
				temp += "r";
			}
			else
			{
				temp += "-";
			}
			
			if(element.nAttribute == 2)
			{
				temp += "w";
			}
			else
			{
				temp += "-";
			}
			
			temp += "]";
		}
		
		if(bShowModified)
		{
			temp += " " + element.szModified;
		}

		return temp;
	}
	
	/**
	 * Rebuilds every row from m_fileList. The order matters: thumbnail work is waited on, stopped
	 * and cleared before the rows are replaced, so no old request points at a new row. Sorting
	 * happens before the loop so that the row index, the clicked index and the thumbnail request
	 * index all refer to the same sorted position.
	 */
	public void updateWidget()
	{
		waitForThumbFinished();
		m_lstImageItem.clear();
		stopThumbnail();
		m_ThumbThread.clearThumbRequest();
		setClickedItem(-1);
		setFirstVisiblePos(0);
		if(mClipBoard != null)
		{
			int nNum = m_fileList.size();
			if(nNum > 0)
			{
				sort(m_fileList);
			}
			for(int i=0;i<nNum;i++)
			{
				UniversalElement temp = m_fileList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				int icon = getUniversalElementIcon(temp);
				map.put("PIC", icon);
				// A negative result from the clipboard's exist is treated as not selected; each
				// selected row overwrites the clicked index, so the last selected row in sorted
				// order wins.
				if(mClipBoard.exist(temp) < 0)
				{
					map.put("PIC_CHECK", 0);
				}
				else
				{
					map.put("PIC_CHECK", R.drawable.ic_check);
					setClickedItem(i);
				}
				
				if(icon == R.drawable.ic_video || icon == R.drawable.ic_music)
				{
					map.put("PIC_OVERLAY", R.drawable.ic_play);
				}
				else
				{
					map.put("PIC_OVERLAY", 0);
				}
				map.put("TITLE", temp.name);
				map.put("INFO",getInfo(temp));
				m_lstImageItem.add(map);
				// Requests are queued only while the adapter has thumbnails enabled;
				// beginThumbnail starts the thread only if at least one request is queued.
				if(isThumbEnable())
				{
					m_ThumbThread.addThumbRequest(i, icon, temp);
				}
			}
		}
	}
	
	/**
	 * Maps an entry to a drawable; types not listed keep the document icon. For folders and files,
	 * szAccountType must be non-null because equalsIgnoreCase is called on it.
	 */
	private int getUniversalElementIcon(UniversalElement element)
	{
		int nResult = R.drawable.ic_document;
		
		switch(element.type)
		{
			case TYPE_FOLDER:
			{
				nResult = R.drawable.ic_folder;
				
				if(element.szAccountType.equalsIgnoreCase("rar://"))
				{
					// Inside rar or zip accounts, bit value 4 clear marks the entry as locked:
					// nAttribute 1 gives the locked icon, while 5 keeps the normal icon.
					if((element.nAttribute & 4) == 0)
					{
						nResult = R.drawable.ic_folder_locked;
					}
				}
				else if(element.szAccountType.equalsIgnoreCase("zip://"))
				{
					if((element.nAttribute & 4) == 0)
					{
						nResult = R.drawable.ic_folder_locked;
					}
				}
			}
			break;
			
			case TYPE_FILE:
			{
				nResult = getMediaIcon(element);
				
				if(element.szAccountType.equalsIgnoreCase("dlna://"))
				{
					// fall back to the icon derived from the path
					if(nResult == R.drawable.ic_document)
					{
						// When the name yields only the generic document icon, the path is run
						// through the same extension test by putting it into a temporary element's
						// name.
						if(element.path != null && element.path.length() > 0)
						{
							UniversalElement pathElement = new UniversalElement();
							pathElement.name = element.path;
							int nPathIcon = getMediaIcon(pathElement);
							if(nPathIcon != nResult)
							{
								nResult = nPathIcon;
							}
						}
					}
				}
				else if(element.szAccountType.equalsIgnoreCase("rar://"))
				{
					if((element.nAttribute & 4) == 0)
					{
						nResult = R.drawable.ic_document_locked;
					}
				}
				else if(element.szAccountType.equalsIgnoreCase("zip://"))
				{
					if((element.nAttribute & 4) == 0)
					{
						nResult = R.drawable.ic_document_locked;
					}
				}
			}
			break;
			
			case TYPE_SMB_SERVER:
				nResult = R.drawable.ic_samba;
			break;
			
			case TYPE_SMB_SHARE:
				nResult = R.drawable.ic_folder;
			break;
			
			case TYPE_FTP_ACCOUNT:
				nResult = R.drawable.ic_ftp;
			break;
				
			case TYPE_SAMBA_ACCOUNT:
				nResult = R.drawable.ic_samba;
			break;
				
			case TYPE_DROPBOX_ACCOUNT:
				nResult = R.drawable.ic_dropbox;
			break;
			
			case TYPE_DLNA_DMS:
				nResult = R.drawable.ic_dlna;
			break;
		}
		
		return nResult;
	}
	
	/**
	 * Takes the text from the last dot and matches it in lower case. It needs at least four
	 * characters including the dot, so "a.JPG" becomes a picture, while "x.tar.gz" (".gz") or a
	 * name without a dot stays a document. A null name is not allowed.
	 */
	private int getMediaIcon(UniversalElement element)
	{
		int nDot = element.name.lastIndexOf(".");
		int nResult = R.drawable.ic_document;
		
		if(nDot >= 0)
		{
			String szExtension = element.name.substring(nDot);
			if(szExtension != null && szExtension.length() > 3)
			{
				String szExtensionLower = szExtension.toLowerCase();
				
				if(szExtensionLower.equals(".jpg"))
				{
					nResult = R.drawable.ic_picture;
				}
				else if(szExtensionLower.equals(".png"))
				{
					nResult = R.drawable.ic_picture;
				}
				else if(szExtensionLower.equals(".bmp"))
				{
					nResult = R.drawable.ic_picture;
				}
				else if(szExtensionLower.equals(".jpeg"))
				{
					nResult = R.drawable.ic_picture;
				}
				else if(szExtensionLower.equals(".gif"))
				{
					nResult = R.drawable.ic_picture;
				}
				else if(szExtensionLower.equals(".mp3"))
				{
					nResult = R.drawable.ic_music;
				}
				else if(szExtensionLower.equals(".wav"))
				{
					nResult = R.drawable.ic_music;
				}
				else if(szExtensionLower.equals(".mid"))
				{
					nResult = R.drawable.ic_music;
				}
				else if(szExtensionLower.equals(".midi"))
				{
					nResult = R.drawable.ic_music;
				}
				else if(szExtensionLower.equals(".ogg"))
				{
					nResult = R.drawable.ic_music;
				}
				else if(szExtensionLower.equals(".aac"))
				{
					nResult = R.drawable.ic_music;
				}
				else if(szExtensionLower.equals(".flac"))
				{
					nResult = R.drawable.ic_music;
				}
				else if(szExtensionLower.equals(".avi"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".mov"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".mpg"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".mpeg"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".mp4"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".3gp"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".wtv"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".wmv"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".flv"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".asf"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".mkv"))
				{
					nResult = R.drawable.ic_video;
				}
				else if(szExtensionLower.equals(".zip"))
				{
					nResult = R.drawable.ic_archiver_zip;
				}
				else if(szExtensionLower.equals(".rar"))
				{
					nResult = R.drawable.ic_archiver_rar;
				}
				else if(szExtensionLower.equals(".pdf"))
				{
					nResult = R.drawable.ic_pdf;
				}
				else if(szExtensionLower.equals(".apk"))
				{
					nResult = R.drawable.ic_app;
				}				
			}
		}
		
		return nResult;
	}
	
	/**
	 * Stops the thread and drops queued requests first, then clears the source list, waits for the
	 * thread to wind down, and only then clears the shared rows the adapter reads.
	 */
	public void cleanAll()
	{
		stopThumbnail();
		m_fileList.clear();
		
		waitForThumbFinished();
		
		m_lstImageItem.clear();
	}
	
	//this function need be override
	public void refresh()
	{
	}
	
	public void sortFiles()
	{
	}
	
	public ArrayList<UniversalElement> getAllItems()
	{
		return m_fileList;
	}
	
	
	public int getSize()
	{		
		return m_fileList.size();
	}
	
	/**
	 * Indexes at or past the end return null; the index must not be negative.
	 */
	public UniversalElement getItem(int index)
	{
		UniversalElement result = null;
		if(m_fileList.size() > index)
		{
			result = m_fileList.get(index);
		}

		return result;
	}
	
	public void remove(int index)
	{
		m_fileList.remove(index);
	}
	
	/**
	 * Sorts in place by wrapping each entry, sorting with a folder-first ascending comparator and
	 * copying the results back. Collections.sort is stable, so entries whose names differ only in
	 * case keep their relative order. Lists with fewer than two entries are returned unchanged.
	 */
	public void sort(ArrayList<UniversalElement> list)
	{
		if(list == null || list.size() < 2)
		{
			return;
		}
		
		ArrayList<UniversalElementProperty> tempList = new ArrayList<FileWraper.UniversalElementProperty>();
		
		tempList.clear();
		for(int i=0;i<list.size();i++)
		{
			tempList.add(new UniversalElementProperty(list.get(i)));
		}
		
		CompareFile compareAction = new CompareFile();
		compareAction.setInDeCrease(compareAction.SORT_INCREASE);
		Collections.sort(tempList,compareAction);
		
		list.clear();
		for(int j=0;j<tempList.size();j++)
		{
			list.add(tempList.get(j).getElement());
		}
		
		tempList.clear();
	}
	
	public class CompareFile implements Comparator<UniversalElementProperty>
    {	
		/**
		 * The sort direction constants and the folder-priority constants share the values 1 and 2,
		 * so each setter reads them only in its own sense.
		 */
		public final int SORT_INCREASE = 1;// A-Z
		public final int SORT_DECREASE = 2;// Z-A
		public final int FOLDER_FIRST = 1;// 文件夹优先排
		public final int FILE_FIRST = 2;// 文件优先
		
	    int mSortStyle = SORT_INCREASE;
	    boolean mDirFirst = true;// 文件夹优先
	    String	szBase ;
	    String	szCompare;
	    int 	result ;

	    public void setFolderPriorty(int nStyle)
	    {
	        if(nStyle == FOLDER_FIRST)
	        {
	            mDirFirst = true;
	        } else
	        {
	            mDirFirst = false;
	        }
	    }
	    
	    public void setInDeCrease(int nStyle)
	    {
	        if(nStyle == SORT_DECREASE)
	            mSortStyle = SORT_DECREASE;
	        else
	            mSortStyle = SORT_INCREASE;
	    }

	    public boolean isFolder(UniversalElement element)
	    {
	    	boolean bResult = false;
	    	
	    	if(element.type == UniversalElement.ElementType.TYPE_FOLDER)
	    	{
	    		bResult =  true;
	    	}
	    	return bResult;
	    }
	    
	    /**
	     * With folders first, a folder always precedes a file regardless of direction: folder "b"
	     * before file "a". Otherwise names are compared ignoring case and multiplied by -1 when
	     * descending. The intermediate names and the result are kept in fields of the comparator
	     * instance.
	     */
	    public int compare(UniversalElementProperty object1, UniversalElementProperty object2)
        {
        	int nSortStyle = 1;
            if(mSortStyle == SORT_INCREASE)
                nSortStyle = 1;
            else
                nSortStyle = -1;
            
			UniversalElement element1 = object1.getElement();
		    UniversalElement element2 = object2.getElement();
			
            szBase = object1.getFileName();
            szCompare = object2.getFileName();
 
            if(mDirFirst)
			{
				if(!isFolder(element1) && isFolder(element2))
				{
					result = 1;
				}
				else if(isFolder(element1) && !isFolder(element2))
				{
					result = -1;
				}
				else
				{
					result = szBase.compareToIgnoreCase(szCompare) * nSortStyle ;
				}
			}
			else
			{
				result = szBase.compareToIgnoreCase(szCompare) * nSortStyle;
			}
 
            return result;
        }
    }
	
	/**
	 * Sums nSize over the clipboard's items, skipping null ones, and returns 0 whenever the
	 * current listing is empty, even if the clipboard holds items.
	 */
	public long countSelectedSize()
	{
		long lResult = 0;
		
		if(m_fileList == null || m_fileList.size() <= 0)
		{
			return lResult;
		}
		
		int nFiles = getClipBoardSize();
		for(int i=0;i<nFiles;i++)
		{
			UniversalElement item = getClipBoardItem(i);
			if(item != null)
			{
				lResult += item.nSize;
			}
		}
		
		return lResult;
	}
	
	/**
	 * Keeps the timer parameters and the thumbnail thread on the same adapter as the view, so
	 * later thumbnail results go to the new adapter.
	 */
	public void updateAdapter(FileContentAdapter adapter)
	{
		m_FileContentImageAdapter = adapter;
		if(m_ThumbThread != null)
		{
			m_ThumbnailTimerParam.adapter = adapter;
			m_ThumbThread.updateAdapter(adapter);
		}
	}
	
	public boolean isThumbEnable()
	{
		boolean result = false;
		if(m_ThumbnailTimerParam.adapter != null)
		{
			result = m_ThumbnailTimerParam.adapter.isEnableThumbnail();
		}
		return result;
	}
	
	public void EnableThumbnail(boolean enable)
	{
		if(m_ThumbnailTimerParam.adapter != null)
		{
			m_ThumbnailTimerParam.adapter.EnableThumbnail(enable);
		}
	}
	
	public void initAdapter(FileContentAdapter adapter)
	{
		m_ThumbnailTimerParam.adapter = adapter;
	}
	
	/**
	 * Stores the parameters for the delayed start and schedules it only if requests are queued and
	 * thumbnails are enabled. The adapter must already be set, because it is dereferenced here.
	 * The delay is in milliseconds.
	 */
	public void beginThumbnail(ZeroExplorerInterface service,DropboxFS dropboxFS,CacheDB cache,int first,int last,Handler message,int notify,int showToast,int delay)
	{
		m_ThumbnailTimerParam.service = service;
		m_DropboxFS = dropboxFS;
		m_ThumbnailCache = cache;
		m_ThumbnailTimerParam.firstPos = first;
		m_ThumbnailTimerParam.lastPos = last;
		m_ThumbnailTimerParam.message = message;
		m_ThumbnailTimerParam.notify = notify;
		m_ThumbnailTimerParam.showToast = showToast;
		
		if(m_ThumbThread.getThumbRequestNum() > 0 && m_ThumbnailTimerParam.adapter.isEnableThumbnail())
		{
			launchThumbThreadTimer(delay);
		}
	}
	
	/**
	 * If the thread is already running or paused, only the visible range and the delivery
	 * parameters are refreshed and it is resumed. In that case the cache and showToast are not
	 * updated; otherwise a full delayed start is made.
	 */
	public void resumeThumbnail(ZeroExplorerInterface service,DropboxFS dropboxFS,CacheDB cache,int first,int last,Handler message,int notify,int showToast,int delay)
	{
		boolean bBeginThumbThread = true;
		
		if(m_ThumbThread != null && (m_ThumbThread.isRunning() || m_ThumbThread.isPaused()))
		{
			m_ThumbnailTimerParam.service = service;
			m_DropboxFS = dropboxFS;
			m_ThumbnailTimerParam.firstPos = first;
			m_ThumbnailTimerParam.lastPos = last;
			m_ThumbnailTimerParam.message = message;
			m_ThumbnailTimerParam.notify = notify;
			
			m_ThumbThread.setVisibleRange(first, last);
			m_ThumbThread.resumeThread();
			bBeginThumbThread = false;
		}
		
		if(bBeginThumbThread)
		{
			beginThumbnail(service,dropboxFS,cache,first,last,message,notify,showToast,delay);
		}
	}
	
	private  void beginThumbnail(ZeroExplorerInterface service,DropboxFS dropboxFS,CacheDB cache,int firstPos,int lastPos,FileContentAdapter adapter,Handler message,int notify,int shwoToast)
	{
		if(m_ThumbThread != null)
		{
			m_ThumbThread.init(service,dropboxFS,cache,firstPos, lastPos, adapter,message,notify,shwoToast);
			m_ThumbThread.setThumbSize(m_nThumbW, m_nThumbH);
			adapter.setThumbSize(m_nThumbW, m_nThumbH);
			
			///////////////////////
			//如果线程已经运行了，就不要再执行了，不然要报错
			///////////////////////
			m_ThumbThread.setPriority(Thread.MIN_PRIORITY);
			// A Java Thread object can be started only once, so start is used only in the ready
			// state; a paused thread is resumed, and any other state goes through startThread.
			if(m_ThumbThread.isReady())
			{
				m_ThumbThread.start();
			}
			else if(m_ThumbThread.isPaused())
			{
				m_ThumbThread.resumeThread();
			}
			else
			{
				m_ThumbThread.startThread();
			}
		}
		
	}
	
	public void pauseThumbnail()
	{
		if(m_ThumbThread != null)
		{
			m_ThumbThread.pauseThread();
		}
	}
	
	public void resumeThumbnail(int nFirst,int nLast)
	{
		if(m_ThumbThread != null)
		{
			m_ThumbThread.resumeThread(nFirst, nLast);
		}
	}
	
	public void resumeThumbnail()
	{
		if(m_ThumbThread != null)
		{
			m_ThumbThread.resumeThread();
		}
	}
	
	/**
	 * Cancels a pending delayed start as well, so a stop issued before the timer fires prevents
	 * the thread from being started later.
	 */
	public void stopThumbnail()
	{
		cancelThumbThreadTimer();
		
		if(m_ThumbThread != null)
		{
			m_ThumbThread.stopThread();
			m_ThumbThread.clearThumbRequest();
		}
	}
	
	/**
	 * Each call cancels the previous timer and stops a running thread before scheduling again, so
	 * rapid repeated calls (for example while scrolling) lead to a single start, after the last
	 * call's delay. Timer(true) runs on a daemon thread.
	 */
	private void launchThumbThreadTimer(int delay)
	{
		cancelThumbThreadTimer();
		if(m_ThumbThread != null && m_ThumbThread.isRunning())
		{
			m_ThumbThread.stopThread();
		}
		m_timerThumbThread = new Timer(true);
		m_timerThumbThread.schedule(new ThumbnailTimer(),delay);
	}
	
	private void cancelThumbThreadTimer()
	{
		if(m_timerThumbThread != null)
		{
			m_timerThumbThread.cancel();
			m_timerThumbThread = null;
		}
	}
	
	public class ThumbnailTimer extends TimerTask
	{
		public void run()
		{
			// Runs on the timer thread, not the caller's, and reads the shared parameters at fire
			// time.
			beginThumbnail(m_ThumbnailTimerParam.service,m_DropboxFS,m_ThumbnailCache,m_ThumbnailTimerParam.firstPos,m_ThumbnailTimerParam.lastPos,m_ThumbnailTimerParam.adapter,m_ThumbnailTimerParam.message,m_ThumbnailTimerParam.notify,m_ThumbnailTimerParam.showToast);
		}
	}
	
	public void updateFileContent()
	{
		if(m_FileContentImageAdapter != null)
		{
			m_FileContentImageAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The bounds are checked against m_fileList but the row is read from m_lstImageItem, so the
	 * two lists must be parallel, as updateWidget leaves them. An out-of-range index is ignored.
	 */
	public void setItemChecked(int index,boolean check)
	{
		if(index < 0 || index >= m_fileList.size())
		{
			return;
		}
		HashMap<String, Object> map = m_lstImageItem.get(index);
		UniversalElement tempItem = m_fileList.get(index);
		if(map != null && tempItem != null)
		{
			if(check)
			{
				map.put("PIC_CHECK", R.drawable.ic_check);
			}
			else
			{
				map.put("PIC_CHECK", 0);
			}
			
			map.put("TITLE", tempItem.name);
		}
	}
	
	public void setScrollState(int state)
	{
		m_nScrollState = state;
	}
	
	public int getScrollState()
	{
		return m_nScrollState;
	}
	
	public void registeExternalCacheDir(Context context)
	{
		// Build.VERSION.SDK is the API level as a string. getExternalCacheDir exists from API
		// level 8; earlier levels use the internal cache directory.
		int nAPILevel = Integer.valueOf(Build.VERSION.SDK);
		File fdExternalCache;	
		if(nAPILevel >= 8)
		{
			fdExternalCache = context.getExternalCacheDir();
		}
		else
		{
			fdExternalCache = context.getCacheDir();
		}
		
		String path;
		// The external cache directory can be null when external storage is unavailable, in which
		// case nothing is registered.
		if(fdExternalCache != null)
		{
			path = fdExternalCache.getPath();
			if(m_ThumbThread != null)
			{
				if(path != null && path.length() > 0)
				{
					m_ThumbThread.registeExternalCacheDir(path);
				}
			}
		}
	}
	
	public void cleanClipBoardCache()
	{
		mClipBoard.cleanCache();
	}
	
	public void cleanClipBoard()
	{
		mClipBoard.clean();
	}
	
	public UniversalElement getClipBoardItem(int index)
	{
		return mClipBoard.getItem(index);
	}
	
	/**
	 * Returns the empty string when there is no item at that index, so callers do not receive null
	 * for a missing item.
	 */
	public String getClipBoardItemPath(int index)
	{
		String result = "";
		
		UniversalElement temp = getClipBoardItem(index);
		if(temp != null)
		{
			result = temp.path;
		}
		
		return result;
	}
	
	public int getClipBoardIndex()
	{
		return mClipBoard.getClipIdx();
	}
	
	public int getClipBoardSize()
	{
		return mClipBoard.getNum();
	}
	
	public boolean isClipBoardSelectAll()
	{
		return mClipBoard.getSelectedALLFlag();
	}
	
	public void selectedClipBoard(int nWraperIdx,UniversalElement element)
	{
		mClipBoard.selected(nWraperIdx, element);
	}
	
	public void unselectedClipBoard(int nWraperIdx,UniversalElement element)
	{
		mClipBoard.unselected(nWraperIdx, element);
	}
	
	public void setClipBoardIndex(int index)
	{
		mClipBoard.setClipIdx(index);
	}
	
	public int getClipBoardItemIndex(int index)
	{
		return mClipBoard.getItemIdx(index);
	}
	
	public void selectClipBoardAll(ArrayList<UniversalElement> list)
	{
		mClipBoard.selectedAll(list);
	}
	
	public int existClipBoard(UniversalElement element)
	{
		return mClipBoard.exist(element);
	}
	
	/**
	 * Plain holder for values captured on the caller's thread and consumed later by
	 * ThumbnailTimer.
	 */
	private class ThumbParam
	{
		public FileContentAdapter adapter;
		public int firstPos;
		public int lastPos;
		public Handler message;
		public int notify;
		public int showToast;
		public ZeroExplorerInterface service;
	}
	
	/**
	 * Wrapper that gives the comparator access to an element's name; getFileName returns the raw
	 * name, which must be non-null for sorting.
	 */
	public class UniversalElementProperty
	{
		UniversalElement element;

		public UniversalElementProperty(UniversalElement element)
		{
			this.element = element;
		}

		public String getFileName()
		{
			return element.name;
		}

		public UniversalElement getElement()
		{
			return element;
		}
	}
}
