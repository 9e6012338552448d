/*
 * Creates and reads ZIP archives with java.util.zip. write checks the source and archive-path
 * lists, opens a ZipOutputStream on a new file and calls writeInThread. writeArchiveProcess then
 * copies each source into its entry and drops the output afterwards. For reading,
 * reopenArchiveFile opens the file and ZipInputStream fields, which traversalProc and
 * decompressProc consume in one forward pass. Reading progress is the share of compressed file
 * bytes already consumed, taken from the FileInputStream's available(); isEncrypted opens its own
 * stream for a separate scan.
 */
package valrevio.fileexplorer.archive;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import valrevio.fileexplorer.zeroservice.UniversalElement;

public class ZipPackager extends ArchivePackager
{
	/**
	 * Writes each source file as one entry. The entry name comes from getFile and the disk path
	 * from getSource, both at the same index. Progress is the running byte total over all sources.
	 * Status 2 in m_nThreadStatus ends the work after the current buffer, but the output is still
	 * closed and the status reset to 0.
	 */
	@Override
	public void writeArchiveProcess()
	{
		calculateProgressMax();			
		ZipOutputStream zipOutput = (ZipOutputStream)this.getArchiveOutputStream();
		// With no output stream there is nothing to write; the status goes back to 0 so write can
		// be called again.
		if(zipOutput == null)
		{
			m_nThreadStatus = 0;
			return;
		}
		
		long nSourceNum = this.getSourceNum();
		long nProgress = 0;
		int nUpdatedProgress = 0;
		
		for(int nIdx=0;nIdx<nSourceNum;nIdx++)
		{
			String 	szSource = this.getSource(nIdx);
			String	szZipFile = this.getFile(nIdx);
			ZipEntry 	ze = new ZipEntry(szZipFile);
			try
			{
				// The source is opened before putNextEntry, so a source that cannot be opened
				// produces no entry. Its exception is shown as a toast, and the next source
				// follows.
				FileInputStream fin = new FileInputStream(szSource);
				zipOutput.putNextEntry(ze);
				this.setWorkingPath(szSource);
				long nReadedCnt = 0;
				
				while(true)
				{
					int nReadBytes = fin.read(this.m_buffRead);
					if(nReadBytes > 0)
					{
						zipOutput.write(m_buffRead, 0, nReadBytes);
						nReadedCnt+=nReadBytes;
					}
					else
						break;		
					
					if(m_nThreadStatus == 2)
					{// process has been terminated
						break;
					}
					
					nProgress += nReadBytes;
					this.setProgress(nProgress);
					int nTempProgress = this.getProgress();
					// Comparing against the last value sent keeps an unchanged progress from
					// reaching progressUpdate again.
					if(nTempProgress > nUpdatedProgress)
					{
						nUpdatedProgress = nTempProgress;
						this.progressUpdate(nUpdatedProgress);
					}
				}
				fin.close();
				
				if(m_nThreadStatus == 2)
				{
					break;
				}
			}
			catch(Exception ex)
			{
				showToastMsg("Zip compress error:\n" + ex.toString());
			}
		}
		
		try
		{
			zipOutput.close();
		}
		catch(Exception ex)
		{
			
		}
		
		// The stream is closed first, then completion is reported and clear and
		// resetArchiveOutputStream run. Setting status 0 last lets the next write pass its first
		// check.
		this.progressFinished();
		this.clear();
		this.resetArchiveOutputStream();		
		m_nThreadStatus = 0;
	}
	
	/**
	 * Validates and prepares a compression run. It needs no other run active, archive-path and
	 * source lists of equal, non-zero length, and a target file that does not exist yet. A null or
	 * empty path returns true after validation alone, without opening any output. Otherwise the
	 * parent folder is created when missing, and the stream is set to Deflater.BEST_COMPRESSION
	 * before writeInThread is called.
	 */
	@Override
	public boolean write(String path)
	{	
		boolean bReturn = false;
		if(m_nThreadStatus != 0)
		{// other thread is running
			m_szErrorMsg = "Compress thread already in porgress.";
			return bReturn;
		}
		
		// writeArchiveProcess reads both lists by the same index, so they must have the same
		// length.
		if(this.m_ArchivePathList.size() != this.m_SourceList.size())
		{// the source data is not match each other
			m_szErrorMsg = "No source file to be compress.";
			return bReturn;
		}
		
		if(this.m_ArchivePathList.size() < 1)
		{// no source data
			m_szErrorMsg = "No source file to be compress.";
			return bReturn;
		}
		
		bReturn = true;
		
		if(path == null || path.length() <= 0)
		{// the file path is not assigned	
			return bReturn;
		}
		
		File fdTest = new File(path);
		if(fdTest == null || fdTest.exists())
		{//  there is a same file name in the path
			m_szErrorMsg = "There was a file alread exist.";
			return false;
		}

		String szFolder = fdTest.getParent();
		File fdFolder = new File(szFolder);
		int nCompressLevel = Deflater.BEST_COMPRESSION;
		
		if(fdFolder.exists() == false)
		{
			fdFolder.mkdirs();
		}
		
		
		try
		{
			FileOutputStream fout = new FileOutputStream(path);
			if(fout != null)
			{
				ZipOutputStream osZIP = null;
				this.m_ArchiveOutput = new ZipOutputStream(fout);
				if(this.m_ArchiveOutput != null)
				{
					osZIP = (ZipOutputStream)this.m_ArchiveOutput;
					osZIP.setLevel(nCompressLevel);
				}
				
				this.writeInThread();
			}	
		}
		catch(Exception ex)
		{
			
		}			

		return  bReturn;
	}
	
	/**
	 * Opens the file and a ZipInputStream over it, into the fields that traversalProc and
	 * decompressProc read. Success is judged by m_ArchiveInputStream being set, and exceptions
	 * while opening are swallowed.
	 */
	@Override
	protected boolean reopenArchiveFile(String szFile)
	{
		boolean		bReturn = false;

		closeTraversalArchive();
		
		try
		{
			m_ArchiveFileInputStream = new FileInputStream(szFile);
			m_ArchiveInputStream = new ZipInputStream(m_ArchiveFileInputStream);
		}
		catch (Exception e)
		{
			
		}
		
		if(m_ArchiveInputStream != null)
		{
			bReturn = true;
		}
		
		return bReturn;
	}
	
	/**
	 * Scans the archive at file with its own streams, apart from the fields set by
	 * reopenArchiveFile. Returns false when the file cannot be opened or its first entry cannot be
	 * read. A failure to advance past a later entry counts as encryption. An empty file entry
	 * whose size is not stored reads -1 at once and also counts.
	 */
	@Override
	protected boolean isEncrypted(String file)
	{
		boolean bReturn = false;
		
		FileInputStream 		fis = null;
		ZipInputStream 			zis = null;
		
		try
		{
			fis = new FileInputStream(file);
		}
		catch (FileNotFoundException e2)
		{
			e2.printStackTrace();
		}
		
		if(fis == null)
			return bReturn;
		
		zis = new ZipInputStream(fis);
		if(zis != null)
		{
			ZipEntry ze = null;
			try
			{
				ze = zis.getNextEntry();
			}
			catch(IOException anIO)
			{
				
			}		
			
			while(ze != null)
			{
				// an unreadable file entry of unknown size is treated as encrypted
				if(ze.isDirectory() == false && ze.getSize() < 0)
				{
					int nCount = 0;
					try
					{
						// The probe read uses the shared m_buffRead; an IOException leaves nCount
						// at 0, which counts as encrypted.
						nCount = zis.read(m_buffRead);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					if(nCount < 1)
					{
						bReturn = true;
						break;
					}	
				}
				
				try
				{
					ze = zis.getNextEntry();
				}
				catch(IOException anIO)
				{
					anIO.printStackTrace();
					// an archive that can't be read past this entry is treated as encrypted too
					bReturn = true;
					break;
				}	
			}
			
			try
			{
				zis.close();
				zis.reset();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Extracts the file entries below szPath, which must not exist yet, in one pass over the
	 * ZipInputStream opened by reopenArchiveFile. Checks run in order: no read in progress,
	 * archive opened, destination absent, thread running, not encrypted. bReturn is never set to
	 * true, so completion shows only through the read message at the end.
	 */
	@Override
	public boolean decompressProc(final String szFile, final String szPath)
	{
		m_nThreadStatus = 1;
		boolean bReturn = false;
		if(getReadStatus() != 0) 
		{// in reading progress
			m_szErrorMsg = "A process already in progress.";
			return bReturn;
		}
		
		this.setDecompressPath(szPath);
		
		boolean		bOpenZip;
		
		bOpenZip = reopenArchiveFile(szFile);
		if(bOpenZip == false)
		{
			m_szErrorMsg = "Open zip file failure.";
			return bReturn;
		}
		
		File fdFolder = new File(szPath);
		if(fdFolder.exists() == true)
		{
			m_szErrorMsg = "Folder already exist.";
			return bReturn;
		}
		
		m_ArchiveALLItemList.clear();
		m_nProgressMax = 100;
		m_nProgressValue = 0;
		
		setReadStatus(1);
		
		if(isTheradRunning() == false)
			return bReturn; // thread has been cancelled
		
		ZipInputStream 			zis = (ZipInputStream)this.getArchiveInputStream();
		FileInputStream 		zfs = this.getArchiveFileInputStream();
		ZipEntry 				ze = null;
		FileOutputStream 		fouts = null; 
		int 					nLength = 0; 
		Handler notifyHandler = this.getReadHandler();
		int nNotifyReaded = 0;
		int	nNotifyProgress = 0;
		
		if(notifyHandler != null)
		{
			nNotifyReaded = this.getReadIdentify();
			nNotifyProgress = this.getReadProgressIdentify();
		}
		
		// The scan uses its own stream, so the archive opened above is handed to
		// closeTraversalArchive before returning.
		if(this.isEncrypted(szFile))
		{
			setReadStatus(0);
			closeTraversalArchive();
			showToastMsg("Not supported the password-encrypted zip file.");
			if(notifyHandler != null)
			{
				Message msg = new Message();
				msg.what = nNotifyReaded;
				notifyHandler.sendMessage(msg);
			}
				
			return false;
		}
		
		if(zis != null)
		{
			int 						nSize = 0;
			
			try
			{
				// available() on the file stream gives the compressed bytes not yet consumed, and
				// its start value becomes the progress maximum. Example: a 1000-byte file with 400
				// bytes still unread reports progress 600.
				nSize  = zfs.available();
				ze = zis.getNextEntry();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			
			this.setProgressMax(nSize);
			
			int nInterval = this.getIntervalStage();
			int nItervalCnt = 0;				
			
	        while(ze !=null)
	        {
	        	
	        	try
				{
					nLength = zfs.available();
				} catch (IOException e1)
				{
					e1.printStackTrace();
				}
	        	
	        	if(isTheradRunning() == false)
	        	{
	        		break;		// user cancel the extraction
	        	}
	        	
	        	this.setProgress(nSize-nLength);
	        	if(notifyHandler != null)
	        	{
					Message msg = new Message();
					msg.what = nNotifyProgress;
					notifyHandler.sendMessage(msg);
				}
	        	
	        	// Besides isTheradRunning, read status 2 also ends the extraction.
	        	if(this.getReadStatus() == 2)
	        	{// cancel of decompress is required
	        		break;
	        	}
	        	
	        	// ZIP names use '/', so they are appended unchanged.
	        	String szDecompressPath = getDecompressPath() +"/"+ze.getName();
	        	File fd = new File(szDecompressPath);
	        	boolean bInside = false;
	        	try
	        	{
	        		// An IOException leaves bInside false, so the entry is skipped like one that
	        		// resolves outside the destination.
	        		bInside = isInsideFolder(new File(getDecompressPath() + "/"), fd);
	        	}
	        	catch (IOException e1)
	        	{
	        		e1.printStackTrace();
	        	}
	        	String szParent;
				
				szParent = fd.getParent();
				if(szParent == null)
					szParent = "/";	        	
		        
	        	File fdFolderDest = new File(szParent);
				// Parent folders are created only for entries inside the destination. The file is
				// written only when that parent is writable, and directory entries produce no
				// output file.
				if(bInside && fdFolderDest.exists() == false)
					fdFolderDest.mkdirs();
					
				if(bInside && fdFolderDest.canWrite() && ze.isDirectory() == false)
				{// can write and the entry is not a folder
					try
					{	
						fouts = new FileOutputStream(fd);
				        while(true)
				        {
				    		// read on a ZipInputStream returns -1 at the end of the current entry,
				    		// not of the archive.
				    		int count = zis.read(this.m_buffRead);
				        	if(count == -1)
			        		{// read finished
			        			break;
			        		}
			        		
				        	if(isTheradRunning() == false)
			        		{// user cancel the extract operation
				        		break;
			        		}
				    		
			    			fouts.write(m_buffRead, 0, count);
			    			
			    			if(isTheradRunning() == false)
			        		{// user cancel the extract operation
				        		break;
			        		}
			    			
			    			// nItervalCnt carries over across entries. Every nInterval buffers,
			    			// progress is refreshed from available() and a message is sent, on top
			    			// of the one sent per entry above.
			    			nItervalCnt++;
			    			if(notifyHandler != null && nItervalCnt >= nInterval)
					    	{
				    			nItervalCnt = 0;
				    			
				    			nLength = zfs.available();
				    			this.setProgress(nSize-nLength);
				    			Message msg = new Message();
								msg.what = nNotifyProgress;
								notifyHandler.sendMessage(msg);
					    	}			        		
				        }							    		
				        fouts.close();
					}
					catch(Exception anEX)
					{
						String error;
						error = anEX.toString();
						showToastMsg("Zip decompress error:\n" + error);
						error += " ";
						this.setErrorMsg(anEX.toString());
						// fouts may be null or still hold an earlier stream here; any failure
						// while closing it is ignored.
						try
						{
							fouts.close();
						}
						catch(Exception e)
						{
						}
					}
					
				}
				
				if(isTheradRunning() == false)
	        	{
	        		break;		// user cancel the extraction
	        	}
	        	
				// A failure while moving to the next entry is recorded and ends the loop by
				// setting ze to null.
				try
				{
					ze = zis.getNextEntry();
		        	nLength = zfs.available();
				}
				catch(Exception anEX)
				{
					String error;
					error = anEX.toString();
					error += " ";
					this.setErrorMsg(anEX.toString());
					ze = null;
				}
			}
			
			// Progress is set to the full size and the error text cleared once the loop ends,
			// whether by completion, cancel or error.
			this.setProgress(nSize);			
			this.setErrorMsg("");
			
			try
			{
				zis.close();
				zfs.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setReadStatus(0);

		if(notifyHandler != null)
		{// the file has been all traversal
			Message msg = new Message();
			msg.what = nNotifyReaded;
			notifyHandler.sendMessage(msg);
		}
		
		return bReturn;
	}
	
	/**
	 * Lists each entry of the already opened ZipInputStream as an ArchiveItem. reopenArchiveFile
	 * must have run first; otherwise zis is null and nothing is listed. Progress follows the
	 * compressed bytes consumed. Sizes come from the local headers, so getSize can be -1 when no
	 * size is stored, and getTime is -1 when no time is set.
	 */
	@Override
	protected void traversalProc()
	{	
		this.setWorkingPath("");
		m_nProgressMax = 100;
		m_nProgressValue = 0;
		String szFile = this.getTraversalPath();
		boolean bLocked = this.isEncrypted(szFile);
		
		setReadStatus(1);
		ZipInputStream 			zis = (ZipInputStream)this.getArchiveInputStream();
		FileInputStream 		zfs = this.getArchiveFileInputStream();
		Handler notifyHandler = this.getReadHandler();
		int nNotifyReaded = 0;
		int	nNotifyProgress = 0;
		
		if(notifyHandler != null)
		{
			nNotifyReaded = this.getReadIdentify();
			nNotifyProgress = this.getReadProgressIdentify();
		}
		
		if(zis != null)
		{
			int 						nSize = 0;
			
			try
			{	
				nSize  = zfs.available();
				setProgressMax(nSize);
				ZipEntry ze =  zis.getNextEntry();
				// An archive without any entry is reported as a reading error.
				if(ze != null)
				{
					int	nAttribute = mAttributeDefault;
					
					while(ze != null)
					{
						int nLength = zfs.available();
						
						setProgress(nSize-nLength);
						ArchivePackager.ArchiveItem		newItem = new ArchivePackager.ArchiveItem();
						newItem.setName(ze.getName());
						newItem.setPath(ze.getName());
						this.setWorkingPath(ze.getName());
						// Once encryption was detected, every item is marked with
						// mAttributeNoPremission.
						if(bLocked)
							nAttribute = mAttributeNoPremission;
						
						newItem.setInfor(ze.getTime(), ze.getSize(), ze.isDirectory(), nAttribute);
						addZIPItem(newItem);
						
						if(isTheradRunning() == false)
							break;
						
						ze = zis.getNextEntry();
						nLength = zfs.available();
					
						if(notifyHandler != null)
						{
							Message msg = new Message();
							msg.what = nNotifyProgress;
							notifyHandler.sendMessage(msg);
						}				
					}
					
					setProgress(nSize);
					setErrorMsg("");
				}
				else
				{
					setErrorMsg("Error occur during zip file reading.");
				}
				
			}
			catch(Exception ex)
			{
				setErrorMsg("error:" + ex.toString());
			}
		}
		
		setReadStatus(0);
		
		// The read message is held back after a cancel.
		if(notifyHandler != null && isTheradRunning())
		{// the file has been all traversal
			Message msg = new Message();
			msg.what = nNotifyReaded;
			notifyHandler.sendMessage(msg);
		}
	}	
	
	@Override
	public void test()
	{
		
	}
	
	/**
	 * True for base itself or any path beneath it, after both are made canonical. The appended
	 * separator keeps '/sd/outer' from passing for base '/sd/out'.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException
	{
		String szBase = base.getCanonicalPath();
		String szTarget = target.getCanonicalPath();
		if(!szBase.endsWith(File.separator))
			szBase += File.separator;
		
		return szTarget.startsWith(szBase) || (szTarget + File.separator).equals(szBase);
	}
	
	@Override
	public UniversalElement getElement(int position)
	{
		UniversalElement		temp = super.getElement(position);
		temp.szAccountType = "zip://";

		return temp;
	}
	

	
}
