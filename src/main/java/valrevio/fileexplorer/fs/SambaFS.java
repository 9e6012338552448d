/*
 * Exposes a network share, reached through a ZeroExplorerInterface service, as a BaseFS for
 * listing, copying, deleting, renaming and folder creation. login authenticates and keeps a
 * duplicate of the element in mCurrentElement. update, rename and create then reuse that element
 * as a template, so its account fields go with each request. copy and delete walk the clipboard
 * elements held by BaseFS, and copy re-authenticates per item. Failures are copied from the
 * service into m_Error, or into m_szErrMsg for update.
 */
package valrevio.fileexplorer.fs;

import android.os.Handler;

import valrevio.fileexplorer.ZeroErrorMessage;
import valrevio.fileexplorer.thread.ZeroThread;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.ElementInfo;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class SambaFS extends BaseFS {
	
	/**
	 * Text set by update and create and returned by getErrorMsg; update fills it with a fixed
	 * message per error status.
	 */
	public String m_szErrMsg = null;

	public SambaFS(FileWraper fileWraper, ZeroExplorerInterface service, ZeroErrorMessage msgmgr) {
		super(fileWraper, service, msgmgr);
	}

	@Override
	public boolean login(UniversalElement element){
		boolean bResult = false;
		bResult = super.login(element);
		if(m_Service != null){
			if(!m_Service.initAuth(element)){
				m_Error = m_Service.getError();
			}else{
				mCurrentElement = element.duplicate();
			}
		}
		return bResult;
	}
	
	@Override
	public int update(){
		int nResult = -1;
		m_FileWraper.EnableThumbnail(false);
		if(mCurrentElement != null && m_FileWraper != null && m_Service != null){
			// A non-negative result is the entry count; the entries are then read back by index 0
			// to nResult-1.
			nResult = m_Service.enumlate(mCurrentElement);
			if(nResult < 0){
				m_Error = m_Service.getError();
				CommonError.Status	error = m_Error.getStatus();
				if(error == CommonError.Status.STATUS_AUTH_FAILURE ||
						error == CommonError.Status.STATUS_ERROR_UNKNOW ){
					if(mCurrentElement != null)
						m_Service.initAuth(mCurrentElement);
					nResult = m_Service.enumlate(mCurrentElement);
				}
			}
			if(nResult >= 0){
				sleep(100);
				m_FileWraper.cleanAll();
				sleep(100);
				// Null entries are skipped, so the list can hold fewer than nResult items.
				for(int i=0;i<nResult;i++){
					UniversalElement elem = m_Service.getElement(i);
					if(elem != null){
						m_FileWraper.addItem(elem);
					}
				}
			}else{
				m_Error = m_Service.getError();
				CommonError.Status	error = m_Error.getStatus();
				// Maps the status to fixed text. Any other status uses the service's own message.
				if(error == CommonError.Status.STATUS_AUTH_FAILURE){
					m_szErrMsg = "AUTH FAIL, PLEASE CHECK YOUR ACCESS PERMISSION!";
				}else if( error == CommonError.Status.STATUS_ERROR_UNKNOW ){
					m_szErrMsg = "UNKNOWN ERROR, PLEASE CHECK SD5!";
				}else if(error == CommonError.Status.STATUS_AUTH_REQUIRE){
					m_szErrMsg = "NEED AUTH!";
				}else{
					m_szErrMsg = m_Error.getMessage();
				}
				nResult = -1;
			}
		}else{
			m_szErrMsg = "m_Path/mFileWraper/m_Service is null, please check it!";
			nResult = -1;
		}
		return nResult;
	}

	@Override
	public boolean fakeCopy(UniversalElement destPath, ZeroThread.OperationBreaker pBreaker, boolean bMove, Handler msgProgressHandler, int msgUpdateProgress){
		boolean bResult = false;
		
		bResult = copy(destPath, pBreaker, bMove, UniversalElement.CopyStyleFake, msgProgressHandler, msgUpdateProgress);
		
		if(!bResult){
			m_Error = m_Service.getError();
		}
		return bResult;
	}
	@Override
	public boolean copy(UniversalElement destPath, ZeroThread.OperationBreaker pBreaker, boolean bMove, int nCopyStyle, Handler msgProgressHandler, int msgUpdateProgress ){
		boolean bResult = false;
		if(m_Service != null && mClipBoardElements != null && mClipBoardElements.size() >= 1){
			long nResult = 0;
			int nNum = mClipBoardElements.size();			
			for(int i=0;i<nNum;i++){
				UniversalElement elemItem = mClipBoardElements.get(i);
				// Each item is duplicated into mCurrentElement and authenticated before copying,
				// so mCurrentElement ends as the last item processed.
				mCurrentElement = elemItem.duplicate();
				if(mCurrentElement != null)
					m_Service.initAuth(mCurrentElement);
				nResult = m_Service.copyFile(elemItem, destPath, pBreaker, nCopyStyle, bMove, msgProgressHandler, msgUpdateProgress, 0, 0);
				if(nResult >= 0){
					// Adds each item's count to the running total that CopyThread reads for
					// progress. For example, results of 100 and then 50 add 150.
					m_nCopyCnt += nResult;
				}else{
					if(nCopyStyle == UniversalElement.CopyStyleFake)
						m_ErrorElement = elemItem;
					break;
				}
				
				if(nCopyStyle != UniversalElement.CopyStyleFake){
					CommonError err = m_Service.getError();
					// For a real move, the source is deleted only after the service reports
					// success.
					if(bMove && err.getStatus() == CommonError.Status.STATUS_OK){
						m_Service.deleteFile(elemItem, null, 0, null);
						m_Service.removeFolder(elemItem);
					}else if( bMove && err.getStatus() == CommonError.Status.STATUS_RECURSIVE_OVER ){
						m_Service.deleteFile(elemItem, null, 0, null);
						// Puts back the error read before the delete, so callers still see
						// STATUS_RECURSIVE_OVER.
						m_Service.setError(err);
					}
				}
			}
			if(nResult >= 0)
				bResult = true;
		}
		return bResult;
	}

	public boolean move(String source, String dest){
		return true;
	}

	@Override
	public boolean move(String dest){
		boolean bResult = true;
		// move in folder.
		
		return bResult;
	}
	
	@Override
	public boolean rename(String source, String dest){
		boolean bResult = false;

		if(m_Service != null){
			// Source and destination start as copies of mCurrentElement so they keep its account
			// fields; only the path is replaced. When mCurrentElement is null, empty elements are
			// used.
			UniversalElement elemSrc = new UniversalElement();
			if(mCurrentElement != null)
				elemSrc = mCurrentElement.duplicate();
			elemSrc.path = source;
			
			UniversalElement elemDest = new UniversalElement();
			if(mCurrentElement != null)
				elemDest = mCurrentElement.duplicate();
			elemDest.path = dest;
			
			bResult = m_Service.rename(elemSrc, elemDest);
			if(!bResult){
				m_Error = m_Service.getError();
			}
		}
		return bResult;
	}
	
	@Override
	public boolean delete(ZeroThread.OperationBreaker pBreaker, Handler msgProgressHandler, int msgUpdateProgress, ElementInfo elemInfo){
		boolean bResult = false;
		
		if(m_Service != null && mClipBoardElements != null && mClipBoardElements.size() >= 1){
			bResult = true;
			int nNum = mClipBoardElements.size();
			UniversalElement elemSource = null;
			// Stops before the next item once the breaker is interrupted, or at the first failed
			// delete. An interrupt before any failure still returns true.
			for(int i=0;i<nNum;i++){				
				if(pBreaker.mInterrupt == true){
					break;
				}
				elemSource = mClipBoardElements.get(i);
				bResult = m_Service.deleteFile(elemSource, msgProgressHandler, msgUpdateProgress, elemInfo);
				if(!bResult){
					break;
				}
			}
			if(!bResult){
				String msgError = m_Service.getError().getMessage();
				setErrorMsg(msgError);
			}
		}
		return bResult;
	}
	
	@Override
	public boolean create(String path){
		boolean bResult = false;
		// Clears any earlier error so a success leaves no stale status or message.
		m_Error.setStatus(CommonError.Status.STATUS_OK);
		m_szErrMsg = "";
		if(m_Service == null){
			bResult = false;
		}else{
			UniversalElement destPath = new UniversalElement();
			if(mCurrentElement != null){
				destPath = mCurrentElement.duplicate();
				// Re-authenticates only when the current element carries a user name or password.
				if( destPath.szAccountUser.length() > 0 ||
					destPath.szAccountPassword.length() > 0){
					m_Service.initAuth(destPath);
				}
			}
			destPath.path = path;
			bResult = m_Service.createFolder(destPath);
			if(!bResult){
				m_Error = m_Service.getError();
			}
		}
		return bResult;
	}
	
	@Override
	public String getErrorMsg(){
		return m_szErrMsg;
	}

	@Override
	public long search(String path, String filter){
		long nResult = 0;
		return nResult;
	}
	
	@Override
	public boolean countDeleteContents(ZeroExplorerInterface explorerInterface, ZeroThread.OperationBreaker pBreaker, 
														ElementInfo elemInfo, Handler msgProgressHandler, int msgUpdateProgress){
		boolean bResult = false;
		int nNum = getNumClipBoardElements();
		if(nNum > 0 && explorerInterface != null){
			for( int i = 0 ; i < nNum && (pBreaker == null || pBreaker.mInterrupt != true) ; i++ ){
				UniversalElement elem = getClipBoardElements(i);
				explorerInterface.getElementInfo(elem, elemInfo, msgProgressHandler, msgUpdateProgress);			
			}
			bResult = true;
		}
		return bResult;
	}
	@Override
	public long countSelectedSize(){
		long lResult = 0;
		UniversalElement tempElement = null;
		int nNum = m_FileWraper.getClipBoardSize();
		for(int i=0;i<nNum;i++){
			tempElement = m_FileWraper.getClipBoardItem(i);
			if(tempElement != null){
				lResult += tempElement.nSize;
			}
		}
		
		return lResult;
	}
}
