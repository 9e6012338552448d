/*
 * Deletes the first clipboard element on a background thread and reports progress and the result
 * through an Android Handler. A caller calls init to give the plugin service and file system, then
 * initNotification to set the handler and message codes, then del, which starts the thread. run
 * first counts the contents to fix the progress maximum, then resets the shared counters and
 * deletes through the file-system class matching the element's account type. Last, it posts a
 * finished or failure message. mBreaker is passed to both the counting and the deleting calls, so
 * interruptDelete can stop either stage.
 */
package valrevio.fileexplorer.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.fs.FtpFS;
import valrevio.fileexplorer.fs.LocalFS;
import valrevio.fileexplorer.fs.SambaFS;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.ElementInfo;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class DeleteThread extends ZeroThread {
	
	Context mContext = null;
	Handler m_Handler = null;
	
	/**
	 * Message codes posted to m_Handler; a code of zero or less is never sent.
	 */
	int m_nMessageInterrupted = 0;
	int m_nMessageFailure = 0;
	int m_nMessageFinished = 0;
	int m_nMessageProgressUpdate = 0;
	int m_nMessageProgressCounting = 0;
	/**
	 * Files plus folders found by the counting stage; zero until counting ends.
	 */
	long m_nMaxCounting = 0;
	private ZeroExplorerInterface m_PluginService = null;
	BaseFS m_FileFS = null;
	UniversalElement m_destElement = new UniversalElement();
	String m_szErr = "";;
	
	OperationBreaker mBreaker = new OperationBreaker();
	/**
	 * Filled by the counting stage, then reset and filled again by deletion, so getProgress climbs
	 * from zero toward getProgressMax.
	 */
	ElementInfo mDeletedInfo = new ElementInfo();
	
	public DeleteThread(Context context){
		mContext = context;
	}
	
	public CommonError getError(){
		return m_PluginService.getError();
	}

	public CommonError.Status getErrorStatus(){
		CommonError.Status status = CommonError.Status.STATUS_OK;
		if(m_PluginService!=null){
			CommonError err = m_PluginService.getError();
			if(err!=null) status = err.getStatus();
		}
		return status;
	}
	
	public void interruptDelete(){
		// Raises the flag that the counting and deleting calls receive, and also asks the plugin
		// service to interrupt.
		mBreaker.mInterrupt = true;
		m_PluginService.interruptCopy(true);
	}
	
	public String getErrorMessage(){
		String message = "";
		if(m_PluginService!=null) message = m_PluginService.getError().getMessage();
		return message;
	}
	
	public void sendMessage(int msg){
		// Codes left at zero act as off, so a caller can skip any notification.
		if(m_Handler!=null && msg > 0){
			Message message = new Message();
			message.what = msg;
			m_Handler.sendMessage(message);
		}
	}
	
	public void init(ZeroExplorerInterface m_Service, BaseFS fs){
		m_PluginService = m_Service;
		m_FileFS = fs;
	}
	
	public String getProgressPath(){
		String szResult = "";
		if(mDeletedInfo!=null){
			szResult = mDeletedInfo.countingPath;
		}
		return szResult;
	}
	
	public long getProgress(){
		return mDeletedInfo.lFileCount +  mDeletedInfo.lFolderCount;
	}

	public long getProgressMax(){
		return m_nMaxCounting;
	}
	
	public long getCountingMax(){
		// Returns the same sum as getProgress; while counting runs, this is the number of items
		// counted so far.
		return mDeletedInfo.lFileCount +  mDeletedInfo.lFolderCount;
	}
	
	public void initNotification(Handler handler, int nMsgInterrupted,int nMsgFinished, int nMsgFailure, int nMsgUpdate, int nMsgCounting){
		m_Handler = handler;
		m_nMessageInterrupted = nMsgInterrupted;
		m_nMessageFinished = nMsgFinished;
		m_nMessageFailure = nMsgFailure;
		m_nMessageProgressUpdate = nMsgUpdate;
		m_nMessageProgressCounting = nMsgCounting;
	}	
	
	public void del(UniversalElement element){
		// The element argument is not used; the target is always clipboard element 0.
		if(m_FileFS==null || m_FileFS.getNumClipBoardElements()<=0) return;

		m_destElement = m_FileFS.getClipBoardElements(0);
		start();
	}

	@Override
	public void run() {
		mBreaker.mInterrupt = false;
		// With an empty path, no result message is posted at all.
		if(m_destElement.path.length()>0){
			mDeletedInfo.reset();
			m_nMaxCounting = 0;
			if(m_FileFS!=null){
				m_FileFS.countDeleteContents(m_PluginService, mBreaker, mDeletedInfo, m_Handler, m_nMessageProgressCounting);
			}
			m_nMaxCounting = mDeletedInfo.lFileCount + mDeletedInfo.lFolderCount;
			boolean bResult = false;
			// If counting was interrupted, bResult stays false and the failure code is posted.
			if(!mBreaker.mInterrupt){
				this.mDeletedInfo.reset();
				bResult = delete(m_destElement, m_Handler, m_nMessageProgressUpdate, mDeletedInfo);
			}
			
			SystemClock.sleep(200);
			if(!bResult){
				this.sendMessage(m_nMessageFailure);
			} else {
				this.sendMessage(m_nMessageFinished);
			}
		}
		
		// Clears the flag after every run, even one that was interrupted.
		mBreaker.mInterrupt = false;
	}

	private boolean delete(UniversalElement delElement, Handler msgProgressHandler, int msgUpdateProgress,
		ElementInfo deletedInfo) {

		boolean bResult = false;
		// The account type picks the class that m_FileFS is cast to; a type not listed here leaves
		// the result false.
		UniversalElement.AccountType type = delElement.getAccountType();

		switch (type) {
		case ACCOUNT_LOCAL:
			LocalFS localFS = (LocalFS) m_FileFS;
			if (localFS != null) {
				bResult = localFS.delete(mBreaker,
						msgProgressHandler, msgUpdateProgress, deletedInfo);
			}
			break;

		case ACCOUNT_SAMBA:
			SambaFS smbFS = (SambaFS) m_FileFS;
			if (smbFS != null) {
				bResult = smbFS.delete(mBreaker,
						msgProgressHandler, msgUpdateProgress, deletedInfo);
			}
			break;

		case ACCOUNT_FTP:
			FtpFS ftpFS = (FtpFS) m_FileFS;
			if (ftpFS != null) {
				bResult = ftpFS.delete(mBreaker,
						msgProgressHandler, msgUpdateProgress, deletedInfo);
			}
			break;

		case ACCOUNT_DROPBOX:
			DropboxFS dropboxFS = (DropboxFS) m_FileFS;
			if (dropboxFS != null) {
				bResult = dropboxFS.delete(mBreaker,
						msgProgressHandler, msgUpdateProgress, deletedInfo);
			}
			break;

		}

		// On failure, the file system's error text is kept in m_szErr.
		if (bResult == false && m_FileFS != null) {
			m_szErr = m_FileFS.getErrorMsg();
		}

		return bResult;
	}	

}
