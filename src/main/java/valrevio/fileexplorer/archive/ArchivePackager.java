/*
 * Collects source files under unique in-archive paths, lists an archive's entries as browsable
 * folder items, and runs compress, read and decompress work on background threads. add walks a
 * file or folder through addInternal, pairing each file in m_SourceList with an archive path at
 * the same index of m_ArchivePathList. Reading runs setTraversalArchiveFile, reopenArchiveFile,
 * then traversal, whose worker runs traversalProc; entries gather in m_ArchiveALLItemList and
 * setTraversalPath picks one folder's children. m_nThreadStatus (0 ready, 1 running, 2 interrupt)
 * is shared with workers and blocks source changes while nonzero. Progress and toast events go to
 * registered Handlers.
 */
package valrevio.fileexplorer.archive;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import valrevio.fileexplorer.thread.ZeroThread;
import valrevio.fileexplorer.zeroservice.UniversalElement;

/*
 * This class aims to support the compress of multiple file/folder for several system.
 */
public class ArchivePackager
{
	/*
	 *  Architecture for file in Zip
	 */
	public class ArchiveItem
	{
		/**
		 * Last path segment only; setName strips any folders from what it is given.
		 */
		String m_szName = "";
		/**
		 * Kept with a leading slash so it compares equal to the parent strings built by
		 * buildParent and setTraversalPath.
		 */
		String m_szPath = "";
		/**
		 * Display text built by setInfor: the size (files only, when positive), a [d--] or [f--]
		 * tag and the modification time in local format.
		 */
		String m_szInfo = "";
		/**
		 * Modification time in milliseconds since the epoch, as java.util.Date takes it;
		 * buildParent copies it onto the folders it adds.
		 */
		long m_Date = 0; 
		/**
		 * Set to folder or file by setInfor; stays unknown until then.
		 */
		public UniversalElement.ElementType type = UniversalElement.ElementType.TYPE_UNKNOW;
		/**
		 * Bit flags from the constants at the end of ArchivePackager; starts as read plus write.
		 */
		int m_nAttribute = ArchivePackager.mAttributeDefault;
		boolean m_bIsDirectory = false;
		
		public String getName()
		{
			return m_szName;
		}
		
		public String getPath()
		{
			return m_szPath;
		}

		public String getInfo()
		{
			return m_szInfo;
		}
		
		/**
		 * Keeps only the final name segment, e.g. "/a/b.txt" becomes "b.txt".
		 */
		public void setName( String szName )
		{
			File fd = new File( szName );
			if( fd != null )
				m_szName = fd.getName();
		}
		
		/**
		 * File.getPath collapses repeated slashes and drops a trailing one, then "/" is prefixed
		 * when missing, so "a//b/" becomes "/a/b".
		 */
		public void setPath( String szPath )
		{
			File fd = new File( szPath );
			if( fd != null )
			{
				m_szPath = fd.getPath();
				if( m_szPath.indexOf( "/" ) != 0 )
					m_szPath = "/" + fd.getPath();
			}
		}
	
		public boolean isDirectory()
		{
			return m_bIsDirectory;
		}
		
		public long getDateTime()
		{
			return m_Date;
		}
		
		/**
		 * Fills type, date, attribute and display text in one step; a file with size 512 gets
		 * "512(Bytes)" on its own line before the [f--] tag, while size 0 shows only the tag and
		 * time.
		 */
		public void setInfor( long lTime, long nSize, boolean bIsDir, int nAttribute )
		{
			m_bIsDirectory = bIsDir;
			m_Date = lTime;
			Date dateLastModified = new Date( lTime );
			
			if( bIsDir )
			{
				type = UniversalElement.ElementType.TYPE_FOLDER;
				
				m_szInfo = "[d--] " + dateLastModified.toLocaleString();
			}
			else
			{
				type = UniversalElement.ElementType.TYPE_FILE;
				if( nSize > 0 )
					m_szInfo = nSize + "(Bytes)\n[f--] " + dateLastModified.toLocaleString();
				else
					m_szInfo = "[f--] " + dateLastModified.toLocaleString();
			}
	
			m_nAttribute = nAttribute;
		}
		
		/**
		 * Replaces the display text alone; type, date and attribute stay as setInfor left them.
		 */
		public void setInfo( String szInfo )
		{
			m_szInfo = szInfo;
		}
		
		/**
		 * Copies name, path, info and directory flag only; date, type and attribute keep this
		 * item's own values.
		 */
		public void copyItem( ArchiveItem old )
		{
			m_szName = old.getName();
			m_szPath = old.getPath();
			m_szInfo = old.getInfo();
			m_bIsDirectory = old.isDirectory();
		}
	}	
	
	/**
	 * Source paths on disk; entry i pairs with entry i of m_ArchivePathList, so both are added and
	 * cleared together.
	 */
	ArrayList<String> m_SourceList       = new ArrayList<String>();
	/**
	 * In-archive paths, each unique within the list, matched by index to m_SourceList.
	 */
	ArrayList<String> m_ArchivePathList  = new ArrayList<String>();
	/**
	 * Every entry read from the archive plus folders added by buildParent; getElement, getItemNum
	 * and setTraversalPath all read it.
	 */
	ArrayList<ArchiveItem> m_ArchiveALLItemList = new ArrayList<ArchiveItem>();
	/**
	 * Direct children of the current traversal folder, rebuilt by each setTraversalPath call.
	 */
	ArrayList<ArchiveItem> m_ArchiveTraversalItemList = new ArrayList<ArchiveItem>();
	
	/*****************************************************************
	 *   Progress related data
	 */
	int m_nProgressNotify = 0;
	int m_nProgressFinishedNotify = 0;
	/**
	 * When null, progressUpdate and progressFinished send nothing; registeNotifyIdentify sets it
	 * together with both what codes.
	 */
	Handler m_handleProgress = null;
	/**
	 * Total bytes from calculateProgressMax or setProgressMax; divisor in getProgress and basis of
	 * getIntervalStage.
	 */
	long m_nProgressMax = 0;
	long m_nProgressValue = 0;	

	/**
	 * Worker started by writeInThread, separate from m_ArchiveThread, which runs reading and
	 * decompressing.
	 */
	Thread m_CompressThread = null;
	/**
	 * Shared with worker threads: writeInThread and the traversal worker set 1, the workers set 0
	 * when they finish, and interrupt sets 2; add and clear refuse changes while it is not 0.
	 */
	int m_nThreadStatus = 0; // 0 ready, 1:running, 2:interrupt
	/**
	 * True while a traversal or decompress worker is running its step.
	 */
	boolean m_bDecompressing = false;
	/**
	 * True while the writeInThread worker runs writeArchiveProcess.
	 */
	boolean m_bCompressing = false;
	
	/**
	 * Size of the read buffer below; the buffer is allocated once from the initial value, so
	 * changing this field later does not resize it.
	 */
	int m_nBufferSize = 8192;
	byte[] m_buffRead = new byte[ m_nBufferSize  ];
	
	/*****************************************************************
	 *   Archive file user interface related data
	 */
	ZeroThread m_ArchiveThread = null;
	/**
	 * traversal starts only when this is 0 and then sets 1; decompress and setReadStatus put it
	 * back to 0.
	 */
	int m_nReadThreadStatus = 0;
	/**
	 * Handler and what codes for archive reading progress and completion, set by
	 * registeDecompressNotifyIdentify or setTraversalArchiveFile and read back through
	 * getReadHandler and the identify getters.
	 */
	Handler m_handleReadArchive = null;
	Handler m_handleToastMsg = null;
	/**
	 * A code of 0 disables toasts: showToastMsg sends only when a handler is set and this code is
	 * nonzero.
	 */
	int m_nNotifyToastMsg = 0;
	int m_nArchiveReadedNotify = 0;
	int m_nArchiveReadingProgressNotify = 0; 
	/**
	 * Folder whose children setTraversalPath last listed; setTraversalArchiveFile first sets it to
	 * the archive file path itself.
	 */
	String m_szTraversalPath = null; 
	String m_szDecompressPath = "";
	
	String m_szTarget = null;
	String m_szWorkingPath = null;
	
	/**
	 * resetArchiveOutputStream only drops this reference; it does not close the stream.
	 */
	OutputStream m_ArchiveOutput = null;
	public  OutputStream getArchiveOutputStream()
	{
		return m_ArchiveOutput;
	}
	public  void resetArchiveOutputStream()
	{
		m_ArchiveOutput = null;
	}
	
	/****************************************************************
	 *   Error message 
	 */
	String m_szErrorMsg = "";
	
	/**
	 * While a worker status is nonzero, nothing is cleared and only the reason goes to
	 * m_szErrorMsg; the read item lists are never touched here.
	 */
	public void clear()
	{
		if( m_nThreadStatus != 0 )
		{
			m_szErrorMsg = "Compress thread already in porgress, do not allow to clar source files.";
		}
		else
		{
			m_SourceList.clear();
			m_ArchivePathList.clear();
		}
	}
	
	public String getErrorMsg()
	{
		return m_szErrorMsg;
	}
	
	public void setErrorMsg( String msg )
	{
		m_szErrorMsg = msg;
	}
	
	public void clearErrorMsg()
	{
		m_szErrorMsg = "";
	}
	
	
	/**
	 * The message carries only the m_nProgressNotify what code; a receiver reads the value through
	 * getProgress.
	 */
	public void progressUpdate( int progress )
	{
		if( m_handleProgress != null )
		{
			Message message = new Message();
			message.what = m_nProgressNotify;
			
			m_handleProgress.sendMessage( message );
		}
	}
	
	/**
	 * Same as progressUpdate but with the finished code.
	 */
	public void progressFinished()
	{
		if( m_handleProgress != null )
		{
			Message message = new Message();
			message.what = m_nProgressFinishedNotify;
			m_handleProgress.sendMessage( message );
		}
	}
	
	public void setWorkingPath( String path )
	{
		m_szWorkingPath = path;
	}
	
	public String getWorkingPath()
	{
		return m_szWorkingPath;
	}
	
	/**
	 * Linear, case-sensitive scan; true means the path is still free, so each add costs time in
	 * proportion to the entries already added.
	 */
	private boolean checkArchivePathAvaliable( String szZipPath )
	{
		boolean bReturn = true;
		
		int nArchiveItemNum = m_ArchivePathList.size();
		for( int nIdx = 0; nIdx < nArchiveItemNum; nIdx++ )
		{
			String szArchiveItem = m_ArchivePathList.get( nIdx );
			if( szArchiveItem.equals( szZipPath ))
			{
				bReturn = false;
				break;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Returns path relative to parent with a leading slash, e.g. "/sd/music/a.mp3" under "/sd"
	 * gives "/music/a.mp3"; null when either is null, path is not longer, or parent is not its
	 * prefix.
	 */
	public String getRelatedPath( String path, String parent )
	{
		String szReturn = null;
		
		if( path != null && parent != null )
		{
			if( path.length() > parent.length() && path.indexOf( parent ) == 0 )
			{
				String szTemp = path.substring( parent.length() );
				if( szTemp.indexOf( "/" ) != 0 )
					szReturn = "/" + szTemp;
				else
					szReturn = szTemp;
			}
		}
		
		return szReturn;
	}
	
	/**
	 * Returns false and sets m_szErrorMsg while a worker status is nonzero; otherwise true, even
	 * when the path is missing or an empty folder and nothing gets added.
	 */
	public boolean add( String sourcePath )
	{
		boolean bReturn = true;
		
		if( m_nThreadStatus != 0 )
		{
			m_szErrorMsg = "Compress thread already in porgress, do not allow to add new source file.";
			bReturn = false;
		}
		else
		{
			addInternal( sourcePath, null );
		}
		
		return bReturn;
	}
	
	
	/**
	 * Appends ".zip" unless the path already ends with it in any letter case: "a.ZIP" is kept,
	 * "a.tar" becomes "a.tar.zip", and ".zip" alone becomes ".zip.zip" because the match must lie
	 * past position 0. Null or empty input comes back unchanged.
	 */
	public String getNormalriseName( String path )
	{
		String szFile = path;
		String szZipExtension = ".zip";
		
		if( path != null && path.length() >= 1 )
		{
			String szPathLower = path.toLowerCase();
			
			int nTargetPos = path.length() - szZipExtension.length();
			if( nTargetPos > 0 )
			{
				if( szPathLower.lastIndexOf( szZipExtension ) != nTargetPos )
					szFile = szFile + szZipExtension;
			}
			else
				szFile = szFile + szZipExtension;
		}
		return szFile;
	}
	
	/**
	 * Last name segment, or "" for null or empty input.
	 */
	private String getFileName( String file )
	{
		String szReturn = "";
		if( file != null && file.length() > 0 )
		{
			File fd = new File( file );
			if( fd != null )
			{
				szReturn = fd.getName();
			}
		}
		return szReturn;
	}
	
	//*****************************************************************
	//   This function will automatic change the file name when archive path is duplicate.
	//
	//   When multiple sources are added at the same time, they may end up
	//   with the same archive path, e.g. two files both mapped to /2.mp3.
	//
	//   Different to source path, all the archive path need to be unique.
	//   The duplicate archive path is changed to  /2(1).mp3
	//
	
	protected void addInternal( String path, String szTarget )
	{
		// Anything that is not a regular file, including a path that does not exist, goes to the
		// folder branch, where listFiles gives null and nothing is added.
		File fdTest = new File( path );
		if( fdTest.isFile() )
		{
			String szZipPath;
			
			// A null or one-character target places the file at the archive root.
			if( szTarget == null || szTarget.length() == 1 )
				szZipPath = "/" + getFileName( path );   //  root directory
			else
			{
				szZipPath = szTarget + "/" + getFileName( path );
			}
			
			// Each round renames from the already suffixed name, so suffixes stack: if
			// "/music/2.mp3" is taken the next try is "/music/2(1).mp3", and if that is taken too,
			// "/music/2(1)(2).mp3".
			int nIdx = 0;
			while( checkArchivePathAvaliable( szZipPath) != true )
			{
				nIdx++;
				
				File fd = new File( szZipPath );
				if( fd != null )
				{
					String szFileName = fd.getName();
					String szFilePath = fd.getParent();
					
					if( szFileName != null && szFileName.length() > 0 )
					{
						if( szFilePath == null )
							szFilePath = "";
						
						int nDotIdx;
						// The first dot splits name from extension, so "a.tar.gz" becomes
						// "a(1).tar.gz"; with no dot, or a dot only at index 0, the suffix goes at
						// the end, e.g. ".nomedia(1)".
						nDotIdx = szFileName.indexOf( "." );
						if( nDotIdx > 0 )
						{
							String szTempName = szFileName.substring( 0, nDotIdx );
							String szTempExtension = szFileName.substring( nDotIdx );
							szZipPath = szFilePath + "/" + szTempName + ("(" + nIdx + ")") + szTempExtension;
						}
						else
						{
							szZipPath = szFilePath + "/" + szFileName + ("(" + nIdx + ")");
						}
					}
					else
					{
						// An empty name ends the add without recording the file.
						return;
					}
				}
				else
					return;
			}
			// Both lists grow together, keeping the index pairing that getSource and getFile rely
			// on.
			m_SourceList.add( path );
			m_ArchivePathList.add( szZipPath );
			
		}
		else
		{
			// Each child goes under the target extended by this folder's own name, so adding
			// "/sd/music" puts "/sd/music/a.mp3" at "/music/a.mp3" and "/sd/music/live/b.mp3" at
			// "/music/live/b.mp3".
			File[] files = fdTest.listFiles();
			// Empty or unreadable folders add no entry at all, not even one for the folder.
			if( files != null && files.length > 0 )
			{
				for( int nIdx = 0; nIdx < files.length; nIdx++ )
				{
					// create new target path in zip file.
					if( szTarget == null || szTarget.length() < 1 )
						addInternal( files[ nIdx ].getPath(), "/" + fdTest.getName() );
					else
						addInternal( files[ nIdx ].getPath(), szTarget + "/" + fdTest.getName() );
				}
			}
		}
	}
	
	public int getSourceNum()
	{
		 return m_SourceList.size();
	}
	
	/**
	 * Sets the same handler fields as setTraversalArchiveFile without opening anything.
	 */
	public void registeDecompressNotifyIdentify( Handler handler, int nProgressIdentify,  int nDoneIdentify )
	{
		m_handleReadArchive = handler;	
		m_nArchiveReadedNotify = nDoneIdentify;
		m_nArchiveReadingProgressNotify = nProgressIdentify;
	}
	
	public void registeToastMessageIdentify( Handler handler, int nMessage )
	{
		m_handleToastMsg  = handler;
		m_nNotifyToastMsg = nMessage;
	}
	
	/**
	 * Null or empty text is dropped; the text travels in Message.obj.
	 */
	public void showToastMsg( String message )
	{
		if( m_handleToastMsg != null && m_nNotifyToastMsg != 0 )
		{
			if( message != null && message.length() > 0 )
			{
				Message msg = new Message();
				msg.what = m_nNotifyToastMsg;
				msg.obj = message ;
				m_handleToastMsg.sendMessage( msg );
			}
		}
	}
	
	public void registeNotifyIdentify( Handler handler,  int nIdentify, int nFinished )
	{
		m_nProgressNotify = nIdentify;
		m_nProgressFinishedNotify = nFinished;
		m_handleProgress = handler;
	}
	
	public String getTargetPath()
	{
		return m_szTarget;
	}
	
	/**
	 * Returns null past the end; a negative index reaches ArrayList.get, which throws.
	 */
	public String getSource( int nIdx )
	{
		if( m_SourceList != null && nIdx < m_SourceList.size() )
		{
			return m_SourceList.get( nIdx );
		}
		
		return null;
	}
	
	/**
	 * Archive-side path paired with getSource at the same index, with the same bounds handling.
	 */
	public String getFile( int nIdx )
	{
		if( m_ArchivePathList != null && nIdx < m_ArchivePathList.size() )
		{
			return m_ArchivePathList.get( nIdx );
		}
		
		return null;	
	}
	
	/**
	 * Stores the handler and codes, opens the archive through reopenArchiveFile and only on
	 * success starts the listing; the result reports the open, while the listing finishes later on
	 * the worker thread.
	 */
	public boolean setTraversalArchiveFile( String szZipFile, Handler handler,  int nProgressIdentify, int nDoneIdentify )
	{
		m_handleReadArchive = handler;
		m_nArchiveReadedNotify = nDoneIdentify;
		m_nArchiveReadingProgressNotify = nProgressIdentify;
		m_szTraversalPath = szZipFile;
		
		boolean bOpen = reopenArchiveFile( szZipFile );
		
		if( bOpen == true )
			traversal();
		
		return bOpen;
	}
	
	
	

	/**
	 * Acts only while status is 1: sets 2, then polls every 200 ms for a worker to reset it to 0,
	 * giving up after 5 sleeps (about one second) and returning the same way in either case.
	 */
	public void interrupt()
	{
		if( m_nThreadStatus == 1 ) // 0 ready, 1:running, 2:interrupt
		{
			int nTimeIntervalMS = 200;
			
			m_nThreadStatus = 2; // interrupt
			
			int nTimeout = 5, nIntervalCnt = 0;
			while( m_nThreadStatus != 0 )  // waiting for thread quit
			{
				if( nTimeout <= nIntervalCnt )
				{
					// give up waiting
					break;
				}
				nIntervalCnt++;
				
				try
				{
					Thread.sleep( nTimeIntervalMS );
				}
				catch (Exception e)
				{
				}				
			}
		}
	}
	
	
	
	public void test()
	{
	
	}
	
	/**
	 * Appends with no duplicate check, the same as addArchiveItem; buildParent compares against
	 * this list.
	 */
	public void addZIPItem( ArchiveItem newItem )
	{
		m_ArchiveALLItemList.add( newItem );
	}
	
	public void addArchiveItem( ArchiveItem newItem )
	{
		m_ArchiveALLItemList.add( newItem );
	}
	
	public void setReadStatus( int status )
	{
		m_nReadThreadStatus = status;
	}
	
	public int getReadStatus()
	{
		return m_nReadThreadStatus; 
	}
	
	public Handler getReadHandler()
	{
		return m_handleReadArchive;
	}
	
	public int getReadIdentify()
	{
		return m_nArchiveReadedNotify;
	}
	
	public int getReadProgressIdentify()
	{
		return m_nArchiveReadingProgressNotify;
	}
	
	/**
	 * Proposes a sibling folder named after the archive without its last extension, adding _1, _2
	 * and so on until unused: "/sd/a.zip" gives "/sd/a", or "/sd/a_1" if that exists. Returns ""
	 * for a name without a dot or with nothing before it, or a path with no parent.
	 */
	public String generageDecompressPath( String szArchive )
	{
		String result = "";
		
		File fd = new File( szArchive );
		String szFile = fd.getName();
		String szParent = fd.getParent();
		String szDecompressFolder = removeExtension( szFile );
		if( szFile != null && szParent != null && 
			szFile.length() > 0 && szParent.length() > 0 && 
			szDecompressFolder != null && szDecompressFolder.length() > 0 )
		{
			
			File fdPeek = new File( szParent + "/" + szDecompressFolder );
			
			int nTry = 1;
			while( fdPeek.exists() )
			{
				fdPeek = new File( szParent + "/" + szDecompressFolder + "_" + nTry );
				nTry++;
			}
			result = fdPeek.getPath();	
		}
		
		return result;
	}
	
	/**
	 * Cuts at the last dot, so "a.tar.gz" becomes "a.tar", and returns "" rather than the input
	 * when there is no dot.
	 */
	public String removeExtension( String path )
	{
		String result = "";
		
		int nExtensionPos = path.lastIndexOf( "." );
		if( nExtensionPos >= 0 )
		{
			result = path.substring( 0, nExtensionPos );
		}
		
		return result;
	}
	
	public boolean decompressProc( String szFile, String szPath )
	{
		return false;
	}


	public boolean isDecompressing()
	{
		return m_bDecompressing;
	}
	
	private boolean isCompressing()
	{
		return m_bCompressing;
	}
	
	/**
	 * True only for status 1, so a worker that is still stopping after an interrupt reads as not
	 * running.
	 */
	public boolean isTheradRunning()
	{
		return m_nThreadStatus == 1;
	}	
	
	/**
	 * The ZeroThread last created by decompress or traversal; each call replaces it.
	 */
	public ZeroThread getThread()
	{
		return m_ArchiveThread;
	}	
	
	
	/**
	 * Forwards the flag to the current ZeroThread and, when true, moves a running status to 2;
	 * false only forwards.
	 */
	public void interrupt( boolean interrupt )
	{
		if( m_ArchiveThread != null )
			m_ArchiveThread.interrupt( interrupt );
		
		if( interrupt )
		{
			if( m_nThreadStatus == 1 ) // 0 ready, 1:running, 2:interrupt
			{
				m_nThreadStatus = 2; // interrupt
			}
		}
	}	
	
	/**
	 * Starts decompressProc on a new ZeroThread and returns true at once without its outcome; read
	 * status goes to 0 so a later traversal can start.
	 */
	public boolean decompress( final String szArchiveFile, final String szPath )
	{
		m_ArchiveThread = new ZeroThread( ) 
		{
			@Override
			public void run()
			{
				m_bDecompressing = true;
				decompressProc( szArchiveFile, szPath );
				m_nThreadStatus = 0;
		
				// Resolves to the ZeroThread's own interrupt(boolean), since Java picks the
				// innermost class that declares a method of that name.
				interrupt( false );
				
				m_bDecompressing = false;
			}
		};
		
		setReadStatus( 0 );
		m_ArchiveThread.start();
		
		return true;
	}
	
	
    /**
     * Builds a new UniversalElement from the item's fields, or null for an index out of range.
     */
    public UniversalElement getElement( int index )
    {
    	UniversalElement result = null;
    	
    	if( index >= 0 && index < m_ArchiveALLItemList.size() )
    	{
    		ArchivePackager.ArchiveItem item = m_ArchiveALLItemList.get( index );
			if( item != null )
			{
				 result = new UniversalElement();
				 result.name = item.m_szName;
				 result.path = item.m_szPath;
	   			 result.szModified = item.m_szInfo;
	   			 result.nAttribute = item.m_nAttribute;
	   			 result.type = item.type;
			}
    	}
    	
    	return result;
    }

	/**
	 * Adds a folder item for each ancestor of item's path, walking upward and stopping at the
	 * first one already listed, so "/a/b/c.txt" with none present adds "/a/b", "/a" and "/"; each
	 * gets item's time and the default attributes. The item itself is not added here.
	 */
	public void buildParent( ArchiveItem item )
	{
		File fd = new File( item.getPath() );
		String szParent = fd.getParent();
		File fdParent;
		boolean bAlreadParent = false;
		
		while( szParent != null  )
		{
			// Exact string match over the whole list for each ancestor, so paths must use the
			// leading-slash form that setPath produces.
			int nItemNum = m_ArchiveALLItemList.size();
			for( int nIdx = 0; nIdx < nItemNum; nIdx++ )
			{ 
				ArchiveItem itemTemp = m_ArchiveALLItemList.get( nIdx );
				if( itemTemp != null )
				{
					if( itemTemp.getPath().equals( szParent ) )
					{
						bAlreadParent = true;
						break;
					}
				}
			}
			if( bAlreadParent )
			{
				break;
			}
			
			fdParent = new File( szParent );
			ArchiveItem newItem = new ArchiveItem();
			newItem.setPath( fdParent.getPath() );
			newItem.setName( fdParent.getName() );
			
			long lTime = item.getDateTime();
			newItem.setInfor( lTime, 0, true, ArchivePackager.mAttributeDefault );
			m_ArchiveALLItemList.add( newItem );
			
			szParent = fdParent.getParent();
		}	
	}
	
	public int getItemNum()
	{
		return m_ArchiveALLItemList.size();
	}	
	
	/**
	 * Sums File.length of every source; missing or unreadable files count as 0 bytes.
	 */
	public void calculateProgressMax()
	{
		int nItemNum = getSourceNum();
		long nSizeCnt = 0;
		for( int nIdx = 0; nIdx < nItemNum; nIdx++ )
		{
			String szItem = getSource( nIdx );
			File fdTest = new File( szItem );
			nSizeCnt += fdTest.length(); 
		}
		m_nProgressMax = nSizeCnt;
	}
	
	
	protected void traversalProc()
	{
		
	}
	
	/**
	 * Runs only when read status is 0 and leaves it at 1 afterwards, so a second listing is
	 * skipped until setReadStatus(0) or decompress resets it. The list is cleared before the
	 * worker starts.
	 */
	protected void traversal()
	{
		if( getReadStatus() == 0 )
		{
			m_ArchiveALLItemList.clear();

			m_ArchiveThread = new ZeroThread( )
			{
				public void run()
				{
					m_bDecompressing = true;
					m_nThreadStatus = 1;
					
					traversalProc(); 
					
					if( isInterrupt() )
						setInterrupted(true);
					m_nThreadStatus = 0;
						
					m_bDecompressing = false;
				}
			};
			
			// Read status is set before start so a traversal call arriving meanwhile is refused.
			setReadStatus( 1 );
			m_ArchiveThread.resetInterrupt();
			m_ArchiveThread.start();
		}
	}
	
	protected boolean reopenArchiveFile( String szFile )
	{
		return false;
	}

	public File getArchiveFile()
	{
		return m_ArchiveFile;
	}
	
	public String getTraversalPath()
	{
		return m_szTraversalPath;
	}
	
	/**
	 * Collects items whose parent folder equals path exactly and returns their count: "/music"
	 * selects "/music/a.mp3" and "/music/live" but not "/music/live/b.mp3", and "/music/" matches
	 * nothing. Null returns 0 without changing m_szTraversalPath; over 99999 items returns 0 after
	 * storing the path and clearing the list.
	 */
	public int setTraversalPath( String path )
	{
		String szTraversal;
		int nItemNum = m_ArchiveALLItemList.size();
		
		m_ArchiveTraversalItemList.clear();
		if( path == null )
			return 0;
		
		szTraversal = path;
		m_szTraversalPath = szTraversal;		
		
		if( nItemNum > 99999 )
			return 0; // to large to traversal
		
		
		for( int nIdx = 0; nIdx < nItemNum; nIdx++ ) 
		{
			// test is the item under traversal path then add to traversal item list
			// path  /Android/data/
			// item  /Android/data/mp3/1.mp3
			
			ArchiveItem testItem = m_ArchiveALLItemList.get( nIdx );
			
			File fd = new File( testItem.getPath() );
			
			String szParent = fd.getParent();
			if( szParent != null )
			{
				if( szTraversal.equals( "/" ))
				{
					if( szParent.equals( "/" ))
					{
						m_ArchiveTraversalItemList.add( testItem );
					}
				}
				else
				{
					if( szParent != null && szTraversal.equals( szParent ) )
					{
						m_ArchiveTraversalItemList.add( testItem );
					}
				}
			}
		}
		
		return m_ArchiveTraversalItemList.size();
	}
	

	
	
	public void setProgress( long value )
	{
		m_nProgressValue = value;
	}
	
	public void setDecompressPath( String path )
	{
		m_szDecompressPath = path;
	}
	
	public String getDecompressPath( )
	{
		return m_szDecompressPath;
	}	
	
	public long getProgressMax()
	{
		return m_nProgressMax;
	}
	
	public void setProgressMax( long max )
	{
		m_nProgressMax = max;
	}
	
	public InputStream getArchiveInputStream()
	{
		return m_ArchiveInputStream;
	}

	public FileInputStream getArchiveFileInputStream()
	{
		return m_ArchiveFileInputStream;
	}	
	
	/**
	 * Per mille of m_nProgressValue over m_nProgressMax, truncated: 250 of 1000 bytes gives 250.
	 * With max 0, 0/0 is NaN and casts to 0, while a positive value gives infinity and casts to
	 * Integer.MAX_VALUE.
	 */
	public int getProgress()
	{
		// convert to per mille
		double dMax = m_nProgressMax;
		double dProgress = m_nProgressValue;
		
		double dPercentage = dProgress / dMax * 1000;
		
		int nPercentage = ( int )dPercentage;
		
		return nPercentage;
	}
	
	/**
	 * Maps total bytes to a step from 1 (up to 300000) to 30 (above 4000000), e.g. 1200000 gives
	 * 8; bounds are exclusive, so exactly 500000 gives 2.
	 */
	public int getIntervalStage()
	{
		int nStage;
		
		if( m_nProgressMax > 4000000 )
			nStage = 30;
		else
		if( m_nProgressMax > 2500000 )
			nStage = 20;
		else
		if( m_nProgressMax > 1500000 )
			nStage = 14;
		else
		if( m_nProgressMax > 1000000 )
			nStage = 8;
		else
		if( m_nProgressMax > 500000 )
			nStage = 4;
		else
		if( m_nProgressMax > 300000 )
			nStage = 2;
		else
			nStage = 1;
		
		return nStage;
	}

	public void writeArchiveProcess()
	{
	
	}
	
	
	/**
	 * Status is set to 1 before start so add, clear and interrupt see a running writer at once;
	 * the worker sets it back to 0 when writeArchiveProcess returns.
	 */
	protected void writeInThread()
	{

		m_CompressThread = new Thread( )
		{
			public void run()
			{
				m_bCompressing = true;
				
				writeArchiveProcess();
				m_nThreadStatus = 0; // write finished
				
				m_bCompressing = false;
			}
		};
		
		m_nThreadStatus = 1; // start thread
		m_CompressThread.start();
	}	
	
	public boolean write( final String path )
	{
		return false;
	}	

	public int getThreadStatus()
	{
		return m_nThreadStatus;
	}
	
	protected boolean isEncrypted( String file )
	{
		 boolean bResult = false;
		
		return bResult;
	}

	/**
	 * Open streams and file of the archive being listed; closeTraversalArchive closes and drops
	 * them.
	 */
	InputStream m_ArchiveInputStream = null;
	FileInputStream m_ArchiveFileInputStream = null;
	File m_ArchiveFile = null;
	
	/**
	 * Closes m_ArchiveInputStream then m_ArchiveFileInputStream, ignoring close errors, and
	 * empties the item list so getElement and getItemNum see nothing; m_ArchiveTraversalItemList
	 * keeps its items.
	 */
	public void closeTraversalArchive()
	{
		if( m_ArchiveInputStream != null )
		{
			try
			{
				m_ArchiveInputStream.close();
			}
			catch( Exception e )
			{
			}
		}
		m_ArchiveInputStream = null;
		
		if( m_ArchiveFileInputStream != null )
		{
			try
			{
				m_ArchiveFileInputStream.close();
			}
			catch( Exception e )
			{
			}
		}
		m_ArchiveFileInputStream = null;	
		
		m_ArchiveALLItemList.clear();
		m_ArchiveFile = null;
		
	}
	
    static final int mAttributeNoPremission = 0;
    
    static final int mAttributeWriteOnly = 0x02;
    static final int mAttributeReadOnly = 0x04;
	/**
	 * Combines both bits into 0x06; new items start with it and buildParent gives it to every
	 * folder it adds.
	 */
	static final int mAttributeDefault = mAttributeWriteOnly|mAttributeReadOnly;
}
