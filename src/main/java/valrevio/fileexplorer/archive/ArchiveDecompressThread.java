/*
 * Thread type that stores an archive path and destination folder, then hands both to
 * decompressProc when its process step runs and returns that result.
 */
package valrevio.fileexplorer.archive;

import valrevio.base.packages.threads.ZeroBaseThread;

public class ArchiveDecompressThread extends ZeroBaseThread
{
	private String mArchivePath  = "";
	private String mDecompressPath  = "";
	
	/**
	 * Call before the thread runs; otherwise decompressProc receives two empty strings.
	 */
	public void initCecompress( String archive, String path )
	{
		mArchivePath = archive;
		mDecompressPath  =  path;
	}
	
	public boolean decompressProc( String szFile, String szPath )
	{
		
		return false;
	}


	@Override
	public boolean runProcess()
	{
		return decompressProc( mArchivePath, mDecompressPath );
	}
}
