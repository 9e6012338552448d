package valrevio.fileexplorer.zeroservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;

import valrevio.fileexplorer.thread.ZeroThread;
import valrevio.fileexplorer.zeroservice.CommonError.Status;

public class ZeroExplorerInterface
{
	static			final   	String 								LOG_TAG 				= "ZeroInterface";

	///////////////////////////////////////////////////////////////////////////////////////////
	// For explorer service action
	///////////////////////////////////////////////////////////////////////////////////////////
	static			final 		String 								CATEGORY_ADD_IF 		= "valrevio.intent.action.ZEROINSERVICE";

	/**
	 * Connect timeout in milliseconds, passed to each new network CommonFile.
	 */
	final static		int										m_nConnectTimeout		= 5000;	//5s for timeout
	public	static				String								address					= null;
	public	static				String								user 					= null;
	public	static				String								passwd 					= null;
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Error mrssage
	///////////////////////////////////////////////////////////////////////////////////////////
	private						CommonError 						m_CommonError 			= new CommonError();
	private 					Context 							mContext				= null;
	private 					ArrayList<UniversalElement> 		m_SearchResult			= new ArrayList<UniversalElement>();
		
	private 					DLNAImp 							m_DLNAImp				= new DLNAImp();
	
	/**
	 * Current file operation object. It is replaced by most actions, and the interrupt, progress
	 * and element calls act on whichever one was created last.
	 */
	CommonFile 							m_CommonFile			= null;
	/**
	 * Shared interrupt and progress state for all long operations. Several methods dereference it
	 * without a null check, so it must not be null.
	 */
	ZeroThread.OperationBreaker	mOperationBreaker				= null;
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Construct function
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor
	 */
	public ZeroExplorerInterface (Context context, ZeroThread.OperationBreaker breaker) {
		mContext = context;
		mOperationBreaker = breaker;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Actions
	///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Prepares the current file for an smb:// or ftp:// path.
	* @param path Destination path
	* @return bResult true only for an ftp:// path
	 */
	boolean connect (String path) {
		boolean bresult = false;
		m_CommonError.setStatus(Status.STATUS_OK);
		if (path.indexOf("smb://") == 0) {
			UniversalElement temp = new UniversalElement();
			if (m_CommonFile != null){
				NtlmPasswordAuthentication auth = m_CommonFile.getAuthentication(null);
				if (auth != null){
					temp.szAccountDomain = auth.getDomain();
					temp.szAccountUser = auth.getUsername();
					temp.szAccountPassword = auth.getPassword();
				}
			}
			temp.szAccountType = "smb://";
			temp.path = path;
			m_CommonFile = new CommonFile(temp);
		} else if (path.indexOf("ftp://") == 0) {
			UniversalElement temp = new UniversalElement();
			temp.szAccountType = "ftp://";
			temp.path = path;
			m_CommonFile = new CommonFile(temp);
			bresult = true;
		}
		if (bresult == false) {
			m_CommonFile.getError();
		}
		return bresult;
	}
	
	/**
	* Logs in with the account of the given element.
	* @param element Element holding the account data
	* @return bResult Indicates whether login successfully or not
	 */
	public boolean initAuth (UniversalElement element) {
		m_CommonError.setStatus(Status.STATUS_OK);
		boolean bResult = false;
		if (m_CommonFile == null) {
			UniversalElement temp = element.duplicate();
			m_CommonFile = new CommonFile(temp);
			m_CommonFile.setConnectTimeout(m_nConnectTimeout);
			bResult = m_CommonFile.login(element);
		} else{
			// A new CommonFile is built only when the protocol style changes. Otherwise the
			// existing one is reused and simply logs in again.
			if ((element.szAccountType != null) && (m_CommonFile.m_Style != CommonFile.getStyle(element.szAccountType))) {
				UniversalElement newElement = element.duplicate();
				m_CommonFile = new CommonFile(newElement);
			}
			m_CommonFile.setConnectTimeout(m_nConnectTimeout);
			bResult = m_CommonFile.login(element);
			
		}
		// Any failed login is first tagged as an FTP connection error, then overwritten by the
		// mapped status of the file's own error.
		if (!bResult && (m_CommonFile != null)) {
			m_CommonError.setStatus(Status.STATUS_FTP_CONN_ERROR);
			generateError(m_CommonFile);
		}
		return bResult;
	}

	/**
	* Gets all the elements underneath the specified element
	* @param element indicates the specified element
	* @return nResult Number of its sub elements
	 */
	public int enumlate(UniversalElement element) {
		int nResult = 0;
		m_CommonError.setStatus(Status.STATUS_OK);

		// The breaker is reset so an interrupt from an earlier operation does not stop this
		// enumeration at once.
		if (mOperationBreaker != null){
			mOperationBreaker.reset();
		}
		
		CommonError error;
		
		switch (element.getAccountType()) {
		case ACCOUNT_DLNA:
			{
				// The shared DLNA implementation object is reused. Only its path changes before
				// each enumeration.
				m_DLNAImp.path = element.path;
				m_CommonFile = new CommonFile(m_DLNAImp);
				m_CommonFile.setConnectTimeout(m_nConnectTimeout);
				nResult = m_CommonFile.enumElements(mOperationBreaker);
				if (nResult < 0) {
					m_CommonError.setStatus(m_CommonFile.getError());
					generateError(m_CommonFile);
				}
			}
			break;
		case ACCOUNT_SAMBA:
			{
				if (element.path.lastIndexOf("/") != (element.path.length() - 1))
					element.path = element.path + "/";
					
				NtlmPasswordAuthentication auth = null;
				if (m_CommonFile != null){
					auth = m_CommonFile.getAuthentication(null);
				}
				
				// A fresh CommonFile on the element would lose credentials from the previous
				// session. When they exist, they are copied into the element first, so browsing
				// deeper keeps the same login.
				if (auth == null){
					m_CommonFile = new CommonFile(element);
					m_CommonFile.setConnectTimeout(m_nConnectTimeout);
					nResult = m_CommonFile.enumElements(mOperationBreaker);
				} else {
					element.szAccountDomain = auth.getDomain();
					element.szAccountUser = auth.getUsername();
					element.szAccountPassword = auth.getPassword();
					
					m_CommonFile = new CommonFile(element);
					m_CommonFile.setConnectTimeout(m_nConnectTimeout);
					nResult = m_CommonFile.enumElements(mOperationBreaker);
				}
				
				// A path that names a single file enumerates no children, but it is still reported
				// as one item so it is not treated as an empty or failed listing.
				if ((nResult < 1) && m_CommonFile.isFile()) {
					nResult = 1;
				}
				
				error = m_CommonFile.getError();
				
				// An error is surfaced only when nothing was listed. A partial listing with a
				// status set still counts as success.
				if (nResult < 1 && (error.getStatus() != Status.STATUS_OK)) {
					generateError(m_CommonFile);
				}
				
			}
			break;

		case ACCOUNT_FTP:
			{
				UniversalElement temp = null;
				// The FTP session's element, which carries the account and connection data, is
				// reused with only the path replaced. Without one, the element's own account data
				// is used.
				if (m_CommonFile != null) {
					if (m_CommonFile.mCurrentElement != null)
						temp = new UniversalElement(m_CommonFile.mCurrentElement);
				}
				if (temp == null)
					temp = new UniversalElement(element);
							
				temp.path = element.path;
				m_CommonFile = new CommonFile(temp);
				m_CommonFile.setConnectTimeout(m_nConnectTimeout);
				
				boolean bresult = true;
				if (!bresult) {
					m_CommonFile.getError();
					generateError(m_CommonFile);
				} else {
					nResult = m_CommonFile.enumElements(mOperationBreaker);
				}
				
				error = m_CommonFile.getError();
				
				if (nResult < 1 && (error.getStatus() != Status.STATUS_OK)) {
					generateError(m_CommonFile);
				}				
			}
			break;
			
		case ACCOUNT_DROPBOX:
			{
				// The Dropbox CommonFile is kept across calls and logs in again before each
				// enumeration.
				if (m_CommonFile == null){
					m_CommonFile = new CommonFile(element);
				}					
				
				m_CommonFile.login(element);
				nResult = m_CommonFile.enumElements(mOperationBreaker);
				
				error = m_CommonFile.getError();
				
				if ((nResult < 1) && (error.getStatus() != Status.STATUS_OK)){
						generateError(m_CommonFile);
				}		
			}
			break;
			
		case ACCOUNT_LOCAL:
			{
				m_CommonFile = new CommonFile(element);
				nResult = m_CommonFile.enumElements(mOperationBreaker);
				
				error = m_CommonFile.getError();
				
				if ((nResult < 1) && (error.getStatus() != Status.STATUS_OK)){
						generateError(m_CommonFile);
				}		
			}
			break;
			
		default:
			break;
		}
		
		return nResult;
	}

	/**
	* Copy (or move) an element from a given source element to a given destination.
	* @param from Indicates the source element
	* @param to Indicates the destination element
	* @return long Copy result, negative on failure
	 */
	public long copyFile(UniversalElement from, UniversalElement to, ZeroThread.OperationBreaker breaker,
			int copyStyle, boolean move, Handler msgProgressHandler, int msgUpdateProgress, 
			int msgFinish, int msgFailure){
		long nResult = 0;
		m_CommonError.setStatus(Status.STATUS_OK);		
		String newFile = null;
		
		UniversalElement tempDest = new UniversalElement(to);

		switch (from.getAccountType()){
			case ACCOUNT_FTP:
				m_CommonFile = new CommonFile(from);

				// Copy style 2 first probes the source depth and refuses when it reaches 10
				// levels, reporting STATUS_RECURSIVE_OVER with the limit "10".
				if (copyStyle == UniversalElement.CopyStyleFake) {
					long lFileCount = m_CommonFile.getDeepth(CommonFile.m_nMaximumRecursiveLevel, mOperationBreaker);
					if (lFileCount >= CommonFile.m_nMaximumRecursiveLevel) {
						m_CommonError.setStatus(Status.STATUS_RECURSIVE_OVER, from.name, String.valueOf(CommonFile.m_nMaximumRecursiveLevel));
						nResult = -1;
						break;
					}
				}
				
				tempDest.path = CommonFile.appendSubFolder(tempDest.path, m_CommonFile.getName());
				CommonFile fdDest = new CommonFile(tempDest);
				// Copy style 1 may write over an existing destination. Any other style stops with
				// STATUS_DEST_EXIST when the target path already exists.
				if (fdDest.exist() && (copyStyle != UniversalElement.CopyStyleForce)){
					nResult = -1;
					m_CommonError.setStatus(Status.STATUS_DEST_EXIST, fdDest.getName(), null);					
					
					if (!m_CommonFile.isDirectory() && fdDest.isDirectory()){
						break;
					}
					if (m_CommonFile.isDirectory() && !fdDest.isDirectory()){
						if (m_CommonFile.getName().equals(fdDest.getName()))
							break;
					}
				} else { // Append && Overwrite && Multitask[Not replace At present]
					nResult = m_CommonFile.copyFile(m_CommonFile, fdDest, copyStyle, mOperationBreaker, msgProgressHandler, msgUpdateProgress, msgFinish, msgFailure);
					if (nResult < 0){
						String error = m_CommonFile.getError().getMessage();
						// The storage layer's message text is matched to pick a user-facing
						// status: "access is denied." is read-only, and "already exist" means the
						// target exists.
						if (error.equalsIgnoreCase("access is denied.")){
							m_CommonError.setStatus(Status.STATUS_RDONLY_COPY);
						} else if (error.contains("already exist")){
							m_CommonError.setStatus(Status.STATUS_DEST_EXIST);
						} else {
							m_CommonError.setStatus(Status.STATUS_INTERRUPT_COPY);
						}
					} else {
						// A non-negative result can still come from a user interrupt, so the
						// breaker flag decides whether the copy is reported as interrupted.
						if (mOperationBreaker.mInterrupt){
							m_CommonError.setStatus(Status.STATUS_INTERRUPT_COPY);
						} else {
							m_CommonError.setStatus(m_CommonFile.getError());
						}
					}
				}
				break;
				
			case ACCOUNT_SAMBA:
				{
					CommonFile m_fdTo = new CommonFile(tempDest);
					m_CommonFile = new CommonFile(from);
					
					if (copyStyle == UniversalElement.CopyStyleFake) {
						long lFileCount = m_CommonFile.getDeepth(CommonFile.m_nMaximumRecursiveLevel, mOperationBreaker);
						if (lFileCount >= CommonFile.m_nMaximumRecursiveLevel) {
							m_CommonError.setStatus(Status.STATUS_RECURSIVE_OVER, from.name, String.valueOf(CommonFile.m_nMaximumRecursiveLevel));
							nResult = -1;
							break;
						}
					}
					
					// For Samba, a copy only happens when the destination is a directory. The
					// source name is appended to form the target path. Otherwise nResult stays 0.
					if (m_fdTo.isDirectory()) {
						newFile = CommonFile.appendSubFolder(tempDest.path, m_CommonFile.getName());	
						UniversalElement look = new UniversalElement(tempDest);
						look.path = newFile;
						CommonFile m_fdTo1 = new CommonFile(look);
						nResult = m_CommonFile.copyFile(m_CommonFile, m_fdTo1, copyStyle, mOperationBreaker, msgProgressHandler, msgUpdateProgress, msgFinish, msgFailure);
						if (nResult < 0) {
							m_CommonError.setStatus(m_CommonFile.getError());
						} else {
							if (mOperationBreaker.mInterrupt){
								m_CommonError.setStatus(Status.STATUS_INTERRUPT_COPY);
							} else {
								m_CommonError.setStatus(m_CommonFile.getError());
							}
						}
					}
				}
				break;
			
			case ACCOUNT_DROPBOX:
				{	
					CommonFile tempFdTo = new CommonFile(tempDest);
					m_CommonFile = new CommonFile(from);
					// A Dropbox move goes to destination folder plus source name and yields 1 on
					// success, 0 otherwise. A move out of Dropbox takes the copy path below; the
					// caller deletes the moved source after it.
					if (move && to.getAccountType() == UniversalElement.AccountType.ACCOUNT_DROPBOX) {
						tempDest.path = CommonFile.appendSubFolder(tempDest.path, m_CommonFile.getName());
						tempFdTo = new CommonFile(tempDest);
						boolean bMove = m_CommonFile.move(m_CommonFile, tempFdTo);
						if (bMove) {
							nResult = 1;
						} else if (tempFdTo.exist()) {
							// A move refused for a taken name is no success, so the source is kept.
							m_CommonError.setStatus(Status.STATUS_DEST_EXIST, tempFdTo.getName(), null);
						}
						
					} else {
						if (copyStyle == UniversalElement.CopyStyleFake) {
							long lFileCount = m_CommonFile.getDeepth(CommonFile.m_nMaximumRecursiveLevel, mOperationBreaker);
							if (lFileCount >= CommonFile.m_nMaximumRecursiveLevel) {
								m_CommonError.setStatus(Status.STATUS_RECURSIVE_OVER, from.name, String.valueOf(CommonFile.m_nMaximumRecursiveLevel));
								nResult = -1;
								break;
							}
						}
					
						if (tempFdTo.isDirectory()) {
							newFile = CommonFile.appendSubFolder(tempDest.path, m_CommonFile.getName());
							UniversalElement look = new UniversalElement(tempDest);
							look.path = newFile;
							CommonFile tempFdTo1 = new CommonFile(look);
							nResult = m_CommonFile.copyFile(m_CommonFile, tempFdTo1, copyStyle, mOperationBreaker, msgProgressHandler, msgUpdateProgress, msgFinish, msgFailure);
							if (nResult < 0) {
								m_CommonError.setStatus(m_CommonFile.getError());
							}else {
								if (mOperationBreaker.mInterrupt){
									m_CommonError.setStatus(Status.STATUS_INTERRUPT_COPY);
								} else {
									m_CommonError.setStatus(m_CommonFile.getError());
								}
							}
						}
					}
				}
				break;
			
			case ACCOUNT_LOCAL:
				
				// A move to a local folder renames the source into it, without appending the source
				// name, and reports 1, or -1 when the rename fails. The check pass (copy style 2), an
				// overwrite (style 1) and a move to a remote folder take the copy path below; the
				// caller deletes the moved source after it.
				if (move && copyStyle == UniversalElement.CopyStyleNormal && to.getAccountType() == UniversalElement.AccountType.ACCOUNT_LOCAL){
					CommonFile fdSource = new CommonFile(from);
					CommonFile fdDestt = new CommonFile(to);
					nResult = 1;
					if (!fdSource.move(fdSource, fdDestt)) {
						nResult = -1;
						m_CommonError.setStatus(Status.STATUS_ERROR_UNKNOW);
					}
				}
				else {
					m_CommonFile = new CommonFile(from);
					
					if (copyStyle == UniversalElement.CopyStyleFake) {
						long lFileCount = m_CommonFile.getDeepth(CommonFile.m_nMaximumRecursiveLevel, mOperationBreaker);
						if (lFileCount >= CommonFile.m_nMaximumRecursiveLevel) {
							m_CommonError.setStatus(Status.STATUS_RECURSIVE_OVER, from.name, String.valueOf(CommonFile.m_nMaximumRecursiveLevel));
							nResult = -1;
							break;
						}
					}
					
					CommonFile fdTo = new CommonFile(tempDest);
					if (fdTo.isDirectory()) {
						tempDest.path = CommonFile.appendSubFolder(tempDest.path, m_CommonFile.getName());
						fdTo = new CommonFile(tempDest);							
						// As with FTP, only copy style 1 proceeds onto an existing target. The
						// type checks below only choose whether to stop early; nResult is already
						// -1.
						if (fdTo.exist() && (copyStyle != UniversalElement.CopyStyleForce)){
							nResult = -1;
							m_CommonError.setStatus(Status.STATUS_DEST_EXIST);
							if ( from.getAccountType() == UniversalElement.AccountType.ACCOUNT_FTP){
								if (!m_CommonFile.isDirectory() && fdTo.isDirectory()){
									break;
								}
								if (m_CommonFile.isDirectory() && fdTo.isFile()){
									if (m_CommonFile.getName().equals(fdTo.getName()))
										break;
								}
							} else if ( tempDest.getAccountType() == UniversalElement.AccountType.ACCOUNT_FTP){
								if (m_CommonFile.isFile() && fdTo.isDirectory()){
									break;
								}
								if (m_CommonFile.isDirectory() && !fdTo.isDirectory()){
									if (m_CommonFile.getName().equals(fdTo.getName()))
										break;
								}
							} else {
								if (m_CommonFile.isFile() && fdTo.isDirectory()){
									break;
								}
								
								if (m_CommonFile.isDirectory() && fdTo.isFile()){
									if (m_CommonFile.getName().equals(fdTo.getName()))
										break;
								}
							}
						} else {
							nResult = m_CommonFile.copyFile(m_CommonFile, fdTo, copyStyle, mOperationBreaker, msgProgressHandler, msgUpdateProgress, msgFinish, msgFailure);
							// The source is refreshed after the copy so later size or listing
							// reads reflect the new state.
							m_CommonFile.reflash();
							if (nResult < 0){
								String error = m_CommonFile.getError().getMessage();
								if (error.equalsIgnoreCase("access is denied.")){
									m_CommonError.setStatus(Status.STATUS_RDONLY_COPY);
								} else if (error.contains("already exist")){
									m_CommonError.setStatus(Status.STATUS_DEST_EXIST);
								} else {
									m_CommonError.setStatus(m_CommonFile.getError());
								}
							}else {
								if (mOperationBreaker.mInterrupt){
									m_CommonError.setStatus(Status.STATUS_INTERRUPT_COPY);
								} else {
									m_CommonError.setStatus(m_CommonFile.getError());
								}
							}
						}
					} else {
						// A target folder that can't be reached, such as on a server that does not
						// answer, takes nothing and is no success.
						nResult = -1;
						m_CommonError.setStatus(Status.STATUS_ERROR_UNKNOW);
					}
				}
				break; 
		}
		
		// Setting mInterrupted records that an interrupt requested during the copy took effect.
		if (mOperationBreaker.mInterrupt){
			mOperationBreaker.mInterrupted = true;
		}
		return nResult;
	}

	/**
	 * Interrupt a copy operation
	 * @return boolean (true)
	 */
	public boolean interruptCopy(boolean interrupt){
		// The interrupt flag is raised only while a file operation object exists. The argument is
		// ignored.
		if (m_CommonFile != null)
			mOperationBreaker.mInterrupt = true;
		return true;
	}
	
	/**
	 * Delete the file with the given element.
	 * @param element Indicates the element form
	 * @return bResult Indicate deleting file or folder is successful or not
	 */
	public boolean deleteFile(UniversalElement element, Handler msgProgressHandler, int msgUpdateProgress, ElementInfo deletedInfo){
		m_CommonError.setStatus(Status.STATUS_OK);
		boolean bResult = false;
		
		CommonFile fd = new CommonFile(element);
		
		// Deletion is refused once the tree reaches 10 levels, the same limit used for copying.
		long lFileCount = fd.getDeepth(CommonFile.m_nMaximumRecursiveLevel, mOperationBreaker); 
		if (lFileCount >= CommonFile.m_nMaximumRecursiveLevel){
			m_CommonError.setStatus(Status.STATUS_RECURSIVE_OVER, fd.getName(), String.valueOf(CommonFile.m_nMaximumRecursiveLevel));
			bResult = false;
		} else {
			bResult = fd.CommonDelete(0, mOperationBreaker, msgProgressHandler, msgUpdateProgress, deletedInfo);
			if (!bResult) {
				generateError(fd);
			}
		}
		return bResult; 	
	}
	
	/**
	 * Create the folder of the given element
	 * @param element Indicate the folder to create
	 * @return boolean Indicate creating the folder is successful or not
	 */
	public boolean createFolder(UniversalElement element)
	{
		boolean bResult = false;
		m_CommonError.setStatus(Status.STATUS_OK);		
		// A null or empty path is reported as an illegal folder name.
		if ((element.path == null) || (element.path.length() < 1) ) {
			m_CommonError.setStatus(Status.STATUS_FOLDER_ILLEGAL_CHAR);
			bResult = false;
		} else {
			switch (element.getAccountType()) {
			case ACCOUNT_SAMBA:
				{
					NtlmPasswordAuthentication auth = null;
					if (m_CommonFile != null){
						auth = m_CommonFile.getAuthentication(null);
					}
					
					CommonFile fd = new CommonFile(element);
					
					if (auth != null){
						fd.login(auth.getDomain(), auth.getUsername(), auth.getPassword(), null, null, null, null, "smb://");
					}
					// An existing Samba folder is reported as STATUS_FOLDER_EXIST rather than
					// being created again.
					if (!fd.exist()) {
						bResult = fd.createFolder();
						if (!bResult) {
							generateError(fd);
						} 
				} else {
						m_CommonError.setStatus(Status.STATUS_FOLDER_EXIST);
					}
				}
				
				break;
						
			case ACCOUNT_FTP:
				{ 

					CommonFile fd = new CommonFile(element);
					boolean bresult = true;
					
					if (bresult){
						bResult = fd.createFolder();
						
						if (!bResult) {						
							generateError(fd);
						}
					}
				}
				break;
				
			case ACCOUNT_LOCAL:
				CommonFile fd = new CommonFile(element);
				
				if (!fd.exist()) {
					bResult = fd.createFolder();
					if (!bResult) {
						generateError(fd);
					}
				}
				else {
					m_CommonError.setStatus(Status.STATUS_FOLDER_EXIST);
				}
				break;
								
			default:
				break;
			}
		}	
		return bResult;
	}
	
	/**
	 * Remove an existing folder
	 * @param element Indicate the existing folder to remove
	 * @return boolean Indicate removing folder is successful or not
	 */
	public boolean removeFolder(UniversalElement element)
	{
		boolean bResult = false;
		m_CommonError.setStatus(Status.STATUS_OK);
		if (element.path.indexOf("smb://") == 0) {
			NtlmPasswordAuthentication auth = null;
			if (m_CommonFile != null){
				auth =  m_CommonFile.getAuthentication(null);
			} 
			CommonFile folder = new CommonFile(element);
			if (auth != null){
				folder.login(auth.getDomain(), auth.getUsername(), auth.getPassword(), null, null, null, null, null);
			}
			bResult = folder.removeFolder();
			if (!bResult) {
				generateError(folder);
			}
		} else if (element.path.indexOf("ftp://") == 0) {
			CommonFile folder = new CommonFile(element);
			// A path without "user:password@" after "ftp://" has an empty user and password.
			int nAt = element.path.lastIndexOf('@');
			String szServer = element.path.substring(nAt < 0 ? 6 : nAt + 1, element.path.length());
			if (szServer.contains("/")) szServer = szServer.substring(0, szServer.indexOf('/'));
			String szUser = nAt < 0 ? "" : element.path.substring(6, element.path.lastIndexOf(':'));
			String szLogPass = nAt < 0 ? "" : element.path.substring(element.path.lastIndexOf(':')+1, element.path.indexOf('@'));
			boolean bresult = folder.login(szServer, szUser, szLogPass, null, null, null, null, null);
			if (!bresult) {
				folder.getError();		
			}
			else {
			bResult = folder.removeFolder();
			
			folder.reflash();
			if (!bResult)
				generateError(folder);
			}
		} else if (element.path.indexOf("/") == 0) {
			CommonFile folder = new CommonFile(element);
			bResult = folder.removeFolder();
			if (!bResult) {
				// Only the exact message "Access is denied." maps to a read-only delete.
				// generateError then overwrites the status again from the file's error.
				if (folder.getError().getMessage().equals("Access is denied.")) {
					m_CommonError.setStatus(Status.STATUS_RDONLY_DEL);
				} else {
					m_CommonError.setStatus(Status.STATUS_ERROR_UNKNOW);
				}
				generateError(folder);
			}
		}
		
		return bResult;
	}
	
	/**
	 * Rename the element form one to another one
	 * @param sourceElement Indicate the old element form
	 * @param destElement The new element form
	 * @return boolean Indicate renaming folder is successful or not
	 */
	public boolean rename(UniversalElement sourceElement, UniversalElement destElement){
		boolean bResult = false;
		m_CommonError.setStatus(CommonError.Status.STATUS_OK);
		String szAccountType = "";
		// The current account type is read here but is not used by any branch below.
		if ((m_CommonFile != null) && (m_CommonFile.mCurrentElement != null)) { 
			szAccountType = m_CommonFile.mCurrentElement.szAccountType;
		}
		
		
		switch(sourceElement.getAccountType()) {
		
			case ACCOUNT_LOCAL:
				CommonFile fileOld = new CommonFile(sourceElement);	
				bResult = fileOld.rename(null, destElement.path);
				if (!bResult) {
					generateError(fileOld);
				}
				break;
		
			case ACCOUNT_FTP:
				CommonFile fdold = new CommonFile(sourceElement);
				boolean bresult = true;
				if (!bresult) {
					fdold.getError();
					break;
				}
				bResult = fdold.rename(sourceElement.path, destElement.path);
				if (!bResult) {
					generateError(fdold);
				}
				break;
				
			case ACCOUNT_SAMBA:
				NtlmPasswordAuthentication auth = null;
				if (m_CommonFile != null){
					auth = m_CommonFile.getAuthentication(null);
				}
							
				CommonFile fileold = new CommonFile(sourceElement);
				if (auth != null){
					fileold.login(auth.getDomain(), auth.getUsername(), auth.getPassword(), null, null, null, null,
							sourceElement.szAccountType);
					}
					bResult = fileold.rename(null, destElement.path);
					fileold.reflash();
					if (!bResult) {
						generateError(fileold);
					}
				break;
				
		}
		return bResult;
	}
	
	/**
	* Gets the name of the curent element
	* return Name of the curent element
	 */
	public String getName(UniversalElement element) {
		String szResult = "";
		CommonFile fd = new CommonFile(element);
		if (fd != null) {
			szResult = fd.getName();
		}
		return szResult;
	}
	
	/**
	* Gets the path of parent of the curent element
	* return parent path of the curent element
	 */
	String getParent(UniversalElement element) {
		String szResult = "";
		CommonFile fd = new CommonFile(element);		
		if (fd != null) {
			szResult = fd.getParent();
		}
		return szResult;
	}
	
	/**
	* Gets the current copy progress
	* return - Copy progress
	 */
	public long getProgress() {
		// Returns -1 when no operation has created a CommonFile yet.
		return (m_CommonFile != null) ? m_CommonFile.getCopyProgress() : -1;
	}
	
	/**
	* Return the progress path
	* return - Progress path
	 */
	public String getProgressPath() {
		return mOperationBreaker.mPath;
	}
	
	/**
	* Gets size of the current folder
	* return - Size of the current folder
	 */
	public long countSize(UniversalElement element){
		long nsize = 0;		
		CommonFile fd = null;
		m_CommonError.setStatus(CommonError.Status.STATUS_OK);		
		switch(element.getAccountType()){ 
			case ACCOUNT_LOCAL:
				fd = new CommonFile(element);
				nsize = fd.countSize();
				break;
				
			case ACCOUNT_FTP:
				fd = new CommonFile(element);
				fd.login(element.szAccountDomain, element.szAccountUser, element.szAccountPassword,
						element.szAccountAddress, element.path, element.szAccountEncode, element.szAccountPort, element.szAccountType);
				
				nsize = fd.countSize();
				break;
				
			case ACCOUNT_SAMBA:				
				fd = new CommonFile(element);
				if (element.szAccountType.equalsIgnoreCase("smb://"))
					fd.login(element);
				nsize = fd.countSize();
				break;
				
			case ACCOUNT_DROPBOX:				
				fd = new CommonFile(element);
				fd.login(element);
				nsize = fd.countSize();				
				break;
				
			default:
				break;
		}
		// An authentication requirement overrides any size counted, so the caller sees 0 and
		// STATUS_AUTH_REQUIRE.
		if((fd != null) && (fd.getError().getStatus() == Status.STATUS_AUTH_REQUIRE)){
			m_CommonError.setStatus(Status.STATUS_AUTH_REQUIRE);
			nsize = 0;
		}			
		return nsize;
	} 
	
	/**
	 * Get an enumerated element of the current file with the given index
	 * @param nIndex Index of the element
	 * @return UniversalElement The element at the index
	 */
	public UniversalElement getElement(int nIndex) {
		m_CommonError.setStatus(Status.STATUS_OK);
		// Indexes refer to the most recent enumerate or copy target. This needs m_CommonFile to be
		// non-null.
		return m_CommonFile.getElements(nIndex);
	}

	/**
	* Get an element info
	* @param element indicates the specified element
	* @return Always false
	 */
	public boolean getElementInfo(UniversalElement element, ElementInfo eleinfo, Handler msgStandFinish, int msgFinish) {
		m_CommonError.setStatus(Status.STATUS_OK);
		boolean bResult = false;
		
		CommonFile fd = new CommonFile(element);
		// Counting may finish asynchronously through msgStandFinish. Only a depth overflow is
		// reported here, and the return value is always false.
		fd.startElementCounter(element, eleinfo, CommonFile.m_nMaximumRecursiveLevel, mOperationBreaker, msgStandFinish, msgFinish);
		CommonError error = fd.getError();			
		if (error.getStatus() == CommonError.Status.STATUS_RECURSIVE_OVER) {
			m_CommonError.setStatus(fd.getError());
			bResult = false;
		}
		
		return bResult;
	}

	/**
	 * Get the attribute of the element
	 * @param element Indicate the path to get the atributes
	 * @return UniversalElement
	 */
	UniversalElement getAttribute(UniversalElement element) {
		m_CommonError.setStatus(Status.STATUS_OK);
		UniversalElement temp = null;
		CommonFile	file = new CommonFile(element);
		if (file != null) {
			if (m_CommonFile != null){
				NtlmPasswordAuthentication auth = m_CommonFile.getAuthentication(null);
					if (auth != null){
						file.login(auth.getDomain(), auth.getUsername(), auth.getPassword(), null, null, null, null, null);
					}
				}
			temp = file.toElement();
			}		
		return temp;
	}

	/**
	 * Get the lastest error when other functions are failed
	 * @return error The lastest error
	 */
	public CommonError getError(){
		return m_CommonError;
	}
	
	/**
	 * Set the lastest error
	 * @param err The error to take the status from
	 */
	public void setError(CommonError err){
		m_CommonError.setStatus(err);
	}
	
	/**
	 * Debug information
	 * @return String Always empty
	 */
	public String debug(){
		return "";
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Search
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Search files under the given element
	 * @param from Indicate the search root
	 * @param filename Indicate the file name used to search
	 * @param extension Indicate the extension used to search
	 * @param nlevel Indicate the recursion level
	 * @return int The number of found items
	 */
	public int search(UniversalElement from, String filename, String extension, int nlevel){
		m_CommonFile = new CommonFile(from);
		
		// Earlier results are cleared so indexes from getSearchResult always refer to this search.
		m_SearchResult.clear();
		m_CommonFile.CommonSearch(m_SearchResult, filename, extension, nlevel, mOperationBreaker);
		return m_SearchResult.size();
	}
	
	/**
	 * Get the search element at the given index
	 * @param nIndex The search index
	 * @return UniversalElement Element at the index, or null if out of range
	 */
	public UniversalElement getSearchResult(int nIndex){
		UniversalElement result = null;
		m_CommonError.setStatus(Status.STATUS_OK);
		int nNum = m_SearchResult.size();
		if ((nIndex >= 0) && (nIndex < nNum))
			result = m_SearchResult.get(nIndex);
		return result;
	}
	
	/**
	* Get the curent search progress
	* return - Search progress
	 */
	public int getSearchProgress() {
		int result = 0;
		// The result count doubles as progress because the list grows while the search runs.
		if (m_SearchResult != null)
			result = m_SearchResult.size();
		return result;
	}
	
	/**
	* Release search result list
	* return - Always 0
	 */
	int releaseSearchResult() {
		int result = 0;
		m_SearchResult.clear();
		return result;
	}
	
	/**
	* Interrupt search function
	* returns - Always true
	 */
	public boolean interruptSearch(boolean interrupt){
		// Unlike interruptCopy, this sets the flag to the given value, so it can also clear a
		// pending interrupt.
		if (m_CommonFile != null)
			mOperationBreaker.mInterrupt = interrupt;
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Switch On / Off 
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Turn on DMP
	 * return - Always true
	 */
	public boolean EnableDMP() {
		m_DLNAImp.BindTo(mContext);
		
		m_CommonError.setStatus(Status.STATUS_OK);
		
		if (m_CommonFile != null) {
			if (m_CommonFile.mCurrentElement != null) {
				m_CommonFile.mCurrentElement.szAccountType = "dlna://";
			} else {
				m_CommonFile.mCurrentElement = new UniversalElement();
				m_CommonFile.mCurrentElement.szAccountType = "dlna://";
			}
		}
		return true;
	}
	
	/**
	 * Release DMP
	 * return - Always true
	 */
	public boolean DisableDMP() {
		m_CommonError.setStatus(Status.STATUS_OK);
		m_DLNAImp.Unbind(mContext);
		
		return true;
	}
	
	/**
	* Search player device within network
	* @param - none
	* return - Always true
	 */
	public boolean searchNetwork() {
		m_DLNAImp.searchNetwork();
		
		return true;
	}
	
	/**
	* to make difference between different module
	* @param - none
	* return - version string (empty)
	 */
	public String getVersion() {
		String version = "";
		m_CommonError.setStatus(Status.STATUS_OK);
		
		return version;
	}
	
	/**
	* Disables DMP and interrupts the running operation
	* @param - none
	* return - Always true
	 */
	boolean stopService() {
		
		DisableDMP();
		
		// Like interruptCopy, the running operation is flagged only when a CommonFile exists.
		if (m_CommonFile != null) 
				mOperationBreaker.mInterrupt = true;
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Thumbnail part
	///////////////////////////////////////////////////////////////////////////////////////////
	enum THUMB_TYPE {
		THUMB_AUDIO,
		THUMB_VIDEO,
		THUMB_PHOTO,
		THUMB_APK,
		THUMB_UNSUPPORT
	}
	
	/**
	 * Get the thumbnail of a DLNA element
	 * @param element indicate the DLNA element
	 * @param nWidth Thumb width
	 * @param nHeight Thumb height
	 */
	private Bitmap getDLNAThumb(UniversalElement element, int nWidth, int nHeight) {
		
		Bitmap result = null;
		
		if (element.mDLNAInfo != null) {
			// try the icon from the dlna service first, else the element itself
			String szThumbURL = element.mDLNAInfo.Icon;
			if (szThumbURL.length() < 1) {
				szThumbURL = element.path;
			}
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The first pass reads only the image bounds to size the sample factor. The stream is
			// consumed by that pass, so a fresh one is opened for the real decode.
			opt.inJustDecodeBounds = true;
			InputStream isThumb = CommonFile.getHttpInputStream(szThumbURL);
			if (isThumb != null) {
				BitmapFactory.decodeStream(isThumb, null, opt);
				try {
					isThumb.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				int nW = opt.outWidth;
				int nH = opt.outHeight;
				// Each factor stays 1 unless the source is larger than the target on that axis, so
				// small images decode at full size. Integer division rounds down, so 450/200 gives
				// 2, not 2.25.
				int nSW = 1, nSH = 1;
				if (nW > nWidth) {
					nSW = nW / nWidth;
				}
				if (nH > nHeight) {
					nSH = nH / nHeight;
				}				

				// Take the smaller of the two per-axis factors so neither side of the decoded
				// bitmap falls below the requested size. Example: a 1600x900 source for a 200x200
				// thumb gives nSW=8 and nSH=4, so the scale is 4 and the result is 400x225.
				int nScale = (nSW > nSH) ? nSH : nSW;

				BitmapFactory.Options optThumb = new BitmapFactory.Options();
				optThumb.inSampleSize = nScale;
				isThumb = CommonFile.getHttpInputStream(szThumbURL);
				if (isThumb != null) {					
					result = BitmapFactory.decodeStream(isThumb, null, optThumb);
					try {
						isThumb.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} // isThumb
			} // isThumb
		}
		
		return result;
	}
	
	/**
	 * Get the thumbnail from application package
	 * @param element indicate the apk file
	 * @param nWidth Thumb width
	 * @param nHeight Thumb height
	 */
	private Bitmap getAPKThumb(UniversalElement element, int nWidth, int nHeight) {
		
		Bitmap result = null;

		if (mContext != null) {
			CommonFile fdThumb = new CommonFile(element);
			String fileName  = fdThumb.getPath(); 
			PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(fileName, PackageManager.GET_ACTIVITIES);
			// A damaged or partly downloaded apk has no archive info, so no icon.
			if (packageInfo == null)
				return result;
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			// The archive's source paths are set to the file itself before loadIcon, so the icon
			// is read from this apk and not from an installed package.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				 appInfo.sourceDir = fileName; 
				 appInfo.publicSourceDir = fileName;
			}
			Drawable icon = appInfo.loadIcon(mContext.getPackageManager());
			if (icon instanceof BitmapDrawable) {
				result = ((BitmapDrawable)icon).getBitmap();
			} else {
				// An adaptive or vector icon has no bitmap of its own; it is drawn at the thumb size.
				result = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
				icon.setBounds(0, 0, nWidth, nHeight);
				icon.draw(new Canvas(result));
			}
		}

		return result;
	}

	/**
	 * Get the thumbnail from audio file
	 * @param element indicate the audio file
	 * @param nWidth Thumb width
	 * @param nHeight Thumb height
	 */
	private Bitmap getAudioThumb(UniversalElement element, int nWidth, int nHeight) {
		
		Bitmap result = null;
		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		// now only support local file
		if (metaRetriver != null) {
			// Only elements whose account type is exactly "//" get an embedded cover. Every other
			// audio source returns null.
			if (element.szAccountType.equals("//")) {
				Uri sUri = Uri.parse("file://" + element.path);
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				if ((mmr != null) && (sUri != null)) {
					mmr.setDataSource(mContext, sUri);
					byte[] pic = mmr.getEmbeddedPicture();
					if (pic != null) result = BitmapFactory.decodeByteArray(pic,0,pic.length);
				}
			}
		}

		return result;
	}
	
	/**
	 * Get the thumbnail from the photo
	 * @param element indicate the specified photo
	 * @param nWidth Thumb width
	 * @param nHeight Thumb height
	 */
	private Bitmap getPhotoThumb(UniversalElement element, int nWidth, int nHeight) {
		
		Bitmap result = null;
		
		CommonFile fdThumb = new CommonFile(element);
		boolean bLogin = true;
		
		if (bLogin) {
			InputStream isThumb = fdThumb.getInputStream();
			if (isThumb != null) {				 
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;				
				BitmapFactory.decodeStream(isThumb, null, opt);
				try {
					isThumb.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				int nW = opt.outWidth;
				int nH = opt.outHeight;
				int nSW = 1, nSH = 1;
				if (nW > nWidth) {
					nSW = nW / nWidth;
				}
				if (nH > nHeight) {
					nSH = nH / nHeight;
				}
				
				// Same scale rule as the DLNA thumbnail: the smaller per-axis factor wins. For
				// example, 3000x2000 into 300x300 gives nSW=10 and nSH=6, so the image decodes at
				// 1/6 size.
				int nScale = (nSW > nSH) ? nSH : nSW;
				
				BitmapFactory.Options optThumb = new BitmapFactory.Options();
				optThumb.inSampleSize = nScale;
				// The bounds pass consumed the first stream, so a new one is opened. If that
				// returns null, a second attempt goes through a fresh CommonFile on the same
				// element.
				isThumb = fdThumb.getInputStream();
				if (isThumb == null) {
					CommonFile fdThumb1 = new CommonFile(element);
					isThumb = fdThumb1.getInputStream();
				}
				if (isThumb != null) {					
					result = BitmapFactory.decodeStream(isThumb, null, optThumb);
					try {
						isThumb.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
			} 
		}

		return result;
	}
	
	/**
	 * Get the thumbnail from video
	 * @param element indicate the video
	 * @param nWidth Thumb width
	 * @param nHeight Thumb height
	 */
	private Bitmap getVideoThumb(UniversalElement element, int nWidth, int nHeight) {
		
		Bitmap result = null;

		if ((element.path != null) && (element.path.length() > 0)) {
			try {
				// MICRO_KIND selects the platform's small fixed-size video thumbnail, so nWidth
				// and nHeight are not used here.
				result = ThumbnailUtils.createVideoThumbnail(element.path, Thumbnails.MICRO_KIND);
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}
	
	/**
	 * Get the thumbnail from one meida file with the given width and height
	 * @param element indicate the specified meida file
	 * @param nWidth Thumb width
	 * @param nHeight Thumb height
	 */
	public Bitmap getThumb(UniversalElement element, int nWidth, int nHeight) {
		
		Bitmap result = null;

		if (element != null) {

			// DLNA elements are decided by account type before any extension check, because their
			// thumbnail comes over HTTP rather than from the file.
			if (element.szAccountType.equals("dlna://")) {
				result = getDLNAThumb(element, nWidth, nHeight);
			} else {
			
				switch (getMediaType(element)) {
					
					case THUMB_APK:
						result = getAPKThumb(element, nWidth, nHeight);
						break;
						
					case THUMB_AUDIO:
						result = getAudioThumb(element, nWidth, nHeight);
						break;
						
					case THUMB_PHOTO:
						result = getPhotoThumb(element, nWidth, nHeight);
						break;
						
					case THUMB_VIDEO:
						result = getVideoThumb(element, nWidth, nHeight);
						break;
						
					default:
						break;
				}
			}
		}
		return result;
	}

	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	/////////////////// INTERNAL FUNCITONS ///////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	
	private void generateError(CommonFile file) {
		CommonError error = file.getError();
		if (error.getStatus() == CommonError.Status.STATUS_AUTH_FAILURE)
			m_CommonError.setStatus(Status.STATUS_AUTH_FAILURE);
		else if (error.getStatus() == CommonError.Status.STATUS_AUTH_REQUIRE)
			m_CommonError.setStatus(Status.STATUS_AUTH_REQUIRE);
		else if (error.getStatus() == CommonError.Status.STATUS_OK)
			m_CommonError.setStatus(Status.STATUS_OK);
		else if (error.getStatus() == CommonError.Status.STATUS_OPEN_FAILURE)
			m_CommonError.setStatus(Status.STATUS_OPEN_FAILURE);
		else if (error.getStatus() == CommonError.Status.STATUS_FTP_PATH_FAILURE)
			m_CommonError.setStatus(Status.STATUS_FTP_PATH_FAILURE);
		else if (error.getStatus() == CommonError.Status.STATUS_FOLDER_EXIST)
			m_CommonError.setStatus(Status.STATUS_FOLDER_EXIST);
		else if (error.getStatus() == CommonError.Status.STATUS_FOLDER_ILLEGAL_CHAR)
			m_CommonError.setStatus(Status.STATUS_FOLDER_ILLEGAL_CHAR);
		else if (error.getStatus() == CommonError.Status.STATUS_FOLDER_EMPTY)
			m_CommonError.setStatus(Status.STATUS_FOLDER_EMPTY);
		else if (error.getStatus() == CommonError.Status.STATUS_FTP_CONN_ERROR)
			m_CommonError.setStatus(Status.STATUS_FTP_CONN_ERROR);
		else if (error.getStatus() == CommonError.Status.STATUS_SOCKET_EXCEPTION)
			m_CommonError.setStatus(Status.STATUS_SOCKET_EXCEPTION);
		else if (error.getStatus() == CommonError.Status.STATUS_IO_EXCEPTION)
			m_CommonError.setStatus(Status.STATUS_IO_EXCEPTION);
		else if (error.getStatus() == CommonError.Status.STATUS_FTP_CONN_CLOSED)
			m_CommonError.setStatus(Status.STATUS_FTP_CONN_CLOSED);
		else if (error.getStatus() == CommonError.Status.STATUS_UNKNOWN_HOST)
			m_CommonError.setStatus(Status.STATUS_UNKNOWN_HOST);
		else if (error.getStatus() == CommonError.Status.STATUS_DEST_EXIST)
			m_CommonError.setStatus(Status.STATUS_DEST_EXIST);
		else if (error.getStatus() == CommonError.Status.STATUS_RDONLY_ADD)
			m_CommonError.setStatus(Status.STATUS_RDONLY_ADD);
		else if (error.getStatus() == CommonError.Status.STATUS_RDONLY_RENAME)
			m_CommonError.setStatus(Status.STATUS_RDONLY_RENAME);
		else if (error.getStatus() == CommonError.Status.STATUS_RDONLY_DEL)
			m_CommonError.setStatus(Status.STATUS_RDONLY_DEL);
		else if (error.getStatus() == CommonError.Status.STATUS_RECURSIVE_OVER)
			m_CommonError.setStatus(Status.STATUS_RECURSIVE_OVER, file.getName(), String.valueOf(CommonFile.m_nMaximumRecursiveLevel));			
		else if(error.getStatus() == CommonError.Status.STATUS_INTERRUPT_COPY)
				m_CommonError.setStatus(Status.STATUS_INTERRUPT_COPY);
		else if(error.getStatus() == CommonError.Status.STATUS_DLNA_ENUMLATE_TIMEOUT)
					m_CommonError.setStatus(Status.STATUS_DLNA_ENUMLATE_TIMEOUT);
		else 
			m_CommonError.setStatus(Status.STATUS_ERROR_UNKNOW);
	}
	
	private THUMB_TYPE getMediaType(UniversalElement element) {
		
		THUMB_TYPE result = THUMB_TYPE.THUMB_UNSUPPORT;
		// The extension is everything from the last dot onward, including the dot, so ".mp3" has
		// length 4. Anything of 3 characters or fewer, such as ".gz", is reported as unsupported.
		int nDot = element.path.lastIndexOf(".");
		if (nDot >= 0) {
			String szExtension = element.path.substring(nDot);
			if ((szExtension != null) && (szExtension.length() > 3)) {
				// Matching is case-insensitive, so "IMG.JPG" and "img.jpg" both map to
				// THUMB_PHOTO.
				String szExtensionLower = szExtension.toLowerCase();
				if (szExtensionLower.equals(".jpg")) {
					result = THUMB_TYPE.THUMB_PHOTO;
				} 
				else if (szExtensionLower.equals(".png")) {
					result = THUMB_TYPE.THUMB_PHOTO;
				}
				else if (szExtensionLower.equals(".jpeg")) {
					result = THUMB_TYPE.THUMB_PHOTO;
				}			
				else if (szExtensionLower.equals(".avi")) {
					result = THUMB_TYPE.THUMB_VIDEO;
				} 
				else if (szExtensionLower.equals(".mp4")) {
					result = THUMB_TYPE.THUMB_VIDEO;
				}
				else if (szExtensionLower.equals(".3gp")) {
					result = THUMB_TYPE.THUMB_VIDEO;
				}				
				else if (szExtensionLower.equals(".mp3")) {
					result = THUMB_TYPE.THUMB_AUDIO;
				}
				else if (szExtensionLower.equals(".apk")) {
					result = THUMB_TYPE.THUMB_APK;
				}
			}
		}
		return result;
	}
}
