package valrevio.fileexplorer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import valrevio.fileexplorer.archive.RarPackager;
import valrevio.fileexplorer.archive.ZeroArchiveThread;
import valrevio.fileexplorer.archive.ZipPackager;
import valrevio.fileexplorer.db.AccountDB;
import valrevio.fileexplorer.db.CacheDB;
import valrevio.fileexplorer.dialog.AccountConfirmDialog;
import valrevio.fileexplorer.dialog.AlertDialog;
import valrevio.fileexplorer.dialog.ConfirmDialog;
import valrevio.fileexplorer.dialog.DeleteDialog;
import valrevio.fileexplorer.dialog.InformationDialog;
import valrevio.fileexplorer.dialog.NewFolderDialog;
import valrevio.fileexplorer.dialog.ProgressDialog;
import valrevio.fileexplorer.dialog.RenameDialog;
import valrevio.fileexplorer.dialog.SearchDialog;
import valrevio.fileexplorer.dialog.WaitDialog;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.fs.DlnaFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.fs.FtpFS;
import valrevio.fileexplorer.fs.LocalFS;
import valrevio.fileexplorer.fs.RarFS;
import valrevio.fileexplorer.fs.SambaFS;
import valrevio.fileexplorer.fs.ZipFS;
import valrevio.fileexplorer.thread.CopyThread;
import valrevio.fileexplorer.thread.ZeroThread;
import valrevio.fileexplorer.view.dropbox.DropboxLoginWebView;
import valrevio.fileexplorer.view.filecontent.FileContentAdapter;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.view.ftp.EditFTPDialog;
import valrevio.fileexplorer.view.history.HistoryDialog;
import valrevio.fileexplorer.view.samba.EditSMBDialog;
import valrevio.fileexplorer.zeroservice.IZeroLicenceServiceQuery;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

/**
 * Main explorer screen that keeps every browsing back end, dialog, timer and service connection
 * for the session in one place. Many fields are package-private so that helper classes in the same
 * package can reach them directly.
 */
public class FileExplorerConnectiveActivity extends Activity
{
	/**
	 * Blank final fields such as this one have no initializer here. Every constructor must assign
	 * each of them exactly once, or the class will not compile.
	 */
	final String CACHE_TEMP_DIR;
	final String CACHED_TEMP_FILE;
	
	final String DLNA_UPDATE_BROADCAST_ACTION;
	public final String 				ACTION_ZEROSERVICE;
	private String  				ACTION_PARAM_NAME;
	private String 				ACTION_PARAM_VALUE_UPDATE_MEDIA_STORE;

	private final int TOOLBAR_COLUMN_WIDTH;

	/**
	 * Message ids for m_MessageHandler. Each id should stay distinct from the others, because one
	 * handler receives all of them.
	 */
	final int MSG_DO_NOTHING;
	final int MSG_EXIT_APP;
	final int MSG_REFLASH_WIDGET;
	final int MSG_REFLASH_FTP_ACCOUNT;
	final int MSG_REFLASH_SAMBA_ACCOUNT;

	final int MSG_COPY_PROGRESS_UPDATE;
	final int MSG_COPY_INTERRUPT;
	final int MSG_COPY_FINISHED;
	final int MSG_COPY_FAILURE;
	final int MSG_COPY_CONFIRM_ABORT;
	final int MSG_COPY_CONFIRM_FORCE;
	final int MSG_COPY_CACHE_FINISHED;
	final int MSG_COPY_CACHE_FAILURE;
	final int MSG_COPY_CANCEL;

	final int MSG_GO_LOCAL_MODE;
	final int MSG_GO_SAMBA_MODE;
	final int MSG_GO_FTP_MODE;
	final int MSG_GO_DLNA_MODE;
	final int MSG_GO_DROPBOX_MODE;

	final int MSG_GO_BUFFALO_NAS_MODE;

	final int MSG_ACCOUNT_EDIT;
	final int MSG_ACCOUNT_COPY;
	final int MSG_ACCOUNT_GO_DEL;
	final int MSG_ACCOUNT_INFO;
	final int MSG_ACCOUNT_DELETE_CONFIRM;

	final int MSG_DELETE_INTERRUPT;
	final int MSG_DELETE_FINISHED;
	final int MSG_DELETE_FAILURE;
	final int MSG_DELETE_PROGRESS_UPDATE;
	final int MSG_DELETE_COUNTING_PROGRESS_UPDATE;
	final int MSG_UPDATE_COPY_PROGRESS_MAX;
	final int MSG_SHOW_DELETE_PROGRESS_DIALOG;
	final int MSG_HIDE_DELETE_PROGRESS_DIALOG;

	final int MSG_ACCOUNT_DEL_DROPBOX;

	final int MSG_BROWSE_POST_UPDATE;

	final int MSG_SHOW_WAIT_DIALOG;
	final int MSG_HIDE_WAIT_DIALOG;
	final int MSG_LOAD_SAMBA_ACCOUNT_SUCCESS;
	final int MSG_LOAD_SAMBA_ACCOUNT_FAILURE;
	final int MSG_LOAD_SAMBA_SUCCESS;
	final int MSG_LOAD_SAMBA_FAILURE;
	final int MSG_LOAD_FTP_ACCOUNT_SUCCESS;
	final int MSG_LOAD_FTP_ACCOUNT_FAILURE;
	final int MSG_LOAD_FTP_SUCCESS;
	final int MSG_LOAD_FTP_FAILURE;
	final int MSG_GO_HISTORY;
	final int MSG_RENAME_FINISHED;

	final int MSG_SEARCH_PROGRESS_UPDATE;
	final int MSG_SEARCH_FINISHED;
	final int MSG_SEARCH_RESULT_UPDATE;
	final int MSG_SEARCH_KEYWORD_CHANGED;

	final int MSG_UPDATE_DLNA_HOSTS;
	final int MSG_UPDATE_DLNA_CONTENT_SUCCESS;
	final int MSG_UPDATE_DLNA_CONTENT_FAILURE;


	final int MSG_BROWSE_ZIP_CONTENT_SUCCESS;
	final int MSG_BROWSE_ZIP_CONTENT_FAILURE;

	final int MSG_BROWSE_RAR_CONTENT_SUCCESS;
	final int MSG_BROWSE_RAR_CONTENT_FAILURE;

	final int MSG_SHOW_EXIT_CONFIRM_DIALOG;
	final int MSG_REFRESH_THUMB;

	final int MSG_GO_PARENT;
	final int MSG_GO_BACK;
	final int MSG_GO_NEXT;

	final int MSG_BEGIN_THUMBNAIL_THREAD;

	final int MSG_PAGE_KEYBACK_DROPBOX;
	final int MSG_WAIT_DIALOG_KEYBACK;
	final int MSG_SHOW_COPY_CONFIRM_DIALOG;
	final int MSG_SHOW_COPY_ABORT_DIALOG;
	final int MSG_COPY_CONFIRM_FORCE_DROPBOX;

	final int MSG_SHOW_AD;
	final int MSG_HIDE_AD;

	final int MSG_AD_RESIZE;
	final int MSG_CLICK_AD_CALLBACK;
	final int MSG_RELAYOUT_AD_LOADED;

	final int MSG_ZIP_DECOMPRESS_UPDATE_PROGRESS;
	final int MSG_ZIP_DECOMPRESS_FINISHED;
	final int MSG_ZIP_DECOMPRESS_INTERRUPT;
	final int MSG_ZIP_DECOMPRESS_PREVIEW_FINISHED;
	final int MSG_ZIP_COMPRESS_UPDATE_PROGRESS;
	final int MSG_ZIP_COMPRESS_FINISHED;

	final int MSG_RAR_DECOMPRESS_UPDATE_PROGRESS;
	final int MSG_RAR_DECOMPRESS_FINISHED;
	final int MSG_RAR_DECOMPRESS_INTERRUPT;
	final int MSG_RAR_DECOMPRESS_PREVIEW_FINISHED;
	final int MSG_RAR_COMPRESS_UPDATE_PROGRESS;
	final int MSG_RAR_COMPRESS_FINISHED;
	final int MSG_CLIPBOARD_ROLLBACK;
	final int MSG_CLIPBOARD_ROLLBACK_UNCHECK;

	final int MSG_TOOLBAR_RELOAD;
	final int MSG_LICENCE_SERVICE_CONNECTED;
	final int MSG_LICENCE_SERVICE_CONNECT_FAILURE;
	final int MSG_NEW_FTP_ACCOUNT_FROM_DLNA;
	final int MSG_NEW_SAMBA_ACCOUNT_FROM_DLNA;
	final int MSG_PATH_BAR_SCROLLING;

	final int MSG_SHOW_TOAST_MESSAGE;
	final int MSG_OAUTH_SUCCESS;
	
	final int MAX_FOLDER_DEEPTH;
 
	/**
	 * These action strings are public and static so that other components can send or filter these
	 * broadcasts without an instance of this activity. Changing a value breaks any receiver that
	 * matches the old string.
	 */
	public static final String DROPBOX_AUTH_SUCCESS_BROADCAST_ACTION="valrevio.fileexplorer.gui.broadcast.dropbox_auth.success";
	public static final String DROPBOX_AUTH_FAILURE_BROADCAST_ACTION="valrevio.fileexplorer.gui.broadcast.dropbox_auth.failure";
		
	/**
	 * Selects which set of context menu entries is offered. STYLE_NONE is a value in its own
	 * right, so code that switches on this enum must handle it.
	 */
	enum ContextMenuStyle{ STYLE_NORMAL, STYLE_READ_ONLY, STYLE_ACCOUNT, STYLE_CLOUD, STYLE_SYSTEM_FOLDER, STYLE_MORE, STYLE_NONE };

	/**
	 * This enum is public, unlike the other enums here, so code outside this package can refer to
	 * it. BM_*_ACCOUNT and BM_DLNA_HOSTS are separate from BM_FTP, BM_SAMBA, BM_DROPBOX and
	 * BM_DLNA, so an account or host list counts as its own mode, not as a folder of that back
	 * end.
	 */
	public enum BrowseMode {
		BM_LOCAL,
	
		BM_ZIP_VIEWER,
		BM_RAR_VIEWER,
	
		BM_DROPBOX,
		BM_SAMBA,
		BM_FTP,
	
		BM_FTP_ACCOUNT,
		BM_SAMBA_ACCOUNT,
		BM_DROPBOX_ACCOUNT,
	
		BM_DLNA,
		BM_DLNA_HOSTS,

		BM_WEB_VIEW
	};

	enum ViewStyle { STYLE_ICON, STYLE_LIST };
	/**
	 * STYLE_NONE means the clipboard holds no pending paste. STYLE_CACHE is separate from a user
	 * copy or move.
	 */
	enum CopyStyle { STYLE_COPY, STYLE_MOVE, STYLE_CACHE, STYLE_NONE };
	enum ToolBarStyle { TB_NORMAL, TB_VIEW_ARCHIVE, TB_ACCOUNT, TB_DROPBOX_CONNECTED, TB_DROPBOX_NOT_CONNECTED };

	final String LOG_TAG;

	/**
	 * Thumbnail size is fixed once per instance because both fields are final.
	 */
	private final int 		m_nThumbW;
	private final int 		m_nThumbH;

	private final String 	mZeroProcuctKey;
	private final String 	m_szADPublisherID;

	final int CONTEXT_MENU_FUNC_COPY;
	final int CONTEXT_MENU_FUNC_CUT;
	final int CONTEXT_MENU_FUNC_RENAME;
	final int CONTEXT_MENU_FUNC_DELETE;
	final int CONTEXT_MENU_FUNC_INFO;
	final int CONTEXT_MENU_FUNC_UNZIP;
	final int CONTEXT_MENU_FUNC_UNRAR;
	final int CONTEXT_MENU_FUNC_ZIP_COMPRESS;
	final int CONTEXT_MENU_FUNC_MODE_LOCAL;
	final int CONTEXT_MENU_FUNC_MODE_DROPBOX;
	final int CONTEXT_MENU_FUNC_MODE_SAMBA;
	final int CONTEXT_MENU_FUNC_MODE_FTP;
	final int CONTEXT_MENU_FUNC_SEND;
	final int CONTEXT_MENU_FUNC_ACCOUNT_DELETE;
	final int CONTEXT_MENU_FUNC_ACCOUNT_COPY;
	final int CONTEXT_MENU_FUNC_ACCOUNT_INFO;
	final int CONTEXT_MENU_FUNC_ACCOUNT_EDIT;
	final int CONTEXT_MENU_FUNC_SET_AS_HOME;
	final int CONTEXT_MENU_FUNC_SELECT_ALL;
	final int CONTEXT_MENU_FUNC_UPDATE_MEDIA_STORE;

	ViewStyle 		m_ViewStyle;
	CopyStyle		m_PasteStyle;

	BrowseMode 		mCurrentBrowseMode;
	/**
	 * Kept separate from mCurrentBrowseMode, so the mode of the selected item can differ from the
	 * mode being shown. Keep this in mind when a paste crosses back ends.
	 */
	BrowseMode 		m_SelectedItemBrowseMode;
	ToolBarStyle 	m_CurrentTBStyle;

	ExplorerReceiver mExplorerReceiver;
	MediaStatusReceiver mMediaStatusReceiver;
	AdManager		m_AdManager;

	DropboxLinkTask  mDropboxLinkTask;
	Intent 					m_ZeroServiceIntent;
	FileWraper				m_FileWraper;
	private ZeroExplorerInterface mZeroInterface;

	final int mLaunchADDelay;
	final int mLaunchADChecker;
	final int mPathBarScrollingDelay;
	final int mPathBarScrollingInterval;
	
	// Licence check service.
	private IZeroLicenceServiceQuery mKeyLicenceService;
	/**
	 * Null until the service binds, and set back to null when it disconnects.
	 */
	private ZeroKeyLicenceConn          mKeyLicenceConn;
	
	/**
	 * Callback for the licence query service binding. It only stores the binder and posts a
	 * message. Any work that uses the service belongs in the message handler.
	 */
	class ZeroKeyLicenceConn implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// asInterface wraps the raw binder so calls go through the AIDL interface whether the
			// service is in this process or another one.
			mKeyLicenceService=IZeroLicenceServiceQuery.Stub.asInterface(arg1);
			// The raw id 1701 is posted here instead of one of the named MSG_ constants. The
			// handler must recognise this literal value, and renumbering the constants will not
			// change what is sent.
			sendMessage(1701, 0);
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Cleared so that later code can test for null instead of calling a service that has
			// gone away.
			mKeyLicenceService=null;
		}
	}

	/**
	 * Each HashMap is one grid cell, keyed by string, in the form used by list adapters.
	 */
	ArrayList<HashMap<String, Object>> 	m_lstImageItem;

	ArrayList<HashMap<String, Object>> 	mToolbarImageItems;
	MySimpleAdapter 			mToolbarImageAdapter;
	
	ZeroErrorMessage		mErrorMessage;
	LocalFS 		    	m_LocalFS;
	FtpFS					m_ftpFS;
	DropboxFS				m_DropboxFS;
	Context			    	m_Context;
	SambaFS				m_SambaFS;
	DlnaFS					m_DlnaFS;

	ZipFS					m_ZipFS;
	RarFS					m_RarFS;

	/**
	 * Only one copy thread reference is held. Starting a new copy replaces it, so any earlier
	 * thread can no longer be reached through this field.
	 */
	CopyThread 	    	mCopyThread;
	ZeroArchiveThread 	m_ArchiveThread;
	/**
	 * File system that receives a paste or extraction. It is typed as BaseFS so that any back end
	 * can be the target.
	 */
	BaseFS 			    	m_TargetFS;

	/**
	 * Initialized to null, so any use before the layout is inflated must check for null.
	 */
	GridView m_gvContentView = null; 
    HorizontalListView 			m_gvToolbar = null;
	FileContentAdapter 	m_FileContentImageAdapter;
    private TextView 				m_tvPathBar 			    = null;
	NewFolderDialog 			m_newFolderDialog;
	SearchDialog                                 m_searchAgent;
	HistoryDialog                            mHistoryDialog;
	EditFTPDialog                             mFtpAccountDialog;
	EditSMBDialog                            mSmbAccountDialog;
	RenameDialog                             mRenameDialog;
	DeleteDialog                                 mDeleteDialog;
	InformationDialog                    mInfoDialog;
	InformationDialog                    mAboutDialog;
	ProgressDialog                             mProgressDialog;
	WaitDialog                                     mWaitDialog;
	AlertDialog                                     mAlertDialog;
	ConfirmDialog                             mConfirmDialog;
	AccountConfirmDialog    m_accountConfirmDialog;

	FileServiceWebView         mFileWebService;
	DropboxLoginWebView    mDropboxLogin;
	
	ContextMenuStyle mContextMenuStyle;
	CustomContextMenu                    		mContextMenu;

	AccountDB 						mDBAccount;

	FileExplorerConfig            mConfig;

	boolean 							m_ToolbarMultiSelected;
	Timer    							m_timerWaitDialog;
	Timer                                         	mTimerBackDelay;
	Timer 										mTimerLaunchAD;
	Timer               					mTimerExitConfirm;
	
	//Definition for first and double click on Back Key.
	int mBackKeyPressedCnt;
	final int CONFIRM_EXIT_DURATION;  

	//Search bar widgets.
	//Keyword input.
	EditText mEditKeywords;
	//Go to the parent folder.
	Button   mBtnGoParent;
	//History back.
	Button   mBtnHistory;
	//History next.
	Button   mBtnHistoryNext;
	//Search action.
	Button   mBtnSearch;
	ZeroHistory  mHistory;
	/**
	 * Shared break flag for long-running ZeroThread work such as copy or delete, used to stop an
	 * operation.
	 */
	ZeroThread.OperationBreaker    mBreaker;
	ArrayList<Integer>      mSupportedFuncs;
	//Dlna Data-Model.
	UniversalElement              mCurrentElement;
	
	File m_fdCached;
	CacheDB m_ThumbnailCache;

	HorizontalScroller                      mPathbarScroller;
	ZipPackager                                         m_ZipPackager;
	RarPackager                                         m_RarPackager;
	ZeroToolbarDispatch                     mToolbarDispatch;
	SingleMediaScanner                      mMediaScanner;
	
	/**
	 * Protected so that subclasses can hold or release the lock. A wake lock that is acquired must
	 * later be released, or the device is kept awake.
	 */
	protected PowerManager.WakeLock mWakeLock;
	DropboxAPI<AndroidAuthSession> mDBApi;

	/**
	 * Single handler that all MSG_ ids and the licence connection message go through. This keeps
	 * UI updates from worker threads on the handler's thread.
	 */
	Handler m_MessageHandler;
}
