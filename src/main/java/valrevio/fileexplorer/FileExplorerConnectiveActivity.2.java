package valrevio.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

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
import valrevio.fileexplorer.view.dropbox.DropboxAccountDB;
import valrevio.fileexplorer.view.dropbox.DropboxLoginWebView;
import valrevio.fileexplorer.view.filecontent.FileContentAdapter;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.view.ftp.EditFTPDialog;
import valrevio.fileexplorer.view.history.HistoryDB;
import valrevio.fileexplorer.view.history.HistoryDialog;
import valrevio.fileexplorer.view.samba.EditSMBDialog;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.IZeroLicenceServiceQuery;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

/**
 * Activity that hosts the file browser for local, FTP, Samba, DLNA, Dropbox and archive content;
 * background work reports back only through m_MessageHandler, so all UI changes stay on the main
 * thread.
 */
public class FileExplorerConnectiveActivity extends Activity {

	private final String mZeroProcuctKey            = "YOUR_PRODUCT_KEY";
	private final String m_szADPublisherID        = "YOUR_AD_PUBLISHER_ID";
	
	private String ACTION_PARAM_NAME                   = "valrevio.fileexplorer.param.name";
	private String ACTION_PARAM_VALUE_UPDATE_MEDIA_STORE= "valrevio.fileexplorer.param.update_mediastore";
    
    // This is the Adapter being used to display the list's data.
    FileContentAdapter m_FileContentImageAdapter;

    ArrayList<HashMap<String, Object>> mToolbarImageItems = new ArrayList<HashMap<String, Object>>();
    // contain all information of item which need to display in view
    ArrayList<HashMap<String, Object>> m_lstImageItem = new ArrayList<HashMap<String, Object>>();
    GridView m_gvContentView = null;
    ContextMenuStyle mContextMenuStyle = ContextMenuStyle.STYLE_NONE;


    ViewStyle m_ViewStyle = ViewStyle.STYLE_ICON;
    CopyStyle m_PasteStyle = CopyStyle.STYLE_NONE;
    BrowseMode mCurrentBrowseMode = BrowseMode.BM_LOCAL;
    BrowseMode m_SelectedItemBrowseMode = BrowseMode.BM_LOCAL;
    ToolBarStyle m_CurrentTBStyle = ToolBarStyle.TB_NORMAL;
    
    ExplorerReceiver mExplorerReceiver = new ExplorerReceiver();
    
    MediaStatusReceiver mMediaStatusReceiver = new MediaStatusReceiver();

    AdManager	 			m_AdManager 			= new AdManager();
    DropboxLinkTask mDropboxLinkTask = null;
    
    Intent  				m_ZeroServiceIntent		= null;
    
    
    FileWraper 	m_FileWraper  	= new FileWraper(m_lstImageItem,m_FileContentImageAdapter);

    private ZeroExplorerInterface mZeroInterface = null;
    
    final int mLaunchADDelay = 1000 * 5;  //5sec
    final int mLaunchADChecker = 1000 * 60;  //1minute
    
    final int mPathBarScrollingDelay = 1000 * 3;  //3sec
    final int mPathBarScrollingInterval = 200;
    
    private IZeroLicenceServiceQuery mKeyLicenceService = null;
    private ZeroKeyLicenceConn mKeyLicenceConn = null;

    final String CACHE_TEMP_DIR = "/.valrevio/cache/";
    final String CACHED_TEMP_FILE = "cache";
    final String DLNA_UPDATE_BROADCAST_ACTION = "valrevio.fileexplorer.gui.broadcast.dlna.update";
    public final String ACTION_ZEROSERVICE = "valrevio.fileexplorer.intent.action.LICENCEPLUGIN";

    ZeroErrorMessage mErrorMessage = new ZeroErrorMessage(this);
    
    LocalFS         m_LocalFS		= null;
    FtpFS           m_ftpFS      	= null;
    DropboxFS       m_DropboxFS     = null;
    Context         m_Context       = null;
    SambaFS         m_SambaFS       = null;
    DlnaFS			m_DlnaFS		= null;
    ZipFS			m_ZipFS         = null;
    RarFS           m_RarFS			= null;
    
    CopyThread      mCopyThread     = null;
    ZeroArchiveThread m_ArchiveThread	= null;
    BaseFS          m_TargetFS      = null;

    NewFolderDialog m_newFolderDialog = null;
    SearchDialog m_searchAgent		= null;
    HistoryDialog   mHistoryDialog      = null;
    EditFTPDialog   mFtpAccountDialog   = null;
    EditSMBDialog   mSmbAccountDialog   = null;
    RenameDialog    mRenameDialog       = null;
    DeleteDialog    mDeleteDialog       = null;
    InformationDialog mInfoDialog       = null;
    InformationDialog mAboutDialog      = null;
    ProgressDialog  mProgressDialog     = null;
    WaitDialog      mWaitDialog         = null;
    AlertDialog     mAlertDialog        = null;
    ConfirmDialog   mConfirmDialog      = null;
    AccountConfirmDialog m_accountConfirmDialog		= null;
    FileServiceWebView mFileWebService = null;
    DropboxLoginWebView mDropboxLogin = null;
    CustomContextMenu mContextMenu      = null;
    AccountDB       mDBAccount          = null;
    FileExplorerConfig mConfig          = null;
    
    boolean         m_ToolbarMultiSelected  = false;
    
    Timer           m_timerWaitDialog   = null;    
    Timer           mTimerBackDelay     = null;
    Timer           mTimerLaunchAD      = null;
    Timer           mTimerExitConfirm   = null;
    int             mBackKeyPressedCnt  = 0;
    final int       CONFIRM_EXIT_DURATION   = 1000 * 3;
    
    EditText        mEditKeywords = null;
    Button 			mBtnGoParent = null;
    Button			mBtnHistory = null;
    Button			mBtnHistoryNext = null;
    Button			mBtnSearch = null;
    
    ZeroHistory     mHistory        = null; 
    ZeroThread.OperationBreaker mBreaker = new ZeroThread.OperationBreaker();
    
    ArrayList<Integer> mSupportedFuncs  = new ArrayList<Integer>();
    UniversalElement mCurrentElement = new UniversalElement();
    
    final String LOG_TAG = "zero_FileExplorerActivity";
    
    private final int TOOLBAR_COLUMN_WIDTH = 56;

    File m_fdCached = null;
    CacheDB m_ThumbnailCache = null;
    
    HorizontalScroller mPathbarScroller = null;
    
    ZipPackager m_ZipPackager = null;
    
    RarPackager m_RarPackager = null;
    
    ZeroToolbarDispatch mToolbarDispatch = null;
    
    SingleMediaScanner mMediaScanner = null;
    
    protected PowerManager.WakeLock mWakeLock = null;

    DropboxAPI<AndroidAuthSession> mDBApi = null;
    
    private final int m_nThumbW = 96;
    private final int m_nThumbH = 96;
    
    final int CONTEXT_MENU_FUNC_COPY = 1001;
    final int CONTEXT_MENU_FUNC_CUT = 1002;
    final int CONTEXT_MENU_FUNC_RENAME  = 1003;
	final int CONTEXT_MENU_FUNC_DELETE  = 1004;
	final int CONTEXT_MENU_FUNC_INFO    = 1005;
	final int CONTEXT_MENU_FUNC_UNZIP   = 1006;
	final int CONTEXT_MENU_FUNC_UNRAR   = 1007;
	final int CONTEXT_MENU_FUNC_ZIP_COMPRESS    = 1008;
	
	final int CONTEXT_MENU_FUNC_MODE_LOCAL      = 1101;
	final int CONTEXT_MENU_FUNC_MODE_DROPBOX    = 1102;
	final int CONTEXT_MENU_FUNC_MODE_SAMBA      = 1103;
	final int CONTEXT_MENU_FUNC_MODE_FTP        = 1104;
    
    final int MSG_EXIT_APP              = 500;

    public FileExplorerConnectiveActivity() {
    	CONTEXT_MENU_FUNC_SEND            = 1105;
        
    	CONTEXT_MENU_FUNC_ACCOUNT_DELETE  = 1201;
        CONTEXT_MENU_FUNC_ACCOUNT_COPY    = 1202;
        CONTEXT_MENU_FUNC_ACCOUNT_INFO    = 1203;
        CONTEXT_MENU_FUNC_ACCOUNT_EDIT    = 1204;
        CONTEXT_MENU_FUNC_SET_AS_HOME     = 1205;
        CONTEXT_MENU_FUNC_SELECT_ALL      = 1206;
        CONTEXT_MENU_FUNC_UPDATE_MEDIA_STORE      = 1207;
        
        //defines message for handler here
        MSG_DO_NOTHING            = 0;
        MSG_REFLASH_WIDGET        = 1000;
        MSG_REFLASH_FTP_ACCOUNT   = 1001;
        MSG_REFLASH_SAMBA_ACCOUNT = 1002;
        MSG_COPY_PROGRESS_UPDATE  = 1003;
        MSG_COPY_INTERRUPT        = 1004;
        MSG_COPY_FINISHED         = 1005;
        MSG_COPY_FAILURE          = 1006;
        MSG_COPY_CONFIRM_ABORT    = 1007;
        MSG_COPY_CONFIRM_FORCE    = 1008;
        MSG_COPY_CACHE_FINISHED   = 1009;
        MSG_COPY_CACHE_FAILURE    = 1010;
        MSG_COPY_CANCEL           = 1011;
        MSG_GO_LOCAL_MODE         = 1012;
        MSG_GO_SAMBA_MODE         = 1014;
        MSG_GO_FTP_MODE           = 1015;
        MSG_GO_DLNA_MODE          = 1016;
        MSG_GO_DROPBOX_MODE       = 1017;
        MSG_GO_BUFFALO_NAS_MODE   = 1018;
        MSG_ACCOUNT_EDIT          = 1019;
        MSG_ACCOUNT_COPY          = 1020;
        MSG_ACCOUNT_GO_DEL        = 1021;
        MSG_ACCOUNT_INFO          = 1022;
        MSG_ACCOUNT_DELETE_CONFIRM  = 1023;
        MSG_DELETE_INTERRUPT      = 1024;
        MSG_DELETE_FINISHED       = 1025;
        MSG_DELETE_FAILURE        = 1026;
        MSG_DELETE_PROGRESS_UPDATE= 1027;
        MSG_DELETE_COUNTING_PROGRESS_UPDATE   = 1028;
        MSG_UPDATE_COPY_PROGRESS_MAX          = 1029;
        MSG_SHOW_DELETE_PROGRESS_DIALOG       = 1030;
        MSG_HIDE_DELETE_PROGRESS_DIALOG       = 1031;
        MSG_ACCOUNT_DEL_DROPBOX   = 1032;
        MSG_BROWSE_POST_UPDATE    = 1100;
        MSG_SHOW_WAIT_DIALOG      = 1101;
        MSG_HIDE_WAIT_DIALOG      = 1102;
        MSG_LOAD_SAMBA_ACCOUNT_SUCCESS    = 1103;
        MSG_LOAD_SAMBA_ACCOUNT_FAILURE    = 1104;
        MSG_LOAD_SAMBA_SUCCESS    = 1105;
        MSG_LOAD_SAMBA_FAILURE    = 1106;
        MSG_LOAD_FTP_ACCOUNT_SUCCESS      = 1107;
        MSG_LOAD_FTP_ACCOUNT_FAILURE      = 1108;
        MSG_LOAD_FTP_SUCCESS      = 1109;
        MSG_LOAD_FTP_FAILURE      = 1110;
        MSG_GO_HISTORY            = 1111;
        MSG_RENAME_FINISHED       = 1112;
        MSG_SEARCH_PROGRESS_UPDATE    = 1204;
        MSG_SEARCH_FINISHED       = 1205;
        MSG_SEARCH_RESULT_UPDATE  = 1206;
        MSG_SEARCH_KEYWORD_CHANGED  = 1207;
        MSG_UPDATE_DLNA_HOSTS     = 1300;
        MSG_UPDATE_DLNA_CONTENT_SUCCESS   = 1301;
        MSG_UPDATE_DLNA_CONTENT_FAILURE   = 1302;
        MSG_BROWSE_ZIP_CONTENT_SUCCESS    = 1303;
        MSG_BROWSE_ZIP_CONTENT_FAILURE    = 1304;
        MSG_BROWSE_RAR_CONTENT_SUCCESS    = 1305;
        MSG_BROWSE_RAR_CONTENT_FAILURE    = 1306;

        MSG_SHOW_EXIT_CONFIRM_DIALOG      = 1307;
        MSG_REFRESH_THUMB         = 1408;
        MSG_GO_PARENT             = 1409;
        MSG_GO_BACK               = 1410;
        MSG_GO_NEXT               = 1411;
        MSG_BEGIN_THUMBNAIL_THREAD  = 1412;
        MSG_PAGE_KEYBACK_DROPBOX  = 1413;
        MSG_WAIT_DIALOG_KEYBACK   = 1414;
        MSG_SHOW_COPY_CONFIRM_DIALOG  = 1415;
        MSG_SHOW_COPY_ABORT_DIALOG    = 1416;
        MSG_COPY_CONFIRM_FORCE_DROPBOX    = 1417;
        MSG_SHOW_AD               = 1420;
        MSG_HIDE_AD               = 1421;
        MSG_AD_RESIZE             = 1422;
        MSG_CLICK_AD_CALLBACK     = 1423;
        MSG_RELAYOUT_AD_LOADED    = 1424;
        
        MSG_ZIP_DECOMPRESS_UPDATE_PROGRESS  = 1501;
        MSG_ZIP_DECOMPRESS_FINISHED           = 1502;
        MSG_ZIP_DECOMPRESS_INTERRUPT          = 1503;
        MSG_ZIP_DECOMPRESS_PREVIEW_FINISHED   = 1504;
        MSG_ZIP_COMPRESS_UPDATE_PROGRESS      = 1505;
        MSG_ZIP_COMPRESS_FINISHED             = 1506;
        
        MSG_RAR_DECOMPRESS_UPDATE_PROGRESS  = 1511;
        MSG_RAR_DECOMPRESS_FINISHED           = 1512;
        MSG_RAR_DECOMPRESS_INTERRUPT          = 1513;
        MSG_RAR_DECOMPRESS_PREVIEW_FINISHED   = 1514;
        MSG_RAR_COMPRESS_UPDATE_PROGRESS      = 1515;
        MSG_RAR_COMPRESS_FINISHED             = 1516;
        
        MSG_CLIPBOARD_ROLLBACK    = 1600;
        MSG_CLIPBOARD_ROLLBACK_UNCHECK    = 1601;
        
        MSG_TOOLBAR_RELOAD        = 1700;
        MSG_LICENCE_SERVICE_CONNECTED        = 1701;
        MSG_LICENCE_SERVICE_CONNECT_FAILURE  = 1702;
        MSG_NEW_FTP_ACCOUNT_FROM_DLNA        = 1704;
        MSG_NEW_SAMBA_ACCOUNT_FROM_DLNA      = 1705;
        
        MSG_PATH_BAR_SCROLLING = 1801;
        MSG_SHOW_TOAST_MESSAGE = 1802;
        MSG_OAUTH_SUCCESS      = 1803;
        
        MAX_FOLDER_DEEPTH  = 10;

        // Central dispatcher for worker threads and dialogs. Cases switch on literal numbers that
        // must match the MSG_ constants set above; renumbering a constant without changing its
        // case here silently sends that message to default.
        m_MessageHandler = new Handler() {
            public void handleMessage(Message msg) {
            	
            	UniversalElement element = null;
            	String szPath = "";
            	
                switch (msg.what) {
            	case MSG_EXIT_APP:
            	{
            		goExit();
            	}
            		break;
     

            	// Refresh is skipped while the toolbar is in a copy, account or other special
            	// mode, so a background refresh cannot replace a listing the user is still
            	// choosing from.
            	case 1000: //MSG_REFLASH_WIDGET, should reflash widget without any change for browsing
            	{
            		if((m_CurrentTBStyle != ToolBarStyle.TB_NORMAL)
            				&& (m_CurrentTBStyle != ToolBarStyle.TB_DROPBOX_CONNECTED))
            			break;
            		
            		element = getCurrentPath();
        			browse(element,true);
    	    		break;
    	    	}
            	case 1001:{ //MSG_REFLASH_FTP_ACCOUNT
            		rollbackClipBoard();
            		goFtpMode();
    	    		break;
    	    	}
            	case 1002:{ //MSG_REFLASH_SAMBA_ACCOUNT
            		rollbackClipBoard();
            		goSambaMode();
    	    		break;
    	    	}
            	case 1003:{ //MSG_COPY_PROGRESS_UPDATE
            		if((mProgressDialog != null) && (mCopyThread != null)){
            			long lProgress = mCopyThread.getProgress();
            			
            			// Percent is progress over the dialog maximum, capped at 100 below; e.g.
            			// 30,000 of 120,000 bytes gives 25. This relies on
            			// MSG_UPDATE_COPY_PROGRESS_MAX having set the maximum first.
            			int nProgress = (int)(100.0F * ((float)lProgress/(float)mProgressDialog.getMax()));
            			szPath = "";
            			nProgress = nProgress > 100?100:nProgress;
            			szPath += nProgress + "% ";
            			
            			String szSize = BaseFS.getSizeString(lProgress);
            			
            			if((szSize != null)&&(szSize.length() > 0)){
            				szPath += "(" + szSize + ")";
                		}
            			
            			// Output looks like "25% (size)\n<path>"; the size part is left out when
            			// getSizeString returns null or empty.
            			szPath += "\n" + mCopyThread.getProgressPath();
            			
            			mProgressDialog.setProgress(lProgress,szPath);
            		}
            		break;
            	}
            	case 1004:{ //MSG_COPY_INTERRUPT
            		// The dialog reference is cleared after hiding so later progress messages,
            		// which check for null, stop updating a closed dialog.
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
        				mProgressDialog = null;
            		}
            		
            		if(mCopyThread != null){
            			// The copy thread is stopped before the clipboard and toolbar are reset,
            			// so it cannot act on selection state that is being cleared.
            			mCopyThread.interrupt(true);
            		}
            		
            		m_PasteStyle = CopyStyle.STYLE_NONE;
            		resetToolbar(ToolBarStyle.TB_NORMAL);
            		
            		cleanClipBoard();
            		m_FileWraper.updateFileContent();
            		
            		break;
            	}
            	case 1005:{ //MSG_COPY_FINISHED
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
        				mProgressDialog = null;
            		}
            		if(mCopyThread != null){
            			// History is updated only for a move (cut), because moved source paths no
            			// longer exist; a plain copy leaves them valid.
            			if(mCopyThread.getMoveFlag()){
            				updateHistory(mCopyThread.getSelectList());
            			}
            			mCopyThread.resetSelectList();
            		}
            		        		
            		if(mZeroInterface != null){
            			CommonError err = mZeroInterface.getError();
            			if((err != null) && (err.getStatus() != CommonError.Status.STATUS_OK)){
            				String szErr = ErrorMessage.getErrorMsg(err,(FileExplorerConnectiveActivity)m_Context,null);
            				if((szErr != null) && (szErr.length() > 0)){
            					// A message containing "[" is treated as carrying detail, so the
            					// generic copy-failure title is put in front of it; otherwise the
            					// text is shown as is.
            					if(szErr.indexOf("[") != -1){
            						showToastMessage(getString(R.string.err_msg_copy_failure) + "\n" + szErr,Toast.LENGTH_LONG);
            					}
            					else{
            						showToastMessage(szErr,Toast.LENGTH_LONG);
            					}
            				}
            			}
            		}

            		// The current path is read before the clipboard is cleared and the listing is
            		// rebuilt.
            		element = getCurrentPath();
            		
            		cleanClipBoard();
            		// szPath is still the empty string set at the top of handleMessage here, not a
            		// copy target path.
            		updateMediaStore(szPath);
            		browse(element,true);
            		
            		m_PasteStyle = CopyStyle.STYLE_NONE;
            		resetToolbar(ToolBarStyle.TB_NORMAL);
            		break;
            	}
            	case 1006:{ //MSG_COPY_FAILURE
            		CommonError err = new CommonError();
            		// mZeroInterface is used without a null check here, unlike in the finished
            		// case above, so this message must only arrive while the interface exists.
            		err.setStatus(mZeroInterface.getError());
                	if(mProgressDialog != null){
            			mProgressDialog.hide();
        				mProgressDialog = null;
            		}
                	
                	if(mCopyThread != null){
            			mCopyThread.interrupt(true);
            		}
                	
            		m_PasteStyle = CopyStyle.STYLE_NONE;
            		resetToolbar(ToolBarStyle.TB_NORMAL);
            		// err was just created with new and so is never null; the error is always
            		// shown.
            		if(err != null){
    	    			String[] szArgs = err.getArgs();
    	    			mErrorMessage.showErrMsgArgs(err, szArgs);
    	    		}
    	    		element = getCurrentPath();
    	    		cleanClipBoard();
    	    		browse(element,true);
            		break;
            	}
            	
            	case 1007: //MSG_COPY_CONFIRM_ABORT
            	{
            		if(mCopyThread != null){
            			// Tells a copy thread waiting on an overwrite question to abort; the
            			// thread keeps running until it reacts.
            			mCopyThread.setCopyConfirmd(CopyThread.CopyStatus.COPY_ABORT);
            		}
            		
            		cleanClipBoard();
            		m_FileWraper.updateFileContent();
            		
            		break;
            	}
            	
            	case 1008:{ //MSG_COPY_CONFIRM_FORCE
            		if(mCopyThread != null){
            			// Same as above but tells the thread to overwrite and continue; the
            			// clipboard is kept because the copy is still going on.
            			mCopyThread.setCopyConfirmd(CopyThread.CopyStatus.COPY_FORCE);
            		}
            		break;
            	}
            	
            	case 1009:{ //MSG_COPY_CACHE_FINISHED
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
        				mProgressDialog = null;
        				
            		}
            		
            		if(mCopyThread != null){
            			mCopyThread.interrupt(true);
            		}
            		
            		// A cache copy fetches a remote file into the local cache so it can be opened;
            		// on success the cached file is opened as a local element ("//" account type).
            		m_FileWraper.cleanClipBoardCache();
            		if((m_fdCached != null) && m_fdCached.exists()){

                		element = new UniversalElement();
                		element.szAccountType = "//";
            			element.path = m_fdCached.getPath();
            			
            			// A duplicate is passed so the receiver cannot change the element built
            			// here.
            			UniversalElement cached = element.duplicate();
            			openCachedIntent(cached);
            		}
            		
        	        		break;
            	}
            	
            	case 1010:{ //MSG_COPY_CACHE_FAILURE
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
        				mProgressDialog = null;
            		}
            		
            		if(mCopyThread != null){
            			mCopyThread.interrupt(true);
            		}
            		
            		m_FileWraper.cleanClipBoardCache();
            		// On failure the whole cache directory is cleared and m_fdCached dropped, so a
            		// partly written file is never opened later.
            		clearCacheDir(null);
            		m_fdCached = null;
            		break;
            	}
            	
            	case 1011:{ //MSG_COPY_CANCEL
            		if(mCopyThread != null){
            			mCopyThread.interrupt(true);
            		}
            		
            		// Reload only in normal or Dropbox-connected toolbar modes, the same rule as
            		// the refresh case.
            		if( (m_CurrentTBStyle == ToolBarStyle.TB_NORMAL) || (m_CurrentTBStyle == ToolBarStyle.TB_DROPBOX_CONNECTED)){
    	        		element = getCurrentPath();
    	        		browse(element,true);
            		}

            		break;
            	}
            	case 1012:{ //MSG_GO_LOCAL_MODE
            		changeBrowseMode(BrowseMode.BM_LOCAL);
            		break;
            	}
            	case 1014:{ //MSG_GO_SAMBA_MODE
            		changeBrowseMode(BrowseMode.BM_SAMBA_ACCOUNT);
    	    		break;
    	    	}
            	case 1015:{ //MSG_GO_FTP_MODE
            		changeBrowseMode(BrowseMode.BM_FTP_ACCOUNT);
    	        	break;
    	        }
            	case 1016:{ //MSG_GO_DLNA_MODE
            		changeBrowseMode(BrowseMode.BM_DLNA_HOSTS);
    	        	break;
    	        }
            	case 1017:{ //MSG_GO_DROPBOX_MODE
            		// With a live Dropbox connection go straight to browsing; otherwise show the
            		// Dropbox account list.
            		if(m_DropboxFS != null){
    	       			if(m_DropboxFS.isConnected()){
    	       				changeBrowseMode(BrowseMode.BM_DROPBOX);
    	       				break;
    	       			}
           			}
            		changeBrowseMode(BrowseMode.BM_DROPBOX_ACCOUNT);
    	        	break;
    	        }
            	case 1018:{ //MSG_GO_BUFFALO_NAS_MODE
            		goBuffaloNasWebView(true);
    	            break;
    	        }
            	case 1019: //MSG_ACCOUNT_EDIT
            	{
            		// The clipboard is filled from the current selection before slot 0 is read, so
            		// the account that is acted on is the first selected item.
            		updateClipBoard();
            		editAccount(m_FileWraper.getClipBoardItemPath(0));
            		break;
            	}
            	case 1020: //MSG_ACCOUNT_COPY
            	{
            		updateClipBoard();
            		String szNewAccount = duplicateAccount(m_FileWraper.getClipBoardItemPath(0));
            		// The clipboard is restored right after duplication; the account list is
            		// reloaded only when a new account name came back non-empty.
            		rollbackClipBoard();
            		if((szNewAccount != null) && ((szNewAccount.length() > 0))){
            			if(mCurrentBrowseMode == BrowseMode.BM_FTP_ACCOUNT){
            				goFtpMode();
            			}
            			else if(mCurrentBrowseMode == BrowseMode.BM_SAMBA_ACCOUNT){
            				goSambaMode();
            			}
            			showToastMessage(getString(R.string.alert_msg_success_make_account_copy,szNewAccount),Toast.LENGTH_LONG);
            		}
            		break;
            	}
            	case 1021:{ //MSG_ACCOUNT_GO_DEL
            		updateClipBoard();
            		goDeleteAccount();
    	        	break;
    	        }
            	case 1022:{ //MSG_ACCOUNT_INFO
            		updateClipBoard();
            		showAccount();
    	        	break;	        	
            	}
            	case 1023:{ //MSG_ACCOUNT_DELETE_CONFIRM
            		deleteAccount();
            		break;
            	}
            	case 1032:{ //MSG_ACCOUNT_DEL_DROPBOX
            		DropboxAccountDB dropboxdbDel = new DropboxAccountDB(m_Context);
            		// The Dropbox account row is deleted by the id kept in the item's nSize field,
            		// not by its path.
            		dropboxdbDel.delete(m_FileWraper.getItem(m_FileWraper.getClipBoardIndex()).nSize);
            		dropboxdbDel.close();
            		updateClipBoard();
            		goDropboxMode();
            		break;
            	}
            	case 1024:{ //MSG_DELETE_INTERRUPT
            		if(mDeleteDialog != null){
            			mDeleteDialog.interrupt();
            		}
            		break;
            	}
            	case 1025:{ //MSG_DELETE_FINISHED
            		// false keeps selection rollback off; the listing is rebuilt by browse below
            		// anyway.
            		cleanClipBoard(false);

            		showWaitDialogDelay(false,true);
            		// Hides the delete progress dialog; with false the remaining arguments are
            		// only placeholders.
            		showProgressDialog(false, 0, getString(R.string.del_title), null, null, 0, 0, null);

            		m_PasteStyle = CopyStyle.STYLE_NONE;
            		resetToolbar(ToolBarStyle.TB_NORMAL);

            		element = getCurrentPath();
            		
            		updateMediaStore(element.path);
            		showToastMessage("MediaStore updated!!",Toast.LENGTH_LONG);
            		
            		browse(element,true);
            		
            		if(mDeleteDialog != null){
            			// Deleted paths are taken out of navigation history after the reload so
            			// back/next cannot lead to them.
            			updateHistory(mDeleteDialog.getDeleteList());
            		}
            		
            		break;
            	}
            	case 1026:{ //MSG_DELETE_FAILURE
            		cleanClipBoard();

            		// mDeleteDialog is used without a null check, so this message is only valid
            		// while the delete dialog exists.
            		String error = mDeleteDialog.getErrorMsg();
            		CommonError errorStatus = mDeleteDialog.getErrorStatus();
            		String strErrMsg;

            		showWaitDialogDelay(false,true);
            		showProgressDialog(false, 0, getString(R.string.del_title), null, null, 0, 0, null);

            		m_PasteStyle = CopyStyle.STYLE_NONE;
            		resetToolbar(ToolBarStyle.TB_NORMAL);

            		element = getCurrentPath();
            		browse(element,true);

        			if((error != null)&&(error.length() > 0)){
        				// Keeps only the text between the first "[" and the following "]"; a "["
        				// without a later "]" would make substring throw.
        				if(error.indexOf("[")!= -1){
        					error = error.substring(error.indexOf("[")+1, error.indexOf("]"));
        				}

        				// When errorStatus is STATUS_OK, no toast is shown even though an error
        				// text exists.
        				if(errorStatus.getStatus() != CommonError.Status.STATUS_OK){
    	    				strErrMsg = ErrorMessage.getErrorMsg(errorStatus,(FileExplorerConnectiveActivity)m_Context,null);
    	    				// The bracketed part of the localized message is replaced by the
    	    				// detail pulled out above, e.g. "Failed [x]" with detail "y" becomes
    	    				// "Failed [y]".
    	    				if(strErrMsg.indexOf("[") != -1){
    	    					String strTemp1 = strErrMsg.substring(0, strErrMsg.indexOf("[")+1);
    	    					String strTemp2 = strErrMsg.substring(strErrMsg.indexOf("]"), strErrMsg.length());
    	    					strErrMsg = strTemp1 + error +strTemp2;
    	    					showToastMessage(getString(R.string.err_msg_delete_failure) + "\n" + strErrMsg,Toast.LENGTH_LONG);
    	    					
    	    				}
    	    				else if(error.equals("Access is denied.") || error.equals("0xC00000A2")){
    	    					showToastMessage(strErrMsg,Toast.LENGTH_LONG);
    	    				}
    	    				else{
    	    					showToastMessage(getString(R.string.err_msg_delete_failure) + "\n" + error ,Toast.LENGTH_LONG);
    	    				}
        				}
        			}
        			else{
        				showToastMessage(getString(R.string.err_msg_delete_failure),Toast.LENGTH_LONG);
        			}
    	        		break;
    	        	}
            	case 1027:{ //MSG_DELETE_PROGRESS_UPDATE
            		
            		if((mDeleteDialog != null)&&(mProgressDialog != null)){
            			long lMax = mDeleteDialog.getProgressMax();
            			mProgressDialog.setMax(lMax);
            			
            			long lProgress = mDeleteDialog.getProgress();
            			szPath = mDeleteDialog.getProgressPath();
            			
            			mProgressDialog.setProgress(lProgress,getString(R.string.alert_msg_already_deleted) + "\n" + szPath);
            			
            		}
            		break;
            	}
            	case 1028:{ //MSG_DELETE_COUNTING_PROGRESS_UPDATE
            		if((mDeleteDialog != null)&&(mProgressDialog != null)){
            			long lMax = mDeleteDialog.getProgressMax();
            			// While files are still being counted, the maximum is the count plus 50
            			// and progress is set to the count, so the bar stays short of full until
            			// deletion starts; e.g. 200 files gives 200 of 250.
            			mProgressDialog.setMax(50 + lMax);
            			
            			szPath = mDeleteDialog.getProgressPath();
            			
            			mProgressDialog.setProgress(lMax,getString(R.string.alert_msg_prepare_delete) + "\n" + szPath);
            			
            		}
            		break;
            	}
            	
            	case 1029:{ //MSG_UPDATE_COPY_PROGRESS_MAX
            		if((mCopyThread != null) && (mProgressDialog != null)){
            			mProgressDialog.setMax(mCopyThread.getProgressMax());
            		}
            		break;
            	}
            	case 1030: //MSG_SHOW_DELETE_PROGRESS_DIALOG
    	        {
            		// The Cancel button on this dialog sends MSG_DELETE_INTERRUPT back to this
            		// handler.
            		showProgressDialog(true, 0, getString(R.string.del_title), null, m_MessageHandler, 1000, MSG_DELETE_INTERRUPT, getString(R.string.btn_Cancel));
    	        	break;
    	        }
            	case 1031: //MSG_HIDE_DELETE_PROGRESS_DIALOG
    	        {
            		showProgressDialog(false, 0, getString(R.string.del_title), null, null, 0, 0, null);
    	        	break;
    	        }
            	case 1111: //MSG_GO_HISTORY
            	{
            		if(mHistoryDialog != null){
            			HistoryDB.HistoryElement record = mHistoryDialog.getClickedElement();
            			if(record != null){
            				goHistory(record);
            			}
            		}
            		break;
            	}
            	//------------------- Browse Message Processor -----------------------------------------
            	case 1100: //MSG_BROWSE_POST_UPDATE
    	        {
    	    		updateFileContent();
    	        	// Only local browsing stores its path as the resume path; remote paths are
    	        	// never saved.
    	        	if((mCurrentBrowseMode == BrowseMode.BM_LOCAL) && (mConfig != null)){ 
    	        		mConfig.updateResumePath(getCurrentPath().path);
    	        	}
    	        	break;
    	        }
    	        case 1101: //MSG_SHOW_WAIT_DIALOG
    	        {
    	        	showWaitDialog(true);
    	        	break;
    	        }
    	        case 1102: //MSG_HIDE_WAIT_DIALOG
    	        {
    	        	showWaitDialog(false);
    	        	break;
    	        }
    	        case 1103: //MSG_LOAD_SAMBA_ACCOUNT_SUCCESS
    	        {
    	    		// The mode is switched to Samba before the async init so later messages and
    	    		// getCurrentPath work in Samba context; the final result comes as
    	    		// MSG_LOAD_SAMBA_SUCCESS or MSG_LOAD_SAMBA_FAILURE.
    	    		mCurrentBrowseMode = BrowseMode.BM_SAMBA;
    	        	
    	    		m_SambaFS.initAsync(m_MessageHandler, MSG_LOAD_SAMBA_SUCCESS, MSG_LOAD_SAMBA_FAILURE);
    	    		
    	    		element =getCurrentPath();
    	    		element.szAccountType = "smb://";
    	    		// At the share root the account toolbar stays, so account actions remain
    	    		// available; below it the normal file toolbar is used.
    	    		if(isRootPath(element)){
    	        		resetToolbar(ToolBarStyle.TB_ACCOUNT);
    	    		}
    	    		else
    	    			resetToolbar(ToolBarStyle.TB_NORMAL);
    	    		
    	    		updateFileContent();
    	    		element = getCurrentPath();
    	    		addHistory(element);
    	    		break;
    	    	}
    	        case 1105: //MSG_LOAD_SAMBA_SUCCESS
    	        {
    	    		element =getCurrentPath();
    	    		element.szAccountType = "smb://";
    	    		if(isRootPath(element)){
    	        		resetToolbar(ToolBarStyle.TB_ACCOUNT);
    	    		}
    	    		else
    	    			resetToolbar(ToolBarStyle.TB_NORMAL);
    	    		
    	    		updateFileContent();
    	    		break;
    	    	}
    	        case 1104: //MSG_LOAD_SAMBA_ACCOUNT_FAILURE
    	        {
    	    		// On account failure the mode goes back to the Samba account list before it is
    	    		// redrawn.
    	    		mCurrentBrowseMode = BrowseMode.BM_SAMBA_ACCOUNT;
    	    		showWaitDialogDelay(false,true);
    	    		goSambaMode();
    	    		showToastMessage(getString(R.string.err_msg_server_connect_failure),Toast.LENGTH_SHORT);
    	    		break;
    	    	}
    	        case 1106: //MSG_LOAD_SAMBA_FAILURE
    	        {
    	    		showWaitDialogDelay(false,true);
    	    		showToastMessage(getString(R.string.err_msg_server_connect_failure),Toast.LENGTH_SHORT);
    	    		break;
    	    	}
    	        case 1107: //MSG_LOAD_FTP_ACCOUNT_SUCCESS
    	        {
    	        	// Same two-step flow as Samba: the account is accepted, then initAsync reports
    	        	// MSG_LOAD_FTP_SUCCESS or MSG_LOAD_FTP_FAILURE.
    	        	mCurrentBrowseMode = BrowseMode.BM_FTP;
    	    		m_ftpFS.initAsync(m_MessageHandler, MSG_LOAD_FTP_SUCCESS, MSG_LOAD_FTP_FAILURE);
    	    		
            		resetToolbar(ToolBarStyle.TB_NORMAL);
    	    		updateFileContent();
    	    		
            		element =getCurrentPath();
            		
            		addHistory(element);
    	    		
    	    		break;
    	    	}
    	        case 1109: //MSG_LOAD_FTP_SUCCESS
    	        {
            		resetToolbar(ToolBarStyle.TB_NORMAL);
    	    		updateFileContent();
    	    		break;
    	    	}
    	        case 1108: //MSG_LOAD_FTP_ACCOUNT_FAILURE
    	        {
    	    		// On account failure the mode goes back to the FTP account list.
    	    		mCurrentBrowseMode = BrowseMode.BM_FTP_ACCOUNT;
    	    		showWaitDialogDelay(false,true);
    	    		goFtpMode();
    	    		showToastMessage(getString(R.string.err_msg_server_connect_failure),Toast.LENGTH_SHORT);
    	    		break;
    	    	}
    	        case 1110: //MSG_LOAD_FTP_FAILURE
    	        {
    	    		showWaitDialogDelay(false,true);
    	    		showToastMessage(getString(R.string.err_msg_server_connect_failure),Toast.LENGTH_SHORT);
    	    		break;
    	    	}
    	        case 1112: //MSG_RENAME_FINISHED
    	        {
            		rollbackClipBoard();

            		if((m_CurrentTBStyle != ToolBarStyle.TB_NORMAL)
            				&& (m_CurrentTBStyle != ToolBarStyle.TB_DROPBOX_CONNECTED))
            			break;

            		element = getCurrentPath();
            		
            		updateMediaStore(element.path);
            		browse(element,true);
            		break;
            	}
            	case 1204: //MSG_SEARCH_PROGRESS_UPDATE
    	        {
    	        	if(m_searchAgent != null){
    	        		String status = m_searchAgent.getStatus();
    	        		if((status != null) && (mWaitDialog != null)){
    	        			mWaitDialog.setStatus(status);
    	        		}
    	        	}
    	        	break;
    	        }
            	case 1205: //MSG_SEARCH_FINISHED
    	        {
    	        	showWaitDialog(false,true);
    	        	if(m_searchAgent != null){
    	        		m_searchAgent.updateResult(m_FileWraper);
    	        	}
    	        	updateFileContent();
    	    		break;
    	    	}
            	case 1206: //MSG_SEARCH_RESULT_UPDATE
    	        {
    	    		showWaitDialog(false,true);

    	    		// Partial search results are applied only in local mode; in other modes they
    	    		// are ignored until MSG_SEARCH_FINISHED.
    	    		if(mCurrentBrowseMode == BrowseMode.BM_LOCAL){
    	    			if(m_searchAgent != null){
    	    				m_searchAgent.updateResult(m_FileWraper);
    	    			}
    	    			updateFileContent();
    	    		}
    	    		break;
    	    	}
            	case 1207: //MSG_SEARCH_KEYWORD_CHANGED
    	        {
    	        	if((m_searchAgent != null)&&(mEditKeywords != null)){
    	        		// The search gets a copy of the current element so that later navigation
    	        		// does not change the path being searched.
    	        		UniversalElement currentElement = mCurrentElement.duplicate();
    	        		
    	        		m_searchAgent.setParam(currentElement,m_FileWraper,mWaitDialog);
    	        		String szKeywords = mEditKeywords.getText().toString();
    	        		// A new keyword starts a fresh async search with the text as it is right
    	        		// now.
    	        		m_searchAgent.asyncSearch(szKeywords,1);
    	        	}
    	        	break;
    	        }
            	case 1300: //MSG_UPDATE_DLNA_HOSTS
    	        {
    	        	// m_DlnaFS is dereferenced here before the null check on the next line, so
    	        	// this message must only arrive while m_DlnaFS exists.
    	        	m_DlnaFS.setWaitHostList(false);
    	        	showWaitDialogDelay(false,true);
    	        	if((mCurrentBrowseMode == BrowseMode.BM_DLNA_HOSTS) && (m_DlnaFS != null)){
    	        		m_DlnaFS.listHosts();
    	        		updateFileContent();
    	        	}
    	        	break;
    	        }
    	        case 1301: //MSG_UPDATE_DLNA_CONTENT_SUCCESS
    	        {
    	        	mCurrentBrowseMode = BrowseMode.BM_DLNA;
    	        	showWaitDialogDelay(false,true);
    	        	if(m_DlnaFS != null){
    	        		m_DlnaFS.setWaitHostList(false);
    	        		
    	        		String szDlnaPath = m_DlnaFS.getPath();
    	        		// The current element takes the path the DLNA FS actually reached, which
    	        		// can differ from the path that was asked for.
    	        		mCurrentElement.path = szDlnaPath;
    	        		setCurrentPath(mCurrentElement);
    	        		updateFileContent();
    	        	}
    	        	break;
    	        }
    	        case 1302: //MSG_UPDATE_DLNA_CONTENT_FAILURE
    	        {
    	        	// If no host list is being waited for, the failure is final: go back to the
    	        	// DLNA host list.
    	        	if((m_DlnaFS == null) || (!m_DlnaFS.isWaitHostList())){
    	        		showWaitDialogDelay(false,true);
    	        		mCurrentBrowseMode = BrowseMode.BM_DLNA_HOSTS;
    	        		resetToolbar(ToolBarStyle.TB_ACCOUNT);
    	        		goDLNAMode();
    	        	}
    	        	else{
    	        		// On an enumeration timeout only a toast is shown and the wait flag stays
    	        		// set, so a later reply can still be handled.
    	        		if(m_DlnaFS.getError().getStatus() == CommonError.Status.STATUS_DLNA_ENUMLATE_TIMEOUT){
    	        			showToastMessage(m_DlnaFS.getErrorMsg(),Toast.LENGTH_SHORT);
    	        			break;
    	        		}
    	        		m_DlnaFS.setWaitHostList(false);
    	        		// A navigation requested while the host list was loading is replayed now,
    	        		// then cleared so it runs only once.
    	        		element = m_DlnaFS.getUpdateDelay();
    	        		if(element != null){
    	        			m_DlnaFS.go(element);
    	        			m_DlnaFS.resetUpdateDelay();
    	        		}
    	        	}
    	        	break;
    	        }
    	        case 1303: //MSG_BROWSE_ZIP_CONTENT_SUCCESS
    	        {
    	    		showWaitDialogDelay(false,true);
    	        	updateFileContent();
    	        	break;
    	        }
            	case 1304: //MSG_BROWSE_ZIP_CONTENT_FAILURE
    	        {
    	    		showWaitDialogDelay(false,true);
    	        	break;
    	        }
    	        case 1305: //MSG_BROWSE_RAR_CONTENT_SUCCESS
    	        {
    	    		showWaitDialogDelay(false,true);
    	        	updateFileContent();
    	        	break;
    	        }
            	case 1306: //MSG_BROWSE_RAR_CONTENT_FAILURE
    	        {
    	    		showWaitDialogDelay(false,true);
    	        	break;
    	        }
            	case 1307: //MSG_SHOW_EXIT_CONFIRM_DIALOG
    	        {
    	    		showExitConfirmDialog();
    	    		break;
    	    	}
            	case 1408: //MSG_REFRESH_THUMB

            		updateFileContentThumb();
            		break;
            	case 1409: //MSG_GO_PARENT
            		goParent();
            		break;
            	case 1410: //MSG_GO_BACK
            		goHistory(GoHistoryDirection.GO_BACK);
            		break;
            	case 1411: //MSG_GO_NEXT
            		goHistory(GoHistoryDirection.GO_NEXT);
            		break;
            	case 1412: //MSG_BEGIN_THUMBNAIL_THREAD
            	{
            		if(m_FileWraper != null){
            			m_FileWraper.setThumbSize(m_nThumbW, m_nThumbH);
            			int nLastPos = m_gvContentView.getLastVisiblePosition();
            			int nFirstPos = m_gvContentView.getFirstVisiblePosition();
            			// Thumbnails are generated only for the visible grid range; each finished
            			// one triggers MSG_REFRESH_THUMB, and errors are sent as
            			// MSG_SHOW_TOAST_MESSAGE.
            			m_FileWraper.beginThumbnail(mZeroInterface, m_DropboxFS, m_ThumbnailCache, nFirstPos, nLastPos,m_MessageHandler,MSG_REFRESH_THUMB,MSG_SHOW_TOAST_MESSAGE,800);
            		}
            		break;
            	}
            	case 1413: //MSG_PAGE_KEYBACK_DROPBOX
            		showWaitDialog(false,true);
            		
            		break;
            	case 1414: //MSG_WAIT_DIALOG_KEYBACK
            		if(mDeleteDialog != null){
            			mDeleteDialog.interrupt();
            		}
            		break;
            	case 1415: //MSG_SHOW_COPY_CONFIRM_DIALOG
            		showCopyConfirmDialog(true,true,true);
            		break;
            	
            	case 1416: //MSG_SHOW_COPY_ABORT_DIALOG
            		showCopyConfirmDialog(true,false,true);
            		break;
            	
            	case 1420:{ //MSG_SHOW_AD
            		showAD(true);
            		break;
            	}
            	
            	case 1421:{ //MSG_HIDE_AD
            		showAD(false);
            		break;        		
            	}
            	
            	case 1422:{ //MSG_AD_RESIZE
            		resizeForAD();
            		break;
            	}
            	
            	case 1423:{ //MSG_CLICK_AD_CALLBACK
            		if(mConfig != null){
            			// An ad click updates the ad period stamp before the banner is laid out
            			// again without an ad.
            			mConfig.updateADPeriodStamp();
            		}
            		relayoutAdBanner(false);
            		break;
            	}
            	case 1424:{ //MSG_RELAYOUT_AD_LOADED
            		relayoutAdBanner(true);
            		if(m_AdManager != null){
            			m_AdManager.registeReceivedAD(null, 0);
            		}
            		break;
            	}
            	case 1501:{ //MSG_ZIP_DECOMPRESS_UPDATE_PROGRESS
            		if(m_ZipPackager != null){
            			// Archive progress is on a fixed 0..1000 scale, so the packager reports
            			// tenths of a percent; e.g. 250 shows as 25%.
            			long total = 1000;
            			long progress = m_ZipPackager.getProgress();
    	    			
    	    			String szMessage = m_ZipPackager.getWorkingPath();
    	    			
    	    			if(mProgressDialog != null){
    	    				mProgressDialog.setMax(total);
    	    				mProgressDialog.setProgress(progress, szMessage);
    	    			}
            		}
            		break;
            	}
            	case 1502:{ //MSG_ZIP_DECOMPRESS_FINISHED
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
            			element = getCurrentPath();
            			// The listing is reloaded only when a progress dialog existed; false is
            			// passed to browse here, unlike the true used after copy and delete.
            			browse(element,false);
            		}
            		break;
            	}
            	case 1503:{ //MSG_ZIP_DECOMPRESS_INTERRUPT
            		if(m_ZipPackager != null){
            			m_ZipPackager.interrupt(true);
                		// Waits on the UI thread up to 60 × 500 ms = 30 s for decompression to
                		// stop; the UI is blocked that whole time, and the listing may be read
                		// while the worker is still running once time runs out.
                		int totalWaitCnt = 60;
    	                while(m_ZipPackager.isDecompressing() && (totalWaitCnt > 0)) {
    	                    totalWaitCnt--;
    	                    SystemClock.sleep(500);
    	                }        			
            			
            		}
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
            			element = getCurrentPath();
            			browse(element,false);
            		}
    	            
            		break;
            	}
            	case 1504:{ //MSG_ZIP_DECOMPRESS_PREVIEW_FINISHED
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
    	    			// After a preview extract, the archive is shown as a folder in the viewer
    	    			// mode.
    	    			changeBrowseMode(BrowseMode.BM_ZIP_VIEWER);
            		}
            		break;
            	}
            	
            	case 1505:{ //MSG_ZIP_COMPRESS_UPDATE_PROGRESS
            		if(m_ZipPackager != null){
            			long progress = m_ZipPackager.getProgress();
    	    			
    	    			String szMessage = m_ZipPackager.getWorkingPath();
    	    			if(mProgressDialog != null){
    	    				mProgressDialog.setMax(1000);
    	    				mProgressDialog.setProgress(progress, szMessage);
    	    			}
            		}
            		break;
            	}
            	
            	case 1506:{ //MSG_ZIP_COMPRESS_FINISHED
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
            		}
        			element = getCurrentPath();
        			// Items are unchecked before browse and the clipboard is cleared afterwards,
        			// so the new archive does not show up selected.
        			UnCheckedAllItems();
        			browse(element,false);
        			m_FileWraper.cleanClipBoard();
            		break;
            	}
            	case 1511:{ //MSG_RAR_DECOMPRESS_UPDATE_PROGRESS
            		if(m_RarPackager != null){
            			long total = 1000;
            			long progress = m_RarPackager.getProgress();
    	    			
    	    			String szMessage = m_RarPackager.getWorkingPath();
    	    			
    	    			if(mProgressDialog != null){
    	    				mProgressDialog.setMax(total);
    	    				mProgressDialog.setProgress(progress, szMessage);
    	    			}
            		}
            		break;
            	}
            	case 1512:{ //MSG_RAR_DECOMPRESS_FINISHED
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
            			element = getCurrentPath();
            			browse(element,false);
            		}
            		break;
            	}
            	case 1513:{ //MSG_RAR_DECOMPRESS_INTERRUPT
            		if(m_RarPackager != null){
            			m_RarPackager.interrupt(true);
                		// Same bounded 30-second blocking wait as the ZIP interrupt.
                		int totalWaitCnt = 60;
    	                while(m_RarPackager.isDecompressing() && (totalWaitCnt > 0)) {
    	                    totalWaitCnt--;
    	                    SystemClock.sleep(500);
    	                }        			
            			
            		}
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
            			element = getCurrentPath();
            			browse(element,false);
            		}
    	            
            		break;
            	}
            	case 1514:{ //MSG_RAR_DECOMPRESS_PREVIEW_FINISHED
            		if(mProgressDialog != null){
            			mProgressDialog.hide();
    	    			changeBrowseMode(BrowseMode.BM_RAR_VIEWER);
            		}
            		break;
            	}

                case 1600: //MSG_CLIPBOARD_ROLLBACK
                {
                	rollbackClipBoard();
                	break;
                }
                
                case 1601: //MSG_CLIPBOARD_ROLLBACK_UNCHECK
                {
                	// Clears the clipboard without rollback and leaves multi-select, then redraws
                	// the toolbar state and the file grid.
                	cleanClipBoard(false);
                	setMultiSelected(false);
                	m_FileWraper.updateWidget();
                	m_FileWraper.updateFileContent();
                	break;
                }
            	case 1700:{ //MSG_TOOLBAR_RELOAD
            		resetToolbar(m_CurrentTBStyle);
            		break;
            	}
            	// add message from zeroservice 
            	case 1701:{ //MSG_LICENCE_SERVICE_CONNECTED
            		// Licence info is loaded before the toolbar is rebuilt, because the toolbar
            		// contents depend on it.
            		loadLicenceInfo();
            		resetToolbar(m_CurrentTBStyle);
            		break;
            	}
            	case 1704:{ //MSG_NEW_FTP_ACCOUNT_FROM_DLNA
            		newFtpAccount("");
            		break;
            	}
            	case 1705:{ //MSG_NEW_SAMBA_ACCOUNT_FROM_DLNA
            		newSambaAccount("");
            		break;
            	}
            	case 1801:{ //MSG_PATH_BAR_SCROLLING
            		scrollingPathBar();
            		break;
            	}
            	case 1802:{ //MSG_SHOW_TOAST_MESSAGE
            		String message = null;
            		// Only a non-empty String in msg.obj is shown; any other object type there
            		// would throw ClassCastException.
            		if(((message = (String)msg.obj) != null) && (message.length() > 0)){
            			showToastMessage(message,Toast.LENGTH_SHORT);
            		}
            		break;
            	}
            	case 1803:{ //MSG_OAUTH_SUCCESS
            		if(mConfig != null && m_DropboxFS != null){
            			// Key and secret come from config where the OAuth flow saved them; the
            			// session is initialised and stored before the link is checked.
            			String szDropboxKey = mConfig.readSessionKey();
            			String szDropboxSecret = mConfig.readSessionSecret();
            			
            			m_DropboxFS.connectInit(szDropboxKey,szDropboxSecret);
            			
            			m_DropboxFS.storeSession(FileExplorerConnectiveActivity.this,szDropboxKey,szDropboxSecret);
            			
            			boolean success = m_DropboxFS.setupDropboxLink(FileExplorerConnectiveActivity.this, szDropboxKey, szDropboxSecret);
            			if(success){
            				
            				DropboxAccountDB dropboxdb = new DropboxAccountDB(m_Context);
    	            	    // The Dropbox account is saved under the connected user's name; the
    	            	    // connection is then closed so goDropboxMode starts again from the
    	            	    // account list.
    	            	    long id = dropboxdb.create(m_DropboxFS.getCurrentUserName(),szDropboxKey,szDropboxSecret);
    	            	    Cursor cursor = dropboxdb.get(id);
    	            	    m_DropboxFS.onDisconnect();
    	            	    dropboxdb.close();
    	            	    cursor.close();
    	            	    
            				goDropboxMode();
            			}
            		}
            		break;
            	}
            		default:
            			break;
                }
            }
        };
    }
    
}
