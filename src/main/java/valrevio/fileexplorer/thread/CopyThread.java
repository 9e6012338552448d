/*
 * Runs a copy or move of the selected sources to one destination on a background thread, and
 * reports to the UI through Handler messages. Callers set it up with init, initNotification,
 * initBreaker and addSource, then call copy(dest), which takes the wake lock and starts the
 * thread. run totals the bytes, does a fake pass to detect conflicts, and may block in
 * waitForConfirm until another thread calls setCopyConfirmd. It then runs the real copy, posts
 * finished or failure, and releases the lock. The UI polls getProgress, getBPS and getProgressPath
 * while it runs.
 */
package valrevio.fileexplorer.thread;

import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.TimerTask;

import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.R;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class CopyThread extends ZeroThread{
	
	FileExplorerConnectiveActivity m_Activity = null;
	
	Handler mHandler = null;
	int mMessageProgress = 0;
	int mMessageFailure = 0;
	int mMessageFinished = 0;
	int mMessageMaxCalculate = 0;
	int mMessageConfirm = 0;
	int mMessageAbort = 0;
	PowerManager.WakeLock	mWakeLock = null;
	
	private ZeroExplorerInterface		mPluginService = null;
	BaseFS		mFileFS = null;
	UniversalElement mDestElement = new UniversalElement();
	/**
	 * Filled by addSource and used only for the byte total; the copy itself reads the BaseFS
	 * clipboard.
	 */
	ArrayList<UniversalElement>	mSourcesList = new ArrayList<UniversalElement>();
	boolean	mMove = false;
	
	long		mMaxProgress = 0;
	long		mBPS = 0;
	long		mLastProgress = 0;
	long		mLastProgressTime = 0;
	
	OperationBreaker	mBreaker = null;
	
	String		mProgressStatusMsg = "";
	
	public enum CopyStatus{
		WAIT_CONFIRM,
		COPY_FORCE,
		COPY_ABORT,
	}
	/**
	 * Set to COPY_FORCE at the start of run, to WAIT_CONFIRM while blocked for the user, and to
	 * the user's choice by setCopyConfirmd.
	 */
	CopyStatus	mCopyStyle = CopyStatus.WAIT_CONFIRM;
	
	String m_ConfirmMessage = "";
	
	String m_szErr = null;
	public CopyThread(FileExplorerConnectiveActivity activty) {
		super();
		m_Activity = activty;
	}
	public boolean getMoveFlag(){
		return mMove;
	}
	public int getCopyCount(){
		return 0;
	}
	public ArrayList<UniversalElement> getSelectList(){
		return mSourcesList;
	}
	public void resetSelectList(){
		mSourcesList.clear();
	}
	
	private long countClipBoardBytes(){
		// Adds each source's nSize. For folders it also adds the service's countSize, so folder
		// contents count toward the progress maximum.
		long lResult = 0;
		if(mSourcesList != null && mSourcesList.size() > 0){
			int nItems = mSourcesList.size();
			for(int i=0;i<nItems;i++){
				UniversalElement elem = mSourcesList.get(i);
				if(elem != null){
					lResult += elem.nSize;
					if(elem.type == UniversalElement.ElementType.TYPE_FOLDER && mPluginService != null){
						long folderSize = mPluginService.countSize(elem);
						lResult += folderSize;
					}
				}
			}
		}
		return lResult;
	}
	
	public long getProgressMax(){
		return mMaxProgress;
	}
	
	public CommonError.Status getErrorStatus(){
		CommonError.Status error = CommonError.Status.STATUS_OK;
		if(mPluginService != null){
			CommonError err = mPluginService.getError();
			if(err != null){
				error = err.getStatus();
			}
		}
		return error;
	}
	
	public String getErrorMessage(){
		String error = "";
		if(mPluginService != null){
			error = mPluginService.getError().getMessage();
		}
		return error;
	}
	
	
	public void sendMessage(int what){
		// Message ids of zero or less mean the notification was not configured, and they are
		// ignored.
		if(mHandler != null && what > 0){
			Message msg = new Message();
			msg.what = what;
			mHandler.sendMessage(msg);
		}
	}
	
	public void init(ZeroExplorerInterface service, BaseFS fileFS, boolean bMove){
		mPluginService = service;
		mFileFS = fileFS;
		mMove = bMove;
	}
	
	public long getProgress(){
		// Combines the service's current progress with the byte count already finished by BaseFS.
		long lProgress = 0;
		
		if(mPluginService != null){		
			lProgress = mPluginService.getProgress();
		}
		lProgress += mFileFS.getCopyCnt();
		
		long lCurrentTime = SystemClock.uptimeMillis();
		// The rate is skipped on the first poll after a reset, when either previous value is zero.
		// For example, 1,000,000 bytes at 2000 ms and then 1,500,000 at 2500 ms gives
		// 500,000*1000/500 = 1,000,000 bytes per second.
		if(lProgress > mLastProgress && lCurrentTime > mLastProgressTime && mLastProgress > 0 && mLastProgressTime > 0){
			mBPS = (lProgress - mLastProgress) * 1000 / (lCurrentTime - mLastProgressTime);
		}
		mLastProgress = lProgress;
		mLastProgressTime = lCurrentTime;
		
		return lProgress;
	}
	
	public long getBPS(){
		return mBPS;
	}
	
	public String getProgressPath(){		
		String szResult = "";
		if(mProgressStatusMsg != null && mProgressStatusMsg.length() > 0)
			szResult = mProgressStatusMsg;
		else if(mFileFS != null)
			szResult = mPluginService.getProgressPath();
		return szResult;
	}
	
	@Override
	public void interrupt(boolean bInterrupt){
		// mInterrupted is false while the service's interruptCopy runs and true once it returns.
		mInterrupt = bInterrupt;
		if(mPluginService != null){
			mInterrupted = false;
			mPluginService.interruptCopy(bInterrupt);
			mInterrupted = true;
		}
		
	}
	
	public void initNotification(Handler handler, int nMsgProgress, int nMsgFinished, int nMsgFailure, int nMsgCalcProgress, int msgConfirm, int nMsgAbort, PowerManager.WakeLock wakelock){
		mHandler = handler;
		mMessageProgress	= nMsgProgress;
		mMessageFinished	= nMsgFinished;
		mMessageFailure		= nMsgFailure;
		mMessageMaxCalculate	= nMsgCalcProgress;
		mMessageConfirm		= msgConfirm;
		mMessageAbort		= nMsgAbort;
		mWakeLock			= wakelock;
	}
	
	public void addSource(FileWraper fileWraper){
		if(fileWraper != null && fileWraper.getClipBoardSize() > 0){
			int nNum = fileWraper.getClipBoardSize();
			for(int i=0;i<nNum;i++){
				UniversalElement elem = fileWraper.getClipBoardItem(i);
				mSourcesList.add(elem);
			}
		}
	}
	
	public void initBreaker(OperationBreaker breaker){
		mBreaker		= breaker;
	}
	
	public void copy(UniversalElement destPath){
		mDestElement = destPath;
		setWakeLock(true);
		start();
	}
	
	private void setWakeLock(boolean bLock){
		if(mWakeLock != null){
			if(bLock){
				mWakeLock.acquire();
			}else{
				if(mWakeLock.isHeld()){
					mWakeLock.release();
				}
			}
		}
	}
	
	private boolean isCopyConfirm(){
		boolean result = false;
		if(mCopyStyle == CopyStatus.WAIT_CONFIRM)
			result = true;
		return result;
	}
	
	public void setCopyConfirmd(CopyStatus style){
		
		// The thread is woken only when it was waiting and the new style ends the wait, so
		// repeated calls do not notify again.
		boolean bConfirmed = isCopyConfirm() && style != CopyStatus.WAIT_CONFIRM;
		mCopyStyle = style;
		if( bConfirmed ){
			sendNotifyForConfirmed();
		}
	}
	
	public boolean isCopyConfirmed(){
		boolean result = true;
		if(mCopyStyle == CopyStatus.WAIT_CONFIRM)
			result = false;
		return result;
	}
	
	public String getConfirmMsg(){
		return m_ConfirmMessage;
	}
	
	public void setProgressMessage(String msg){
		mProgressStatusMsg = msg;
	}
	
    @Override
    public void run(){
    	// Forcing COPY_FORCE here makes isCopyConfirmed true unless a conflict prompt is pending.
    	mInterrupt = false;
    	mInterrupted = false;
    	mCopyStyle = CopyStatus.COPY_FORCE; // Force copy
    	// With an empty destination path, nothing is copied and no finished or failure message is
    	// sent; only the wake lock is released.
    	if(mDestElement.path.length() > 0){
    		
        	setProgressMessage("Collect all require informations of copy data...\n");
    		mMaxProgress = countClipBoardBytes();
    		sendMessage(mMessageMaxCalculate);
    		mLastProgress = 0;
    		mLastProgressTime = 0;
    		mBPS = 0;
    		mFileFS.resetCopyCnt();

    		setProgressMessage("Preparing copy data...\n");
        	boolean bResult = true, bGoCopy = true;
    		int nCopyStyle = 0;
    		//need to check sources and dest.
    		bResult = mFileFS.fakeCopy(mDestElement, mBreaker, mMove, mHandler, mMessageProgress);
    		if(!bResult){
				CommonError err = mFileFS.getError();
				bGoCopy = false; // not GoCopy as default
    			// Only existing-destination errors lead to a prompt. Any other fake-pass failure
    			// skips the copy and reports failure.
    			if(err.getStatus() == CommonError.Status.STATUS_DEST_EXIST || err.getStatus() == CommonError.Status.STATUS_FOLDER_EXIST){
    				UniversalElement errElement = mFileFS.getErrorElement();
    				m_ConfirmMessage = "";
    				if(errElement != null){
    					m_ConfirmMessage = "[" + errElement.name + "]\n";
    				}

    				m_szErr = mPluginService.getError().getMessage();
    				// These two service messages mark a file and folder name clash. That case gets
    				// an abort notice instead of an overwrite prompt, but it still waits for a
    				// reply.
    				if(m_szErr.equals("the source file and the destination folder got same name!")
    						|| m_szErr.equals("the destination folder and the source file got same name!")){
    					if(m_Activity != null)
    						m_ConfirmMessage += m_Activity.getString(R.string.alert_msg_file_folder_name_duplicate);
    					else
    						m_ConfirmMessage += "the source file/folder got same name with dest folder/file, not support this operation!";
    					sendMessage(mMessageAbort);
    				}else{
    					if(m_Activity != null)
    						m_ConfirmMessage += m_Activity.getString(R.string.alert_msg_dest_exist_overwrite);
    					else
    						m_ConfirmMessage += "Item(s) already exist, would you like to overwrite it/all?";
    					sendMessage(mMessageConfirm);
    				}
    				// Blocks until setCopyConfirmd is called. Only COPY_FORCE then runs the real
    				// copy in overwrite style 1; any other reply reports failure.
    				waitForConfirm();
    				if(mCopyStyle == CopyStatus.COPY_FORCE){
    		    		nCopyStyle = 1; // force copy
    		    		bGoCopy = true;
    				}
    			}
    		}
    		if(bGoCopy){
    	    	setProgressMessage("");
    			bResult = mFileFS.copy(mDestElement, mBreaker, mMove, nCopyStyle, mHandler, mMessageProgress);
    		}
    		// A copy that returned true but was interrupted still counts as a failure.
    		if(bResult && mInterrupt != true)
    			sendMessage(mMessageFinished);
    		else
    			sendMessage(mMessageFailure);
    	}
    	mInterrupt = false;
    	setWakeLock(false);
    }
    
    
    public class NotifyProgressTimer extends TimerTask {
        /**
         * Posts the progress message each time the timer fires.
         */
        @Override
        public void run(){
           sendMessage(mMessageProgress);
        }
    }

	private void waitForConfirm() {
		// The style is set to WAIT_CONFIRM before blocking so that setCopyConfirmd sees a pending
		// wait and issues the notify.
		setCopyConfirmd(CopyStatus.WAIT_CONFIRM);
		waitForObjectNotify();
	}
	
	private void sendNotifyForConfirmed(){
		launchForObjectNotify();
	}
}
