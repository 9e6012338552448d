package valrevio.fileexplorer.fs;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import valrevio.base.packages.threads.ZeroBaseThread;
import valrevio.fileexplorer.ZeroErrorMessage;
import valrevio.fileexplorer.thread.ZeroThread;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.ElementInfo;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

/**
 * Base File System.
 * Parent of all zero explorer file system management.
 *
 */
public abstract class BaseFS{
	static final int MessageSuccess = 1001;
	static final int MessageFailure = 1002;	
	static final String m_InvalidChars = "*/?"; // characters not allowed in names.
	protected FileWraper m_FileWraper = null;
	
	ZeroExplorerInterface m_Service = null; // global service
	ArrayList<UniversalElement>	mClipBoardElements = new ArrayList<UniversalElement>(); // copied clipboard elements.
	public UniversalElement mCurrentElement = null;
	UpdateThread m_threadUpdate = new UpdateThread();
	
	Handler	m_AsyncHandler 		= null; // callback.
	int		m_nAsyncMsgSuccess 	= 0;
	int		m_nAsyncMsgFailure 	= 0;
	
	long m_nCopyCnt = 0;
	public String		m_szErrMsg 	= ""; 	// error message.
	public CommonError 	m_Error 		= new CommonError();
    UniversalElement     m_ErrorElement     = null;
    
	// first visible position in ListView.
	int mFirstVisiblePos = 0;
	
	// error handler.
	ZeroErrorMessage mErrorMgr = null;
	
	/**
	 * Constructor.
	 */
	public BaseFS(FileWraper fw, ZeroExplorerInterface service, ZeroErrorMessage errMessage){
		m_FileWraper = fw;
		m_Service = service;
		mErrorMgr = errMessage;
	}
	
	/**
	 * check characters those are invalid.
	 * @param szName full name.
	 * @return invalid character position, or -1 if none.
	 * if the name consists only of spaces, the number of spaces.
	 */
	public static long checkInvalidChar(String szName){
		long nresult = -1;
		
		int nLength  = szName.length();
		int nSpaces  = 0; // continuous white spaces.
		
		for ( int i = 0; i < nLength; i ++ ) {
			String character = szName.substring(i, i + 1);
			
			// 참이면 유효하지 않은 글자를 찾았을 때
			if ( m_InvalidChars.indexOf(character) >= 0 ){
				nresult = i;
				break;
			}
			
			if ( character.equals(" ") == true ){
				nSpaces++;
			}
		}
		
		// only space.
		if ( nSpaces == nLength){
			nresult = nSpaces;
		}
		
		return nresult;
	}
	
	/// get account.
	public UniversalElement getAccount(){
		return mCurrentElement;
	}
	
	/// reset error message.
	public void resetErrorMsg(){
		m_szErrMsg = "";
	}
	
	/**
	 * get number of clipboard file list
	 * information that is copyed/cut
	 */
	public int getNumClipBoardElements(){
		int nResult = 0;
		
		if ( mClipBoardElements != null ){
			nResult = mClipBoardElements.size();
		}
		
		return nResult;
	}
	
	/**
	 * get element from clipboard.
	 * @param nIndex position of element.
	 * @return selected element.
	 */
	public UniversalElement getClipBoardElements(int nIndex){
		UniversalElement uniRet = null;
		
		if ( mClipBoardElements != null ){
			// A negative index passes this size check and makes get throw.
			if ( mClipBoardElements.size() > nIndex ){
				uniRet = mClipBoardElements.get(nIndex);
			}
		}
		
		return uniRet;
	}
	
    	
	/**
	 * copy elements in file wraper to clip board.
	 */
	public void duplicateClipBoard(){
		
		// copies are kept so that the file wraper clipboard can be cleared independently.
		mClipBoardElements.clear(); // clear clip board
		
		if ( m_FileWraper != null ){
			if ( m_FileWraper.getClipBoardSize() > 0 ){
				int nNum = m_FileWraper.getClipBoardSize();
				
				for ( int i = 0; i < nNum; i ++ ) {
					UniversalElement uniTemp = m_FileWraper.getClipBoardItem(i); 
					// Each item is copied, so later changes to the wraper's items do not affect
					// this clipboard.
					UniversalElement duplicate = new UniversalElement(uniTemp);
					mClipBoardElements.add(duplicate);
				}
			}
		}
	}
	
	public String showDebugMessage(){
		return "there are " + mClipBoardElements.size() + " items included in clip board.";
	}
	
	// set error message.
	protected void setErrorMsg(String msg){
		m_szErrMsg = msg;
	}
	
	// get error message.
	public String getErrorMsg(){
		return m_szErrMsg;
	}
	
	/**
	 * copy file/folder.
	 * @param destination 
	 * @param breaker flag breaks the coping operation.
	 * @param handler send back message(copied, processing);
	 * @param nMessage handle message id;
	 * @return true if success.
	 */
	public abstract boolean copy(UniversalElement destination, ZeroThread.OperationBreaker breaker, boolean bMove, int copyStyle, Handler handler, int nMessage);
	
	// paste elements registered in clipboard.
	// destination path.
	public abstract boolean move(String szPath);
	
	/**
	 * create dummy file without writing dummy data.
	 */
	public abstract boolean fakeCopy(UniversalElement destination, ZeroThread.OperationBreaker breaker, boolean bMove, Handler handler, int nMessage);
	
	// get file list.
	public abstract int update();
	
	public abstract boolean create(String name);
	public abstract boolean delete(ZeroThread.OperationBreaker breaker, Handler handler, int nMessage, ElementInfo info);
	public abstract boolean rename(String source, String dest);
	public abstract long search(String path, String key);
	public abstract boolean  countDeleteContents 	(ZeroExplorerInterface service, ZeroThread.OperationBreaker breaker, ElementInfo stat, Handler msgHandler, int nMessage);
	public abstract long countSelectedSize();

	// set message handling.
	public void initAsync(Handler handler, int nSuccess, int nFailure){
		m_AsyncHandler = handler;
		m_nAsyncMsgSuccess = nSuccess;
		m_nAsyncMsgFailure = nFailure;
	}
	
	// set current account.
	public boolean login(UniversalElement mAccount){
		boolean bResult = true;
		if ( mAccount != null ){
			mCurrentElement = mAccount.duplicate();
		}
		
		return bResult;
	}
	
	/**
	 * callback for Message of zero service.
	 * more branch can be add.
	 */
	Handler m_MessageHandler = new Handler(){
		 /** Gets called on every message that is received. */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageSuccess:
				
				if ( m_AsyncHandler != null ) {
					Message message = new Message();
								
					message.what = m_nAsyncMsgSuccess;
					m_AsyncHandler.sendMessage(message);
				}

				break;
			case MessageFailure:					
				if ( m_AsyncHandler != null ) {
					Message message = new Message();
							
					message.what = m_nAsyncMsgFailure;
					m_AsyncHandler.sendMessage(message);
				}
				break;
			default:
				break;
			}
		}
	};
	
	// true while the update thread is running
	public boolean isUpdateRunning(){
		boolean bResult = false;
		
		if ( m_threadUpdate != null ){
			bResult = m_threadUpdate.isRunning();
		}
		
		return bResult;
	}
		
	// go to
	// path include Account = depth 0
	public boolean go( UniversalElement path ){
		boolean bResult = false;
		
		if ( m_threadUpdate != null ) {
			// While an update is still running, the call only interrupts it and returns false, so
			// the caller has to call go again.
			if ( m_threadUpdate.isRunning() == true ) {
				m_threadUpdate.interrupt();
				bResult = false;
			}else{
				m_threadUpdate.registeCallback(m_MessageHandler, MessageSuccess, MessageFailure);
				// path is dereferenced here before the null check below, so a null path throws at
				// this point.
				mCurrentElement = path.duplicate();
				// An element with an empty account address clears authentication by passing an
				// empty element.
				if ( (path != null) && (path.szAccountAddress.length() > 0)){
					m_Service.initAuth(path);
				}else{
					m_Service.initAuth(new  UniversalElement());
				}
				
				m_threadUpdate.begin();
				
				bResult = true;
			}
		}
		return bResult;
	}
	
	/**
	 * sleep current thread.
	 * @param nSleep sleep time in millisecond.
	 */
	public void sleep(int nSleep){
		try {
			Thread.sleep(nSleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/** generate a new string append defined name under defined path.
	 * */
	public static String appendSubFolder(String szPath, String szFile){
		String szResult = "";
		
		if ( (null != szPath) && (szPath.length() >= 1)){
			if ( (null != szFile) && (szFile.length() >= 1)){
				// Adds a separator only if the path does not already end with one. Example: "/a"
				// and "/b" give "/a/b".
				if ( szPath.lastIndexOf("/") != (szPath.length() - 1) ) {
					szPath += "/";					
				}
				
				if ( szFile.indexOf("/") == 0){
					szFile = szFile.substring(1);
				}
				
				szResult = szPath + szFile;
			}
		}
		
		return szResult;
	}
	
	/*
	 * Generate parent path of current path, regardless upper depth existence.*/
	public static String getParent(String szPath){
		String szResult = "";
		
		if ( (null != szPath) && (szPath.length() > 0) ){
			int nSlash = szPath.lastIndexOf("/");
			int nMax = szPath.length() - 1;
			
			if ( nSlash > 0 ){
				szResult = szPath.substring(0, nSlash);
				
				if ( nSlash == nMax ){ // if last slash is at last position
					nSlash = szResult.lastIndexOf("/");
					
					if ( nSlash > 0 ){
						szResult = szResult.substring(0, nSlash);
					}
				}
			}
		}
		
		return szResult;
	}
		
	/// get account of current element.
	public String getAccountType(){
		String szResult = "";
		if ( mCurrentElement != null ){
			szResult = mCurrentElement.szAccountType;
		}
		
		return szResult;
	}
	
	// get path.
	public String getPath(){
		return mCurrentElement.path;
	}
	
	// reset cpied cnt. it is called before a copy opertion launched.
	public void resetCopyCnt(){
		m_nCopyCnt = 0;
	}
	// get copy count;
	public long getCopyCnt(){
		return m_nCopyCnt;
	}	
	
	/**
	 * Update thread.
	 * Runs update() each time it is launched and reports the result.
	 */
	class UpdateThread extends ZeroBaseThread {
		boolean mInitialized = false;
		
		/**
		 * A Java Thread can only be started once, so later runs wake the waiting loop instead of
		 * calling start again.
		 */
		public void begin(){
			if ( mInitialized == false ){
				start(); // first launch of thread.
			}else{
				launchForObjectNotify(); // re-launch.
			}
		}
		

		/**
		 * Run sub process of thread.
		 */				
		public boolean runProcess() {
			// The loop never exits, so this thread lives for the life of the object and parks
			// between updates.
			mInitialized = true; // ready to run
			
			while ( true ){
				mPause = false;			
				mPaused = false;
				mInterrupt = false;
				mRunning = true;
						
				// update file list.
				int nRet = BaseFS.this.update();
				
				if ( nRet >= 0 ) {
					sendLocalMessage(mHandler, mMessageSuccess, null, 0);
				}else{
					sendLocalMessage(mHandler, mMessageFailure, null, 0);
				}
						
				mPaused = false;
				mPause  = false;
				mRunning = false;
				mInterrupt = false;

				// wait to process again.
				waitForObjectNotify();
			}
		}
	}
	
	// get error.
	public CommonError getError(){
		return m_Error;
	}
	
	/**
	 * get parent path from current path.
	 */
	public String getParentPath(String szPath){
		String szResult = "";
		
		if ( szPath == null ) {
			// A null argument falls back to the current element's path, which throws if nothing
			// has been set.
			szPath = mCurrentElement.path;
		} 
		
		szResult = szPath;
		
		// generate parent path.
		int nLastSlash = szPath.lastIndexOf("/");		
		// A path with no slash is returned unchanged, and one with only a leading slash gives the
		// root "/". Example: "/a/b/" gives "/a".
		if ( nLastSlash == 0 ){
			szResult = "/";
		} else if ( nLastSlash > 0 ){ // greater than root path.
			
			if ( nLastSlash == (szPath.length() - 1) ){ // if lash slash locates at last position.
				szResult = szResult.substring(0, nLastSlash); // remove slash.
				nLastSlash = szResult.lastIndexOf("/");
			}
			
			szResult = szResult.substring(0, nLastSlash);
		}
		
		return szResult;
	}
	
	/**
	 * generate a string sized in dedicated format.
	 */
	public static String getSizeString(long nSize){
		String szResult = "";
		
		String szUnit = "Bytes";
		double dTemp = nSize;
		int nCnt = 0;
				
		// The value is divided only while it is strictly greater than 1024, so exactly 1024 stays
		// "1024.00Bytes". The limit is TB, so 2048 gives "2.00KB".
		while ( dTemp > 1024 ){
			dTemp /= 1024;	
			switch (nCnt){
			case 0:
				szUnit = "KB";
				break;
			case 1:
				szUnit = "MB";
				break;
			case 2:
				szUnit = "GB";
				break;
			case 3:
				szUnit = "TB";
				break;
			}
			nCnt ++;
			
			if ( nCnt >= 4 ){
				break;
			}
		}
		
		// The number is formatted with the default locale, so the decimal separator can differ
		// between devices.
		szResult = String.format("%1$.2f", dTemp);
		szResult += szUnit;
		return szResult;
	}

    public UniversalElement getErrorElement(){
        return m_ErrorElement;
    }
}
