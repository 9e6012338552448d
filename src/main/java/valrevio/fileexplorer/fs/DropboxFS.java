/*
 * Connects the file explorer to Dropbox through a DropboxAgent. It lists a folder into the
 * FileWraper, and it copies or moves clipboard items in three directions: Dropbox to Dropbox,
 * Dropbox to local (download) and local to Dropbox (upload). copy or move sets mOpMode, then
 * doCopy picks the direction from clipboard item 0 and resets the shared per-batch state:
 * mFolderBase, m_bContinue, m_bAllPass, mDestElement and mCurrentFileIndex. Each item is checked
 * for a same-named entry at the destination first. On a clash the code records mBkMode,
 * mConflictType and m_DuplicatePath, posts a duplicate message with the conflict type and index,
 * and stops so the caller can resume. The agent must first be created by connectInit,
 * prepareDropboxApi, storeSession or peekConnection, because several methods use it directly.
 */
package valrevio.fileexplorer.fs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import valrevio.fileexplorer.ZeroErrorMessage;
import valrevio.fileexplorer.thread.ZeroThread;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.DropboxAgent;
import valrevio.fileexplorer.zeroservice.DropboxFileTransmit;
import valrevio.fileexplorer.zeroservice.ElementInfo;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class DropboxFS 
extends BaseFS
{

	/**
	 * Conflict codes stored in mConflictType and sent as arg1 of duplicate messages: a file
	 * landing on an existing folder, or a folder landing on something that is not a folder.
	 */
	public static final int DB_CCT_FILE_TO_FOLDER= 2;
	public static final int DB_CCT_FOLDER_TO_FILE = 3;
	/**
	 * DB_CCT_NONE is the value both duplicate checks reset to before classifying, and it stays
	 * when the source and the existing entry are of the same kind.
	 */
	final int DB_CCT_NONE = 0;
	final int DB_CCT_FILE_TO_FILE = 1;

	/**
	 * Created by connectInit, storeSession or peekConnection, and dropped again by onDisconnect;
	 * every Dropbox call in this class goes through it.
	 */
	private DropboxAgent m_DropboxAgent;
	/**
	 * Set true by a successful reconnect or setupDropboxLink, cleared only by onDisconnect;
	 * connect itself leaves it untouched.
	 */
	private boolean      mConnected = false;
	/**
	 * Index of the clipboard item being processed; doCopy sets it per item so that after a
	 * duplicate stop getCurrentFileIndex reports where the batch halted.
	 */
	private int 		 mCurrentFileIndex = 0;
	/**
	 * Destination folder of the running transfer; doCopy and doCopyContinue set it, and the
	 * duplicate checks, findTargetPath and the folder creation in download/upload read it, so it
	 * must be set before those run.
	 */
	private UniversalElement	 mDestElement = null;
	private DropboxOpMode		 mOpMode = DropboxOpMode.DB_MODE_NONE;
	/**
	 * Reset to true by doCopy and cleared by interruptCopy; while false, download and upload start
	 * nothing and return false.
	 */
	private boolean				 m_bContinue = true;
	/**
	 * When true, both duplicate checks report "no conflict", so every item is transferred without
	 * a prompt; doCopy resets it to false for each new batch.
	 */
	private boolean				 m_bAllPass = false;
	/**
	 * Name of the folder item currently being transferred, or empty; while non-empty, duplicate
	 * checks are skipped and findTargetPath routes files under it.
	 */
	private String 				 mFolderBase = "";
	/**
	 * Full destination path from the most recent duplicate check, read back through
	 * getDuplicatePath to show which entry clashed.
	 */
	private String				 m_DuplicatePath = "";
	public DropboxOpMode getOpMode() {
		return mOpMode;
	}

	/**
	 * Records which flow (upload, download or Dropbox-internal) stopped at a duplicate, so the
	 * caller can tell which call resumes it; copy and move reset it to NONE.
	 */
	private DropboxBreakMode	 mBkMode = DropboxBreakMode.DB_BREAK_NONE;
	/*
	 * conflict type of the last duplicate check (DB_CCT_*)
	 */
	private int					 mConflictType = DB_CCT_NONE;

	public enum DropboxOpMode {
		DB_MODE_COPY,
		DB_MODE_MOVE,
		DB_MODE_NONE
	}
	public enum DropboxBreakMode {
		DB_BREAK_UPLOAD,
		DB_BREAK_DOWNLOAD,
		DB_BREAK_INTERNAL,
		DB_BREAK_NONE
	}

	/**
	 * The same object is handed to every DropboxAgent constructed here; resetProgress zeroes its
	 * nSize.
	 */
	private UniversalElement mProgressTotal = new UniversalElement();
	
	public DropboxFS(FileWraper wraper, ZeroExplorerInterface dataService,
			ZeroErrorMessage errMgr) {
		super(wraper, dataService, errMgr);
		// Starts the shared progress total at zero for a new instance.
		resetProgress();
	}

	/*
	 * paths to delete in the background task
	 */
	ArrayList<String>	m_onDeletePath = new ArrayList<String>();
	/*
	 * event on delete finish
	 */
	private int			mMsgDeleteFinished = 0;
	/**
	 * The id given here becomes the what of the message backgroundTask posts when a delete run
	 * finishes.
	 */
	public void registeDeleteCallback(int msgCallback){
		mMsgDeleteFinished = msgCallback;
	}
	/**
	 * Builds the agent with the literal key and secret only when none exists yet, then prepares a
	 * session; startDropboxApi is the separate second step.
	 */
	public void prepareDropboxApi(Context context){
		if(m_DropboxAgent == null){
			connectInit("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		}
		/*
		 * Note: caller should call m_DropboxAgent.StartSession
		 */
		m_DropboxAgent.prepareSession( context );
	}
	public void startDropboxApi( Context context){
		if( m_DropboxAgent != null ){
			m_DropboxAgent.startSession( context );
		}
	}
	/*
	 * start to
	 * handle copy
	 */
	private int			mMsgCopyCallback = 0;
	private int			mMsgCopyDuplicateCallback = 0;
	/**
	 * mMsgCopyCallback is the what for per-folder step messages in download/upload and for the
	 * batch-finish message of Dropbox-internal copies; mMsgCopyDuplicateCallback is the what for
	 * Dropbox-internal duplicate stops.
	 */
	public void registeCopyCallback(int msgCallback, int msgDuplicateCallback){
		mMsgCopyCallback = msgCallback;
		mMsgCopyDuplicateCallback = msgDuplicateCallback;
	}
	private int			mMsgRenameDuplicateCallback = 0;
	public void registeRenameDuplicateCallback(int msgCallback){
		mMsgRenameDuplicateCallback = msgCallback;
	}
	
	@Override
	public long getCopyCnt(){
		long cnt = m_nCopyCnt;
		if( mCopyBreaker != null){
			cnt = mCopyBreaker.mCopiedCnt;
		}
		return cnt;
	}
	@Override
	public int update(){
		m_FileWraper.EnableThumbnail( true );
		if ( mCurrentElement == null
			|| mCurrentElement.path.length() < 1
			|| m_FileWraper == null
			|| m_Service == null ){
			m_szErrMsg = "data member of FtpFS initialize error!";
			return -1;
		}
		
		int nResult = 0;
		/*
		 * init auth info
		 */
		if( mCurrentElement != null ){
			// Authentication must succeed before enumlate; on failure the service's error is kept
			// in m_Error and nothing is listed.
			if( m_Service.initAuth(mCurrentElement) == false ){
				m_Error = m_Service.getError();
				return -1;
			}
		}
		/*
		 * try to get entry count
		 */
		nResult += m_Service.enumlate( mCurrentElement );
		// A negative count is turned into a readable message per error status; any status without
		// its own text falls back to the service's message.
		if ( nResult < 0 ){
			/*
			 * check error
			 */
			CommonError err = m_Service.getError();
			CommonError.Status error = err.getStatus();
			if( error == CommonError.Status.STATUS_AUTH_FAILURE ){
				m_szErrMsg = "AUTH FAIL, PLEASE CHECK YOUR USERNAME/PASSWORD";
			}else if( error == CommonError.Status.STATUS_ERROR_UNKNOW ){
				m_szErrMsg = "UNKNOWN ERROR, PLEASE CHECK SD5!";
			}else if( error == CommonError.Status.STATUS_AUTH_REQUIRE ){
				m_szErrMsg = "NEED AUTH!";
			}else if( error == CommonError.Status.STATUS_FTP_PATH_FAILURE ){
				m_szErrMsg = "PATH ERROR, PLEASE CHECK IT AGAIN!";
			}else{
				m_szErrMsg = err.getMessage();
			}
			nResult = -1;
		}
		
		if ( nResult >= 0 ){
			/*
			 * add item 1 by 1
			 */
			/*
			 * here we sleep for a while and then continue the next step
			 */
			sleep( 100 );
			// The wrapper is emptied only after a successful enumeration, so a failed listing
			// leaves the previous contents on screen.
			m_FileWraper.cleanAll();
			sleep( 100 );
			// Null elements are skipped, so the wrapper may hold fewer items than the returned
			// count.
			for ( int i = 0 ; i < nResult ; i++ ){
				UniversalElement item;
				item = m_Service.getElement(i);
				if( item != null ){
					m_FileWraper.addItem( item );
				}
			}
		}
		return nResult;
	}/*end of update( )*/
	/*
	 * handle for Background copy task
	 */
	private Handler				mMsgCopyHandler = null;
	private int					mMsgCopyProgress = 0;
	private int					mMsgCopyFinish = 0;
	private int					mMsgCopyFailure = 0;
	/**
	 * Kept so that getCopyCnt can read live progress from the breaker of the running copy.
	 */
	private ZeroThread.OperationBreaker mCopyBreaker = null;
	public void initCopyCallback(Handler handler, int msgProgress, int msgFinish, int msgFailure){
		mMsgCopyHandler = handler;
		mMsgCopyProgress = msgProgress;
		mMsgCopyFinish = msgFinish;
		mMsgCopyFailure = msgFailure;
	}
	/*
	 * auth key and token
	 */
	private String mAuthToken = "";
	/**
	 * Copies each clipboard element through m_Service, summing the copied counts into m_nCopyCnt,
	 * and stops at the first negative result; it returns whether the last attempted element
	 * succeeded.
	 */
	@Override
	public boolean copy(
			UniversalElement destElement,
			ZeroThread.OperationBreaker breaker,
			boolean bMove,
			int copyStyle,
			Handler msgProgressHandler,
			int msgUpdateProgress
			){
		if ( m_Service == null ||
				mClipBoardElements == null ||
				mClipBoardElements.size() < 1 ){
			return false;
		}else{
			int nNum = mClipBoardElements.size();
			long nCopyResult = 0;
			/*
			 * reset copy state
			 */
			mCopyBreaker = breaker;
			for (int i = 0 ; i < nNum; i++){
				/*
				 * copy each element on clipboard element list
				 */
				UniversalElement element = mClipBoardElements.get(i);
				UniversalElement tempElement = element.duplicate();
				if ( tempElement != null ){
					/*
					 * try to auth before go on process
					 */
					m_Service.initAuth( tempElement );
				}
				/*
				 * copy now
				 */
				nCopyResult = m_Service.copyFile(
						element,
						destElement,
						breaker,
						copyStyle,
						bMove,
						mMsgCopyHandler,
						mMsgCopyProgress,
						mMsgCopyFinish,
						mMsgCopyFailure);
				if ( nCopyResult >= 0 ){
					/*
					 * update copy state
					 */
					m_nCopyCnt += nCopyResult;
					/*
					 * on dir content checking time (copy style 2), we shall not handle file removal
					 */
					if ( copyStyle != UniversalElement.CopyStyleFake ){
						CommonError err = m_Service.getError();
						// For a move with status OK, the source element and then its folder are
						// removed.
						if ( bMove 
								&& err.getStatus() == CommonError.Status.STATUS_OK ){
							/*
							 * check data integrity before file removal: todo
							 */
							/*
							 * on success, remove the copied element and its source dir
							 */
							m_Service.deleteFile(element, null,
									0, null);
							m_Service.removeFolder(element);
						}else if ( bMove
								&& err.getStatus() == CommonError.Status.STATUS_RECURSIVE_OVER ){
							/*
							 * delete current element only
							 */
							m_Service.deleteFile(element, null,
									0, null);
							/*
							 * recover original error message
							 */
							m_Service.setError(err);
						}
					}
				}else{
					// In fake-style probing, the element that failed is kept in m_ErrorElement for
					// the caller to report.
					if ( copyStyle == UniversalElement.CopyStyleFake ){
						/*
						 * on file duplicate test mode
						 * record failure file
						 */
						m_ErrorElement = element;
					}
					break;
				}
			}
			return nCopyResult>=0;
		}
	}
	/*
	 * here we should not get error msg from service, because service normal
	 * to notify us something else, such as content duplication or busy
	 * 
	 * here we don't use dataService but aim to use m_DropboxAgent & util lib
	 * 
	 * here we also need to check folder-file duplication, that will be confirmed by user
	 * action yes(copy all, test folder/file for every item) or no( clip all here )
	 * also we use clipboard guid to check current item from begining on every check sequence
	 */
	public boolean checkLocalItemExist( int index )
	{
		mConflictType = DB_CCT_NONE;
		if(!m_bAllPass){
			UniversalElement item = m_FileWraper.getClipBoardItem(index);
			if ( item == null ||
					item.name == null ||
					item.name.length() <= 0 ){
				// A missing or empty name is treated as no conflict.
				return false;
			}else{
				/*
				 * got the source item(file/folder) name, and check the local destination
				 * whether the same item name exist or not
				 */
				/*
				 * 1. first of all, only check at base level and never for the root item
				 */
				String fileName = item.name.replaceFirst("dropbox://", "/");
				fileName = ("/" + fileName).replaceFirst("//", "/");
				if(!mFolderBase.equals("") 
						|| fileName.equals("/")){
					return false;
				}
				/*
				 * 2. otherwise, go check current source item, and check item exist or not
				 */
				File f = new File( mDestElement.path + fileName );
				setDuplicatePath(mDestElement.path+fileName);
				UniversalElement tempElement = m_FileWraper.getClipBoardItem(index);
				if( tempElement != null){
					// Classification uses the local entry's directory flag; a same-kind match
					// leaves DB_CCT_NONE even when the entry exists.
					if( tempElement.type == UniversalElement.ElementType.TYPE_FILE 
							&& f.isDirectory()){
						mConflictType = DB_CCT_FILE_TO_FOLDER;
					}else if(tempElement.type == UniversalElement.ElementType.TYPE_FOLDER 
							&& !f.isDirectory()){
						mConflictType = DB_CCT_FOLDER_TO_FILE;
					}
				}
				return f.exists();
			}
		}else{
			return false;
		}
	}
	private String getFolderPath(UniversalElement source, UniversalElement dest)
	{
		String result = "";
		if((dest != null ) 
				&& (source) != null ){
			result = dest.path + "/" + source.name.replaceFirst("dropbox://", "");
		}
		return result;
	}
	/**
	 * Transfers a single clipboard index from Dropbox to local storage. It returns true when it
	 * posts a duplicate message, posts a folder step or starts a file download, and also when the
	 * index is out of range; it returns false only with no agent or after interruptCopy.
	 */
	public boolean download(int index, int nDownloadMsg, int nDuplicateMsg, int nProgressMsg, int nFinishedMsg, int nServerErrMsg){
		/*
		 * here we let index to point to target entry
		 */
		if(checkLocalItemExist(index) ){
			// On a clash nothing is downloaded; the duplicate message carries the conflict type in
			// arg1 and the index in arg2.
			mBkMode = DropboxBreakMode.DB_BREAK_DOWNLOAD;
			Message message = new Message();
			message.what = nDuplicateMsg;
			message.arg1 = mConflictType;
			message.arg2 = index;
			m_AsyncHandler.sendMessage(message);
			return true;
		}
		if( m_DropboxAgent != null 
				&&m_bContinue == true ){
			// The agent's handler is refreshed on every call so its progress and finish messages
			// reach the current m_AsyncHandler.
			m_DropboxAgent.setMessageHandler(m_AsyncHandler );
			/*
			 * launching thread to download
			 */
			if(index < m_FileWraper.getClipBoardSize()){
				if( m_FileWraper.getClipBoardItem(index).type == UniversalElement.ElementType.TYPE_FOLDER){
					/*
					 * if copy folder, first create the local folder
					 */
					if( m_FileWraper.getClipBoardItem(index).name.equals("")){
						mFolderBase = "";
						Message message = new Message();
						message.arg1 = nDownloadMsg;
						message.arg2 = index;
						message.what = mMsgCopyCallback;
						m_AsyncHandler.sendMessage(message);
						return true;
					}
					// From here on, files whose path contains this base name are routed into the
					// new local folder by findTargetPath.
					mFolderBase = m_FileWraper.getClipBoardItem(index).name.replaceFirst("dropbox://", "");
					String folderPath = getFolderPath(m_FileWraper.getClipBoardItem(index), mDestElement);
					File file = new File(folderPath);
					// mkdir creates only the last path segment, so the destination folder must
					// already exist; a failure is only logged and the step message is still
					// posted.
					boolean res = file.mkdir();
					if(!res){
						/*
						 * fail on create folder at local file system, report error
						 */
						Log.e("DropboxFS", "Fail on downloadSingle: create folder:" +  m_FileWraper.getClipBoardItem(index).name
								+" index=" + index);
					}
					// Folder items create no file transfer themselves; this message, with arg1
					// DROPBOX_TM_DOWNLOAD and the index in arg2, goes to mMsgCopyCallback.
					Message message = new Message();
					message.arg1 = DropboxFileTransmit.DROPBOX_TM_DOWNLOAD;
					message.arg2 = index;
					message.what = mMsgCopyCallback;
					m_AsyncHandler.sendMessage(message);
					
				}else{
					/*
					 * on download single, we should find the target file name, so that we can write data into that file
					 */
					UniversalElement dest = m_FileWraper.getClipBoardItem(index);
					// The destination for a file depends on mFolderBase, so files listed after
					// their parent folder item land inside the folder created for it.
					String childFolder = findTargetPath( dest.path );
					dest = dest.duplicate(childFolder + "/");
					Log.e("DropboxFS", "Copy to:" + childFolder);
					// The download runs through the agent, which reports through the download,
					// progress, finish and server-error message ids passed in.
					m_DropboxAgent.download(m_FileWraper.getClipBoardItem(index), dest, null, index, nDownloadMsg, nProgressMsg, nFinishedMsg, nServerErrMsg);
				}
			}
			return true;
		}else{
			return false;	
		}
	}

	/**
	 * Picks the destination folder for a single file. With no base folder the file lands directly
	 * in the destination. Otherwise files whose path contains the base folder (case-insensitive)
	 * go under destination/base, and the rest go under destination/<first segment of base>, or
	 * into the destination itself when the base is a top-level folder (no "/").
	 * Example: base "a/b", path "/x/c.txt" gives "<dest>/a".
	 */
	private String findTargetPath(String path)
	{
		/*
		 * case 1: no base folder yet, target is the destination path itself
		 */
		if( mFolderBase.equals("")){
			return mDestElement.path;
		}
		/*
		 * case 2: after mFolderBase is well initialized, items under the base folder
		 * go into destination/base, others into destination/<top folder of base>
		 */
		if ( path.toLowerCase().contains(mFolderBase.toLowerCase())){
			// The containment test is a case-insensitive substring match, so with base "docs" a
			// path "/DocsOld/x.txt" also lands in <dest>/docs.
			return mDestElement.path + "/" + mFolderBase;
		}else{// for others out of the base folder
			return mDestElement.path + (mFolderBase.indexOf("/") < 0 ? "" : "/" + mFolderBase.substring(0, mFolderBase.indexOf("/")));
		}
	}

	/**
	 * Dropbox-side counterpart of checkLocalItemExist: the same name normalisation and skip rules,
	 * with existence and directory type asked of the agent for mDestElement.path plus the name.
	 */
	public boolean checkDropboxItemExist( int index )
	{
		mConflictType = DB_CCT_NONE;
		if(!m_bAllPass){
			String fileName = m_FileWraper.getClipBoardItem(index).name.replaceFirst("dropbox://", "/");
			fileName = ("/" + fileName).replaceFirst("//", "/");
			Log.e("checkItemExist", "fileName=" + fileName + " mFolderBase=" + mFolderBase + " mDestElement.path=" + mDestElement.path);
			if(!mFolderBase.equals("") 
					|| fileName.equals("/")
					){
				return false;
			}
			// The agent checks existence before m_DuplicatePath is updated, and isDirectory may be
			// queried again for the classification below.
			boolean res = m_DropboxAgent.checkEntryExist(mDestElement.path+fileName);
			setDuplicatePath(mDestElement.path+fileName);
			UniversalElement tempElement = m_FileWraper.getClipBoardItem(index);
			if( tempElement != null){
				if( tempElement.type == UniversalElement.ElementType.TYPE_FILE 
						&& m_DropboxAgent.isDirectory(mDestElement.path+fileName)){
					mConflictType = DB_CCT_FILE_TO_FOLDER;
				}else if(tempElement.type == UniversalElement.ElementType.TYPE_FOLDER 
						&& !m_DropboxAgent.isDirectory(mDestElement.path+fileName)){
					mConflictType = DB_CCT_FOLDER_TO_FILE;
				}
			}
			return res;
		}else{
			return false;
		}
	}
	/**
	 * Mirror of download for local-to-Dropbox transfers: the duplicate stop, the folder step
	 * message and the per-file transfer follow the same rules, using the agent's upload and
	 * DROPBOX_TM_UPLOAD.
	 */
	public boolean upload(int index, int nCallbackMsg, int nDuplicateMsg, int nProgressMsg, int nFinishedMsg, int nServerErrMsg){
		/*
		 * here we let index to point to target entry
		 */
		if(checkDropboxItemExist(index) ){
			mBkMode = DropboxBreakMode.DB_BREAK_UPLOAD;
			Message message = new Message();
			message.what = nDuplicateMsg;
			message.arg1 = mConflictType;
			message.arg2 = index;
			m_AsyncHandler.sendMessage(message);
			return true;
		}
		if(m_DropboxAgent != null 
				&& m_bContinue == true){
			m_DropboxAgent.setMessageHandler(m_AsyncHandler );
			/*
			 * launching thread to upload
			 */
			if(index < m_FileWraper.getClipBoardSize()){
				if(m_FileWraper.getClipBoardItem(index).type == UniversalElement.ElementType.TYPE_FOLDER){
					/*
					 * if copy folder, first create folder
					 */
					if( m_FileWraper.getClipBoardItem(index).name.equals("")){
						mFolderBase = "";
						Message message = new Message();
						message.arg1 = DropboxFileTransmit.DROPBOX_TM_UPLOAD;
						message.arg2 = index;
						message.what = mMsgCopyCallback;
						m_AsyncHandler.sendMessage(message);
						return true;
					}
					// Only the first "/" is removed from the local name, e.g. "/photos" becomes
					// base "photos", which findTargetPath later matches against file paths.
					mFolderBase = m_FileWraper.getClipBoardItem(index).name.replaceFirst("/", "");
					String folderPath = mDestElement.path + "/" + m_FileWraper.getClipBoardItem(index).name.replaceFirst("dropbox://", "/");
					// The folder is created on Dropbox before the step message, and the return
					// value of createFolder is not checked.
					m_DropboxAgent.createFolder(folderPath);
					Message message = new Message();
					message.arg1 = DropboxFileTransmit.DROPBOX_TM_UPLOAD;
					message.arg2 = index;
					message.what = mMsgCopyCallback;
					m_AsyncHandler.sendMessage(message);
				}else{
					/*
					 * on upload single, we should find the target file name, so that we can write data into that file
					 */
					UniversalElement dest = m_FileWraper.getClipBoardItem(index);
					// As in download, findTargetPath decides whether the file goes into the
					// current base folder or beside it.
					String childFolder = findTargetPath( dest.path );
					dest = dest.duplicate(childFolder + "/");
					Log.e("DropboxFS", "Copy to:" + childFolder );
					m_DropboxAgent.upload(m_FileWraper.getClipBoardItem(index), dest, null, index, nCallbackMsg, nProgressMsg, nFinishedMsg, nServerErrMsg);
				}
			}
			return true;
		}else{
			return false;	
		}
	}
	
	/**
	 * Merges a Dropbox source folder into a destination that already holds an entry with the
	 * source's last path segment; if no such entry exists, nothing is copied. Both trees are
	 * listed with getPathEnum and entries are matched by name, ignoring case.
	 */
	private void doCopyInteralFolder(String dest, String source, String mode){
		String name = source.substring(source.lastIndexOf("/") + 1 ); 
		boolean res = m_DropboxAgent.checkEntryExist(dest+"/"+name);
		if(res == true){
			ArrayList<UniversalElement> destList = new ArrayList<UniversalElement>();
			ArrayList<UniversalElement> sourceList = new ArrayList<UniversalElement>();
			getPathEnum(dest+"/"+name, destList);
			getPathEnum(source, sourceList);
			for(int i=0; i < sourceList.size(); i++ ){
				boolean isDuplicate = false;
				for(int j=0; j < destList.size(); j++ ){
					// Only the first name match in the destination list counts; the inner loop
					// breaks after handling it.
					if( sourceList.get(i).name.equalsIgnoreCase(destList.get(j).name)){
						isDuplicate = true;
						if(sourceList.get(i).type == UniversalElement.ElementType.TYPE_FOLDER 
								&& destList.get(j).type == UniversalElement.ElementType.TYPE_FOLDER ){
							/*
							 * this 2 folder is duplicate, so copy to parent and goto copy entries 
							 */
							String target = destList.get(j).path.replaceFirst("dropbox://", "/");
							target = target.substring(0, target.lastIndexOf("/") );
							doCopyInteralFolder(target, 
									sourceList.get(i).path.replaceFirst("dropbox://", "/"), mode);
						}else if(sourceList.get(i).type == UniversalElement.ElementType.TYPE_FOLDER
								&& destList.get(j).type != UniversalElement.ElementType.TYPE_FOLDER
								|| sourceList.get(i).type != UniversalElement.ElementType.TYPE_FOLDER
								&& destList.get(j).type == UniversalElement.ElementType.TYPE_FOLDER ){
							/*
							 * do nothing, duplicate file/folder
							 */
						}else if(sourceList.get(i).type != UniversalElement.ElementType.TYPE_FOLDER
								&& destList.get(j).type != UniversalElement.ElementType.TYPE_FOLDER){
							/*
							 * file duplicate, copy now
							 */
							String target = destList.get(j).path.replaceFirst("dropbox://", "/");
							target = target.substring(0, target.lastIndexOf("/"));
							doCopyInteralFile(target, sourceList.get(i).path.replaceFirst("dropbox://", "/"), mode);
						}
						break;
					}
				}
				/*
				 * if not duplicate, just copy it to dest
				 */
				if(isDuplicate == false){
					String url = m_DropboxAgent.makeURL(dest, name);
					m_DropboxAgent.copyFile(sourceList.get(i).path, url, mode);
				}
			}
		}
	}
	
	/**
	 * Replaces a file at Dropbox: any entry named after the source's last segment in dest is
	 * deleted, there is a 100 ms pause, and then the source is copied to the dest folder URL. An
	 * interrupted sleep is only logged.
	 */
	private void doCopyInteralFile(String dest, String source, String mode){
		String name = source.substring(source.lastIndexOf("/") + 1 ); 
		String url = m_DropboxAgent.makeURL(dest, name);
		boolean res = m_DropboxAgent.checkEntryExist(url);
		if(res == true){
			m_DropboxAgent.deleteWhatever(url);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		m_DropboxAgent.copyFile(m_DropboxAgent.makeURL(source, ""), m_DropboxAgent.makeURL(dest, ""), mode);
	}
	
	private String getRelativePath( String path){
		String result = "";
		if(path != null ){
			if(path.indexOf("dropbox://") == 0){
				result += path.replaceFirst("dropbox://", "/");
			}
		}
		return result;
	}

	/**
	 * Resumes a Dropbox-internal batch from position to the end of the clipboard without repeating
	 * the duplicate checks. Items whose destination name is a folder are merged, the rest are
	 * replaced as files, and then one finish message is sent with arg1 nDLMsg and arg2 -1.
	 */
	public void doCopyContinue(UniversalElement destElement, int position, int nDLMsg, int nFinishMsg){
		String mode = "";
		// With mOpMode NONE the mode string stays empty and is passed to the agent as is.
		if(mOpMode == DropboxOpMode.DB_MODE_COPY){
			mode = "copy";
		}else if(mOpMode == DropboxOpMode.DB_MODE_MOVE){
			mode = "move";
		}
		mDestElement = destElement;
		String dest = getRelativePath(mDestElement.path);
		for(int i=position; i < m_FileWraper.getClipBoardSize(); i++ ){
			String fileName = getRelativePath(m_FileWraper.getClipBoardItem(i).name);
			fileName = ("/" + fileName).replaceFirst("//", "/");
			String source = getRelativePath(m_FileWraper.getClipBoardItem(i).path);
			Log.e("doCopyContinue", m_FileWraper.getClipBoardItem(i).path + " size=" + m_FileWraper.getClipBoardSize());
			boolean isDir = m_DropboxAgent.isDirectory(mDestElement.path+fileName);
			if(isDir == true){
				doCopyInteralFolder(dest, source, mode);
			}else{
				doCopyInteralFile(dest, source, mode);
			}
		}
		Message message = new Message();
		message.arg1 = nDLMsg;
		message.arg2 = -1;
		message.what = nFinishMsg;
		m_AsyncHandler.sendMessage(message);
	}
	
	/**
	 * Folders are sized by the service's countSize, files by their own nSize; the result is 0
	 * without an agent, and 0 for a folder when m_Service is null.
	 */
	public long calculateSize(UniversalElement element){
		long result = 0;
		if(m_DropboxAgent != null){
			if(element.type == UniversalElement.ElementType.TYPE_FOLDER ){
				if(m_Service != null){
					result = m_Service.countSize(element);
				}
			}else{
				result = element.nSize;
			}
		}
		return result;
	}
	/*
	 * dispatch by source/destination: Dropbox to Dropbox,
	 * Dropbox to local (download), local to Dropbox (upload)
	 */
	private boolean doCopy(
			UniversalElement destElement, 
			int nCallbackDLMsg, 
			int nCallbackULMsg, 
			int nDuplicateMsg, 
			int nProgressMsg, 
			int nFinishedMsg, 
			int nServerErrMsg){
		// Only clipboard item 0 decides the direction for the whole batch.
		Boolean bSource = m_DropboxAgent.TestDropboxURL(m_FileWraper.getClipBoardItem(0));
		Boolean bDest = m_DropboxAgent.TestDropboxURL(destElement.path);
		// Per-batch resets: no base folder, not interrupted, and prompts enabled again.
		mFolderBase = "";
		m_bContinue = true;
		setAllPass(false);
		if(bSource && bDest){
			if(m_DropboxAgent != null ){
				String mode = "";
				if(mOpMode == DropboxOpMode.DB_MODE_COPY){
					mode = "copy";
				}else if(mOpMode == DropboxOpMode.DB_MODE_MOVE){
					mode = "move";
				}
				m_DropboxAgent.setMessageHandler(m_AsyncHandler );
				// Items before the first clash are already copied when the loop returns, and
				// mCurrentFileIndex holds the index of the clashing item.
				for(int i=0; i < m_FileWraper.getClipBoardSize(); i++ ){
					mFolderBase = "";
					mDestElement = destElement;
					mCurrentFileIndex = i;
					if(checkDropboxItemExist(i)){
						mBkMode = DropboxBreakMode.DB_BREAK_INTERNAL;
						Message message = new Message();
						message.what = mMsgCopyDuplicateCallback;
						message.arg1 = mConflictType;
						message.arg2 = i;
						m_AsyncHandler.sendMessage(message);
						return true;
					}else{
						// Each non-clashing item is copied straight into the destination folder,
						// and the agent's reply is only logged.
						String ret = m_DropboxAgent.copyFile(m_FileWraper.getClipBoardItem(i).path, destElement.path + "/", mode);
						Log.e("DropboxFS copy", m_FileWraper.getClipBoardItem(i).path + " : " + ret);
					}
				}
				// Reached only when every item was copied without a clash; arg2 -1 marks the batch
				// end rather than an index.
				Message message = new Message();
				message.arg1 = 2001;
				message.arg2 = -1;
				message.what = mMsgCopyCallback;
				m_AsyncHandler.sendMessage(message);
				return true;
			}
		}else if(bSource && !bDest){
			// For download and upload only index 0 is started here, since each call handles one
			// clipboard index.
			mCurrentFileIndex = 0;
			mDestElement = destElement;
			download(mCurrentFileIndex, nCallbackDLMsg, nDuplicateMsg, nProgressMsg, nFinishedMsg, nServerErrMsg);
			return true;
		}else if(!bSource && bDest){
			mCurrentFileIndex = 0;
			mDestElement = destElement;
			upload(mCurrentFileIndex, nCallbackULMsg, nDuplicateMsg, nProgressMsg, nFinishedMsg, nServerErrMsg);
			return true;
		}else{
			return false;
		}
		return false;
	}

	/**
	 * Sets the copy mode and clears any stale break mode before dispatching through doCopy.
	 */
	public boolean copy(
			UniversalElement destElement, 
			int nCallbackDLMsg, 
			int nCallbackULMsg, 
			int nDuplicateMsg, 
			int nProgressMsg, 
			int nFinishedMsg, 
			int nServerErrMsg){
		mOpMode = DropboxOpMode.DB_MODE_COPY;
		mBkMode = DropboxBreakMode.DB_BREAK_NONE;
		return doCopy(destElement, nCallbackDLMsg, nCallbackULMsg, nDuplicateMsg, nProgressMsg, nFinishedMsg, nServerErrMsg);
	}

	public boolean move(
			UniversalElement destElement, 
			int nCallbackDLMsg, 
			int nCallbackULMsg, 
			int nDuplicateMsg, 
			int nProgressMsg, 
			int nFinishedMsg, 
			int nServerErrMsg){
		// Within this class mOpMode only chooses the "copy"/"move" string for Dropbox-internal
		// transfers; download and upload do not read it, and getOpMode exposes it to callers.
		mOpMode = DropboxOpMode.DB_MODE_MOVE;
		mBkMode = DropboxBreakMode.DB_BREAK_NONE;	
		return doCopy(destElement, nCallbackDLMsg, nCallbackULMsg, nDuplicateMsg, nProgressMsg, nFinishedMsg, nServerErrMsg);
	}
	private void copyOnDeleteTargetList(){
		/*
		 * copy clip board item path
		 */
		m_onDeletePath.clear();
		for(int i=0; i < m_FileWraper.getClipBoardSize(); i++ ){
			m_onDeletePath.add( m_FileWraper.getClipBoardItem(i).path);
		}
	}
	/**
	 * The breaker is not consulted; the call returns true at once, and completion arrives later as
	 * the mMsgDeleteFinished message.
	 */
	public boolean delete(ZeroThread.OperationBreaker breaker){
		copyOnDeleteTargetList();
		backgroundTask task = new backgroundTask("delete");
		task.execute();
		return true;
	}
	/**
	 * Deletes a single path in the background with the same completion message as the clipboard
	 * variant.
	 */
	public boolean delete(String path){
		m_onDeletePath.clear();
		m_onDeletePath.add(path);
		backgroundTask task = new backgroundTask("delete");
		task.execute();
		return true;
	}
	public long getFileSize(String target){
		return m_DropboxAgent != null? m_DropboxAgent.getEntrySize(target):0;
	}
	/**
	 * DropboxAgent constructors receive the handler stored here, so it has to be set before
	 * connectInit or storeSession to reach a new agent.
	 */
	public void setMessageHandler(android.os.Handler MessageHandler){
		m_AsyncHandler = MessageHandler;
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(m_DropboxAgent != null ){
			m_DropboxAgent.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Always replaces any existing agent, including one made by prepareDropboxApi or storeSession.
	 */
	public void connectInit(String appKey, String appSecret){
		m_DropboxAgent = new DropboxAgent(m_AsyncHandler, mProgressTotal, appKey, appSecret) ;
	}
	public void resetProgress(){
		if(mProgressTotal != null ){
			mProgressTotal.nSize = 0;
		}
	}
	public boolean connect(){
		return m_DropboxAgent.connect();
	}
	public void onDisconnect(){
		mConnected = false;
		if (m_DropboxAgent != null){
			m_DropboxAgent.logOut();
			m_DropboxAgent = null;
		}
	}
	public boolean isConnected(){
		return mConnected;
	}
	public String getSessionKey(){
		String result = "";
		if(m_DropboxAgent != null ){
			result = m_DropboxAgent.getSessionKey();
		}
		return result;
	}
	public String getSessionSecret(){
		String result = "";
		if(m_DropboxAgent != null ){
			result = m_DropboxAgent.getSessionSecret();
		}
		return result;
	}
	/**
	 * If reconnect fails, the agent's logged-in flag decides the result, which also becomes
	 * mConnected.
	 */
	public boolean reconnect(){
		boolean result = false;
		if(m_DropboxAgent != null ){
			result = m_DropboxAgent.reconnect();
			if(result != true){
				result = m_DropboxAgent.getLoggedIn();
			}
		}
		mConnected = result;
		return result;
	}
	/**
	 * Relists a Dropbox folder into the wrapper through the agent rather than m_Service; the
	 * result is never set to false.
	 */
	private boolean goEnumDropbox(UniversalElement element){
		boolean result = true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_FileWraper.cleanAll();
		if(m_DropboxAgent != null ){
			int nNum = m_DropboxAgent.enumlate(element.path);
			m_FileWraper.cleanAll();
			for ( int i = 0 ; i < nNum ; i++ ){
				UniversalElement item;
				item = m_DropboxAgent.getElement(i);
				if( item != null ){
					m_FileWraper.addItem( item );
				}
			}
		}
		return result;
	}
	/**
	 * Appends the expanded listing of path to list, then sorts files before folders;
	 * Collections.sort is stable, so order within each kind stays as the agent produced it.
	 */
	public void getPathEnum(String path, ArrayList<UniversalElement> list){
		if(m_DropboxAgent != null ){
			m_DropboxAgent.expandFolder(path, list, 0, 10);
		}
		Collections.sort(list, new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				UniversalElement f1 = (UniversalElement)object1,
						f2 = (UniversalElement)object2;
				int nResult = 0;
				if( f1.type == UniversalElement.ElementType.TYPE_FOLDER 
						&& f2.type == UniversalElement.ElementType.TYPE_FOLDER ){
					nResult = 0;
				}else if ( f1.type == UniversalElement.ElementType.TYPE_FILE
						&& f2.type == UniversalElement.ElementType.TYPE_FILE ){
					nResult = 0;
				}else if ( f1.type == UniversalElement.ElementType.TYPE_FILE
						&& f2.type == UniversalElement.ElementType.TYPE_FOLDER ){
					nResult = -1;
				}else{
					nResult = 1;
				}
				return nResult;
			}
		});
	}
	public long getProgress(){
		long result = 0;
		if(m_DropboxAgent != null ){
			result = m_DropboxAgent.getProgress();
		}
		return result;
	}
	/**
	 * Besides stopping the agent's transfer, clearing m_bContinue makes later download/upload
	 * calls return false until doCopy resets it.
	 */
	public void interruptCopy(){
		m_bContinue = false;
		m_DropboxAgent.interruptCopy();	
	}
	public void finishTask(){
		m_DropboxAgent.finishTask();
	}
	/**
	 * A failed login leaves mConnected unchanged rather than clearing it.
	 */
	public boolean setupDropboxLink (Context context, String appKey, String appSecret){
		boolean result = m_DropboxAgent.logIn(context, appKey, appSecret);
		if(result){
			mConnected = result;
		}
		return result;
	}
	public Bitmap getThumb(UniversalElement element, int thumbW, int thumbH)
	{
		return m_DropboxAgent.getThumb(element, thumbW, thumbH);
	}

	public int getCurrentFileIndex() {
		return mCurrentFileIndex;
	}
	/**
	 * Passing true stops both duplicate checks from reporting clashes until the next doCopy resets
	 * it.
	 */
	public void setAllPass(boolean bOK) {
		this.m_bAllPass = bOK;
	}
	public DropboxBreakMode getBreakMode() {
		return mBkMode;
	}
	public String getDuplicatePath(){
		return m_DuplicatePath;
	}
	public String getCurrentUserName() {
		return m_DropboxAgent.getCurrentUserName();
	}
	private void setDuplicatePath(String path){
		m_DuplicatePath = path;
	}
	/**
	 * Returns "" when either the context or the agent is missing.
	 */
	public String getSessionSecret( Context context){
		String result = "";
		if(context != null ){
			if(m_DropboxAgent != null ){
				result = m_DropboxAgent.getSessionSecret(context);
			}
		}
		return result;
	}
	public String getSessionKey( Context context){
		String result = "";
		if(context != null ){
			if(m_DropboxAgent != null ){
				result = m_DropboxAgent.getSessionKey(context);
			}
		}
		return result;
	}
	/**
	 * The agent is created from the given session pair only when none exists; the pair is stored
	 * only when a context is given.
	 */
	public void storeSession(Context context, String session, String secret){
		if(m_DropboxAgent == null){
			m_DropboxAgent = new DropboxAgent(m_AsyncHandler, mProgressTotal, session, secret );
		}
		if(context != null ){
			if(m_DropboxAgent != null ){
				m_DropboxAgent.storeSession(context, session, secret);
			}
		}
	}
	public void clearSession(Context context){
		if(context != null ){
			if(m_DropboxAgent != null ){
				m_DropboxAgent.clearSession(context);
			}
		}
	}
	
	/**
	 * Reads the stored key and secret through the current agent, replaces the agent with one built
	 * from them, and reports whether connect succeeded; mConnected is not updated.
	 */
	public boolean peekConnection( Context context){
		boolean result = false;
		String key = getSessionKey(context);
		String secret = getSessionSecret(context);
		connectInit(key, secret);
		result = connect();
		return result;
	
	}
	/**
	 * The parent of an item at the root, such as "dropbox://a.txt", is the root "dropbox://".
	 */
	@Override
	public String getParentPath(String szPath){
		String szResult = super.getParentPath(szPath);
		return szResult.length() < 10 ? "dropbox://" : szResult;
	}
	@Override
	public boolean rename(String source, String dest) {
		boolean result = false;
		if(m_DropboxAgent != null ){
			result = m_DropboxAgent.move(source, dest);			
		}
		return result;
	}
	@Override
	public boolean move(String dest) {
		return true;
		
	}
	@Override
	public boolean create(String path) {
		boolean result = false;
		if(m_DropboxAgent != null ){
			result = m_DropboxAgent.createFolder(path);
		}
		return result;
	}
	/**
	 * Deletes the clipboard elements synchronously, choosing folder or file deletion by the
	 * agent's directory test. It returns false only when the breaker is interrupted before an
	 * element, and true without an agent.
	 */
	@Override
	public boolean delete(
			ZeroThread.OperationBreaker breaker, 
			Handler msgProgressHandler, 
			int msgUpdateProgress, 
			ElementInfo deletedInfo) {
		boolean result = true;
		if(m_DropboxAgent != null ){
			int num = mClipBoardElements.size();
			for(int i=0; i < num; i++ ){
				if ( breaker != null && breaker.mInterrupt == true ){
					return false;
				}
				UniversalElement element = mClipBoardElements.get(i);
				if( m_DropboxAgent.isDirectory( element.path )){
					m_DropboxAgent.deleteFolder( element.path );
					if ( deletedInfo != null ){
						deletedInfo.lFolderCount += 1;
					}
				}else{
					m_DropboxAgent.deleteFile( element.path );
					if ( deletedInfo != null ){
						deletedInfo.lFileCount += 1;
					}
				}
				/*
				 * report progress 1 by 1
				 */
				if ( msgProgressHandler != null ){
					Message message = new Message();
					message.what = msgUpdateProgress;
					msgProgressHandler.sendMessage(message);
				}
			}// for(int i=0; i < num; i++ ){
		}
		return result;
	}
	@Override
	public long search(String filename, String extension) {
		return 0;
	}
	@Override
	public long countSelectedSize() {
		long lResult = 0;
		int nNum = m_FileWraper.getClipBoardSize();
		for ( int i = 0 ; i < nNum ; i++ ){
			UniversalElement tempElement;
			tempElement = m_FileWraper.getClipBoardItem( i );
			if( tempElement != null ){
				lResult += tempElement.nSize;
			}
		}//for
		return lResult;
	}
	/**
	 * Runs a delete off the UI thread and posts the delete-finished message on completion; any
	 * operation other than "delete" does nothing and sends no message.
	 */
	private class backgroundTask extends AsyncTask<Void, Long, Boolean>{
		private String			mOp = "";
		public backgroundTask(String Op){
			mOp = Op;
		}
		@Override
		protected void onPreExecute(){
			
			super.onPreExecute();
			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = false;
			if(mOp.equalsIgnoreCase("delete")){
				// Each path is deleted through deleteWhatever with a 100 ms pause after it; an
				// interrupted sleep is only logged.
				for(int i=0; i < m_onDeletePath.size(); i++ ){
					m_DropboxAgent.deleteWhatever(m_onDeletePath.get(i));
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				b = true;
			}
			return b;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// The message is sent only for a true result, with arg2 -1 as in the other
			// batch-finish messages.
			if(result){
				Message message = new Message();
				message.arg2 = -1;
				if(mOp.equalsIgnoreCase("delete")){
					message.what = mMsgDeleteFinished;
				}
				m_AsyncHandler.sendMessage(message);
				super.onPostExecute(result);
			}

		}
	}

	@Override
	public boolean countDeleteContents(
			ZeroExplorerInterface inteface, 
			ZeroThread.OperationBreaker breaker,
			ElementInfo info, Handler handler, int msgCounting) {
		boolean result = false;
		int nNum = getNumClipBoardElements();
		if ( info != null ){
			info.lFileCount = nNum;
			info.lFileSize = 0;
		}
		return result;
	}
	@Override
	public boolean fakeCopy(UniversalElement destElement,
			ZeroThread.OperationBreaker breaker, boolean bMove,
			Handler msgProgressHandler, int msgUpdateProgress) {
		return true;
	}

}//class
