/*
 * Runs a one-screen file browser over device storage, saved FTP and Samba accounts, linked Dropbox
 * accounts, DLNA media servers and zip or rar archives, all drawn in one shared content grid and
 * toolbar. Grid clicks, long presses, toolbar items, context menus, the back key, timer tasks and
 * the callbacks of the file-system objects, copy thread, delete dialog and archive packagers all
 * arrive as numbered messages in m_MessageHandler, whose switch carries out the follow-up on one
 * thread. mCurrentBrowseMode and mCurrentElement record where the user is. browse picks a
 * file-system object from the element's account-type prefix, and resetToolbar rebuilds the toolbar
 * from the mode, the pending paste and the licence-granted functions. m_FileWraper is shared by
 * every file system and dialog: it holds the listed rows, their check marks and the clipboard of
 * selected items that copy, move, delete, rename and info work on.
 */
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
import java.util.concurrent.atomic.AtomicInteger;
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
import android.database.Cursor;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;
import valrevio.fileexplorer.view.dropbox.DropboxAccountDB;
import valrevio.fileexplorer.view.history.HistoryDB;
import valrevio.fileexplorer.zeroservice.CommonError;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import valrevio.fileexplorer.db.AccountDB.AccountInfo;
import valrevio.fileexplorer.view.history.HistoryDB.HistoryElement;
import valrevio.fileexplorer.zeroservice.UniversalElement.ElementType;
import android.util.Log;
import android.widget.ListView;
import valrevio.fileexplorer.ZeroToolbarDispatch.TB_FUNC;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.content.IntentFilter;
import android.os.Environment;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import android.content.pm.PackageManager;
import java.util.TimerTask;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Display;
import android.view.ViewGroup;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import valrevio.fileexplorer.zeroservice.DropboxAgent;
import valrevio.fileexplorer.zeroservice.ZeroLicenceObject;
import android.content.BroadcastReceiver;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.widget.HorizontalScrollView;
import valrevio.fileexplorer.zeroservice.CommonFile;
import valrevio.fileexplorer.zeroservice.ElementInfo;

public class FileExplorerConnectiveActivity extends Activity
{

	/**
	 * Message codes for m_MessageHandler. They are blank finals that get their values in the
	 * constructor, and the handler's switch matches the same numbers as literals, so changing a
	 * value here means changing the matching case label as well.
	 */
	final int MSG_DO_NOTHING;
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

	/**
	 * Mode-switch codes; the toolbar mode icons, the MODE popup menu and the STYLE_CLOUD context
	 * menu all post these rather than switching modes directly.
	 */
	final int MSG_GO_LOCAL_MODE;
	final int MSG_GO_SAMBA_MODE;
	final int MSG_GO_FTP_MODE;
	final int MSG_GO_DLNA_MODE;
	final int MSG_GO_DROPBOX_MODE;

	/**
	 * Posted only by a popup or dialog that wants the embedded web view; the handler passes it to
	 * goBuffaloNasWebView(true).
	 */
	final int MSG_GO_BUFFALO_NAS_MODE;

	/**
	 * Account-list actions. CustomContextMenu and the confirm dialog post these after a long press
	 * on an FTP, Samba or Dropbox account row.
	 */
	final int MSG_ACCOUNT_EDIT;
	final int MSG_ACCOUNT_COPY;
	final int MSG_ACCOUNT_GO_DEL;
	final int MSG_ACCOUNT_INFO;
	final int MSG_ACCOUNT_DELETE_CONFIRM;

	/**
	 * Delete-flow codes. The delete dialog posts progress, finish and failure, and its Cancel
	 * posts the interrupt code, which the handler forwards back to the dialog.
	 */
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

	/**
	 * Wait-dialog and account-loading codes. The FTP and Samba file systems report the first login
	 * through the *_ACCOUNT_* pair and later folder loads through the plain pair.
	 */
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

	/**
	 * Search codes; MSG_SEARCH_RESULT_UPDATE is the one SearchDialog is told to post when results
	 * are ready.
	 */
	final int MSG_SEARCH_PROGRESS_UPDATE;
	final int MSG_SEARCH_FINISHED;
	final int MSG_SEARCH_RESULT_UPDATE;
	final int MSG_SEARCH_KEYWORD_CHANGED;

	/**
	 * DLNA codes. MSG_UPDATE_DLNA_HOSTS comes from ExplorerReceiver when the host-list broadcast
	 * arrives; the content pair is registered with DlnaFS in goDLNAMode.
	 */
	final int MSG_UPDATE_DLNA_HOSTS;
	final int MSG_UPDATE_DLNA_CONTENT_SUCCESS;
	final int MSG_UPDATE_DLNA_CONTENT_FAILURE;

	final int MSG_BROWSE_ZIP_CONTENT_SUCCESS;
	final int MSG_BROWSE_ZIP_CONTENT_FAILURE;

	final int MSG_BROWSE_RAR_CONTENT_SUCCESS;
	final int MSG_BROWSE_RAR_CONTENT_FAILURE;

	final int MSG_SHOW_EXIT_CONFIRM_DIALOG;
	final int MSG_REFRESH_THUMB;

	/**
	 * Navigation codes posted by the parent button and by the GoBackTimer and GoNextTimer tasks,
	 * so history steps run on the handler thread.
	 */
	final int MSG_GO_PARENT;
	final int MSG_GO_BACK;
	final int MSG_GO_NEXT;

	final int MSG_BEGIN_THUMBNAIL_THREAD;

	final int MSG_PAGE_KEYBACK_DROPBOX;
	final int MSG_WAIT_DIALOG_KEYBACK;
	final int MSG_SHOW_COPY_CONFIRM_DIALOG;
	final int MSG_SHOW_COPY_ABORT_DIALOG;
	final int MSG_COPY_CONFIRM_FORCE_DROPBOX;

	/**
	 * Ad codes; LauchADTimer posts show and hide from its timer thread, and AdManager posts the
	 * click and loaded callbacks.
	 */
	final int MSG_SHOW_AD;
	final int MSG_HIDE_AD;

	final int MSG_AD_RESIZE;
	final int MSG_CLICK_AD_CALLBACK;
	final int MSG_RELAYOUT_AD_LOADED;

	/**
	 * Archive progress and result codes given to ZipPackager and RarPackager. The packagers post
	 * them from their own work, and the handler updates the shared progress dialog.
	 */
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

	/**
	 * Licence and account-from-DLNA codes; MSG_LICENCE_SERVICE_CONNECTED is posted from
	 * ZeroKeyLicenceConn as the literal 1701.
	 */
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
	 * Broadcast actions for Dropbox sign-in results. initExplorerReceiver and ExplorerReceiver
	 * repeat these strings as literals instead of using the constants, so all three places must
	 * change together.
	 */
	public static final String DROPBOX_AUTH_SUCCESS_BROADCAST_ACTION="valrevio.fileexplorer.gui.broadcast.dropbox_auth.success";
	public static final String DROPBOX_AUTH_FAILURE_BROADCAST_ACTION="valrevio.fileexplorer.gui.broadcast.dropbox_auth.failure";
	/**
	 * STYLE_COPY and STYLE_MOVE come from the Copy and Cut context items, and STYLE_CACHE fetches
	 * a remote file into the cache folder so it can be opened. STYLE_NONE means no paste is
	 * pending, which hides the Paste and Cancel toolbar items.
	 */
	enum CopyStyle { STYLE_COPY, STYLE_MOVE, STYLE_CACHE, STYLE_NONE };
	/**
	 * Context-menu item ids, also blank finals set in the constructor. onCreateContextMenu and
	 * onContextItemSelected use the numbers 1101 to 1105 and 1201 to 1207 directly.
	 */
	final int CONTEXT_MENU_FUNC_SEND;
	final int CONTEXT_MENU_FUNC_ACCOUNT_DELETE;
	final int CONTEXT_MENU_FUNC_ACCOUNT_COPY;
	final int CONTEXT_MENU_FUNC_ACCOUNT_INFO;
	final int CONTEXT_MENU_FUNC_ACCOUNT_EDIT;
	final int CONTEXT_MENU_FUNC_SET_AS_HOME;
	final int CONTEXT_MENU_FUNC_SELECT_ALL;
	final int CONTEXT_MENU_FUNC_UPDATE_MEDIA_STORE;
	/**
	 * Adapter over mToolbarImageItems; after any change to that list, notifyDataSetChanged must be
	 * called or the horizontal toolbar keeps showing the old icons.
	 */
	MySimpleAdapter 			mToolbarImageAdapter; 
    HorizontalListView 			m_gvToolbar = null;

    // Adapter and item lists for content grid

	FileContentAdapter 	m_FileContentImageAdapter;
    /**
     * Shows the current location. Every text change posts MSG_PATH_BAR_SCROLLING, which scrolls
     * the bar to the end of long paths.
     */
    private TextView 				m_tvPathBar 			    = null;

	/**
	 * Created in the constructor with the no-argument Handler constructor, so it is bound to the
	 * looper of the thread that builds the activity. Timer tasks, worker threads and dialogs reach
	 * the UI only by posting to it.
	 */
	Handler m_MessageHandler;

	private final String mZeroProcuctKey            = "YOUR_PRODUCT_KEY";
	private final String m_szADPublisherID        = "YOUR_AD_PUBLISHER_ID";

	/**
	 * Extra name and value checked by MediaStatusReceiver: a media-mounted broadcast that carries
	 * this pair does not make the browser jump to the mounted volume.
	 */
	private String ACTION_PARAM_NAME                   = "valrevio.fileexplorer.param.name";
	private String ACTION_PARAM_VALUE_UPDATE_MEDIA_STORE= "valrevio.fileexplorer.param.update_mediastore";

    /**
     * One map per toolbar cell with keys PIC (drawable id), TITLE (label) and FUNC (a TB_FUNC
     * value). The click listener reads FUNC by cell position, so the order of the addToolBarIcon
     * calls is the order on screen.
     */
    ArrayList<HashMap<String, Object>> mToolbarImageItems = new ArrayList<HashMap<String, Object>>();
    // contain all information of item which need to display in view
    ArrayList<HashMap<String, Object>> m_lstImageItem = new ArrayList<HashMap<String, Object>>();


    /**
     * Content grid; its column count is switched between AUTO_FIT and 1 to give the icon and list
     * layouts.
     */
    GridView m_gvContentView = null;
    /**
     * Chosen just before showContextMenu. onCreateContextMenu builds the items and
     * onContextItemSelected interprets the ids using this same value, so it must not change while
     * a menu is open.
     */
    ContextMenuStyle mContextMenuStyle = ContextMenuStyle.STYLE_NONE;

    /**
     * Icon grid or one-column list; the choice is saved through mConfig and read back in
     * loadConfiguration at start-up.
     */
    ViewStyle m_ViewStyle = ViewStyle.STYLE_ICON;
    /**
     * Set by Copy or Cut and cleared after a paste, cancel, copy failure or delete. resetToolbar
     * offers Paste only while this is STYLE_COPY or STYLE_MOVE and the clipboard is not empty.
     */
    CopyStyle m_PasteStyle = CopyStyle.STYLE_NONE;

    // Current and target file system per mode

    BrowseMode mCurrentBrowseMode = BrowseMode.BM_LOCAL;


    /**
     * Records which mode the clipboard items came from when Copy or Cut is chosen.
     */
    BrowseMode m_SelectedItemBrowseMode = BrowseMode.BM_LOCAL;
    /**
     * Last style handed to resetToolbar. MSG_REFLASH_WIDGET and MSG_RENAME_FINISHED re-browse only
     * when it is TB_NORMAL or TB_DROPBOX_CONNECTED, so account lists and archive views are not
     * reloaded as folders.
     */
    ToolBarStyle m_CurrentTBStyle = ToolBarStyle.TB_NORMAL;

    /**
     * Both receivers are registered in onCreate through initExplorerReceiver.
     */
    ExplorerReceiver mExplorerReceiver = new ExplorerReceiver();

    MediaStatusReceiver mMediaStatusReceiver = new MediaStatusReceiver();

    AdManager	 			m_AdManager 			= new AdManager();
    /**
     * At most one link task runs: ExplorerReceiver ignores a Dropbox success broadcast while the
     * previous task has not finished.
     */
    DropboxLinkTask mDropboxLinkTask = null;

    /**
     * Intent used to bind the licence plug-in service; bindZeroInterface builds it with the same
     * action string as ACTION_ZEROSERVICE.
     */
    Intent  				m_ZeroServiceIntent		= null;

    // File content model

    FileWraper 	m_FileWraper  	= new FileWraper(m_lstImageItem,m_FileContentImageAdapter);

    // Remote interface and error handling

    private ZeroExplorerInterface mZeroInterface = null;

    /**
     * launchADTimer runs the first ad check mLaunchADDelay (5 s) after start-up and then every
     * mLaunchADChecker (60 s).
     */
    final int mLaunchADDelay = 1000 * 5;  //5sec
    final int mLaunchADChecker = 1000 * 60;  //1minute

    final int mPathBarScrollingDelay = 1000 * 3;  //3sec
    final int mPathBarScrollingInterval = 200;

	// Licence check service.

    private IZeroLicenceServiceQuery mKeyLicenceService = null;


    /**
     * Connection for the licence service; its callbacks fill or clear mKeyLicenceService.
     */
    private ZeroKeyLicenceConn mKeyLicenceConn = null;

    /**
     * getCachePath builds the same folder name from a literal, so the two must stay equal.
     */
    final String CACHE_TEMP_DIR = "/.valrevio/cache/";
    final String CACHED_TEMP_FILE = "cache";
    final String DLNA_UPDATE_BROADCAST_ACTION = "valrevio.fileexplorer.gui.broadcast.dlna.update";
    public final String ACTION_ZEROSERVICE = "valrevio.fileexplorer.intent.action.LICENCEPLUGIN";

    /**
     * Turns CommonError values into user messages; shared with every file system created here.
     */
    ZeroErrorMessage mErrorMessage = new ZeroErrorMessage(this);

    // File system implementations

    LocalFS         m_LocalFS		= null;
    /**
     * One file-system object per source, each created on first need and wired to the handler
     * through initAsync. m_ftpFS and m_SambaFS are replaced by fresh instances each time an
     * account row is opened.
     */
    FtpFS           m_ftpFS      	= null;
    DropboxFS       m_DropboxFS     = null;
    /**
     * Set to this in onCreate; handler cases and the link task use it where a Context or a cast
     * back to this activity is needed.
     */
    Context         m_Context       = null;
    SambaFS         m_SambaFS       = null;
    DlnaFS			m_DlnaFS		= null;
    ZipFS			m_ZipFS         = null;
    RarFS           m_RarFS			= null;


    /**
     * Current copy worker. beginCopyThread replaces it for each paste or cache fetch, and the
     * progress and confirm cases read from whichever instance is current.
     */
    CopyThread      mCopyThread     = null;
    /**
     * Runs the zip or rar packager work and is handed to the progress dialog so its Cancel can
     * reach it.
     */
    ZeroArchiveThread m_ArchiveThread	= null;


    /**
     * File system that rename, delete and remote-file caching act on. It is set whenever the mode
     * changes and must match mCurrentBrowseMode, or those operations hit the wrong source.
     */
    BaseFS          m_TargetFS      = null;

    /**
     * Most dialogs are rebuilt each time they are shown; mHistoryDialog, mAboutDialog,
     * m_searchAgent and mWaitDialog are created once and reused.
     */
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

    // Accounts

    AccountDB       mDBAccount          = null;
    /**
     * Persists layout style, home folder, resume folder, ad period and the Dropbox session key and
     * secret.
     */
    FileExplorerConfig mConfig          = null;

    /**
     * True while taps toggle check marks instead of opening items; read through getMultiSelected
     * and changed only through setMultiSelected.
     */
    boolean         m_ToolbarMultiSelected  = false;

    /**
     * m_timerWaitDialog delays the wait dialog by 600 ms, mTimerBackDelay delays history steps by
     * 500 ms, and mTimerExitConfirm clears the back-key count. All are daemon timers whose tasks
     * only post messages or reset fields.
     */
    Timer           m_timerWaitDialog   = null;    
    Timer           mTimerBackDelay     = null;
    Timer           mTimerLaunchAD      = null;
    Timer           mTimerExitConfirm   = null;

	//Definition for first and double click on Back Key.

    int             mBackKeyPressedCnt  = 0;
    /**
     * The back-key count resets this long after the first press of a series, because the reset
     * timer is not restarted by later presses.
     */
    final int       CONFIRM_EXIT_DURATION   = 1000 * 3;

	//Search bar widgets.
	//Keyword input.

    EditText        mEditKeywords = null;

	//Go to the parent folder.

    Button 			mBtnGoParent = null;

	//History back.

    Button			mBtnHistory = null;

	//History next.

    Button			mBtnHistoryNext = null;

	//Search action.

    Button			mBtnSearch = null;

    /**
     * Navigation history; browse pushes entries, and goBackDelay and goNextDelay move its cursor.
     */
    ZeroHistory     mHistory        = null;


    /**
     * Shared with ZeroExplorerInterface and every copy thread; reset at the start of each copy.
     */
    ZeroThread.OperationBreaker mBreaker = new ZeroThread.OperationBreaker();

    /**
     * Ordinals of TB_FUNC values granted by the licence service, filled by loadLicenceInfo; only
     * the DLNA and FTP icons are checked against it.
     */
    ArrayList<Integer> mSupportedFuncs  = new ArrayList<Integer>();

	//Dlna Data-Model.

    UniversalElement mCurrentElement = new UniversalElement();

    final String LOG_TAG = "zero_FileExplorerActivity";

    private final int TOOLBAR_COLUMN_WIDTH = 56;

    /**
     * Where the file being fetched for opening will land; MSG_COPY_CACHE_FINISHED opens it if it
     * exists.
     */
    File m_fdCached = null;
    /**
     * Thumbnail cache handed to FileWraper when thumbnail loading starts.
     */
    CacheDB m_ThumbnailCache = null;

    HorizontalScroller mPathbarScroller = null;

    /**
     * Shared by zip compress, decompress and preview, so only one zip job can report progress at a
     * time; created in onCreate.
     */
    ZipPackager m_ZipPackager = null;

    RarPackager m_RarPackager = null;

    ZeroToolbarDispatch mToolbarDispatch = null;

    /**
     * Holds the scanner started by updateMediaStore(Context, String) until the next scan replaces
     * it.
     */
    SingleMediaScanner mMediaScanner = null;


    /**
     * Created in initWakeLock, handed to each copy thread through initNotification and released in
     * onDestroy.
     */
    protected PowerManager.WakeLock mWakeLock = null;

    DropboxAPI<AndroidAuthSession> mDBApi = null;


    /**
     * Thumbnail size in pixels, passed to FileWraper just before thumbnail loading begins.
     */
    private final int m_nThumbW = 96;
    private final int m_nThumbH = 96;

    /**
     * Item ids of the file context menu; onCreateContextMenu adds them as literals 1001 to 1008,
     * and 1101 to 1104 are the mode items of STYLE_CLOUD.
     */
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

    /**
     * Posted by the exit confirm dialog's first button. Initialised at its declaration, so unlike
     * the other codes it can be a case label by name.
     */
    final int MSG_EXIT_APP              = 500;

    /**
     * Assigns every blank-final id and message code, then creates m_MessageHandler, which performs
     * the follow-up for every result, timer and menu choice.
     */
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

        // Every case runs on the handler's thread, so it may touch views and the shared FileWraper
        // without further coordination.
        m_MessageHandler = new Handler() {
            public void handleMessage(Message msg) {

            	// Scratch values shared by the cases; szPath is built only by the progress cases
            	// and is otherwise empty.
            	UniversalElement element = null;
            	String szPath = "";

                // Only MSG_EXIT_APP appears by name: it is a compile-time constant, while the
                // other codes are blank finals assigned in this constructor, and Java rejects
                // those as case labels, hence the literals with the name in a trailing comment.
                switch (msg.what) {
            	case MSG_EXIT_APP:
            	{
            		goExit();
            	}
            		break;

            	case 1000: //MSG_REFLASH_WIDGET, should reflash widget without any change for browsing
            	{
            		// Account lists, archive views and the Dropbox account list are not plain
            		// folders, so a refresh there is dropped.
            		if((m_CurrentTBStyle != ToolBarStyle.TB_NORMAL)
            				&& (m_CurrentTBStyle != ToolBarStyle.TB_DROPBOX_CONNECTED))
            			break;

            		element = getCurrentPath();
        			// Re-browsing with history on pushes the current folder onto mHistory again.
        			browse(element,true);
    	    		break;
    	    	}
            	case 1001:{ //MSG_REFLASH_FTP_ACCOUNT
            		// The FTP account dialog posts this when saved; the long-pressed account row
            		// is unselected before the list is rebuilt from the database.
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
            			// Progress counts bytes against the maximum set by
            			// MSG_UPDATE_COPY_PROGRESS_MAX. Example: max 2,000,000 and progress
            			// 500,000 give (int)(100 x 0.25) = 25, shown as "25% (size)" above the
            			// current path.
            			long lProgress = mCopyThread.getProgress();

            			// Float division: if the maximum is still 0, a positive progress becomes
            			// Infinity, which casts to Integer.MAX_VALUE and is clamped to 100, while
            			// 0/0 is NaN and casts to 0.
            			int nProgress = (int)(100.0F * ((float)lProgress/(float)mProgressDialog.getMax()));
            			szPath = "";
            			nProgress = nProgress > 100?100:nProgress;
            			szPath += nProgress + "% ";

            			String szSize = BaseFS.getSizeString(lProgress);

            			if((szSize != null)&&(szSize.length() > 0)){
            				szPath += "(" + szSize + ")";
                		}

            			szPath += "\n" + mCopyThread.getProgressPath();

            			mProgressDialog.setProgress(lProgress,szPath);
            		}
            		break;
            	}
            	case 1004:{ //MSG_COPY_INTERRUPT
            		if(mProgressDialog != null){
            			// The dialog reference is cleared so later progress messages find no
            			// dialog and do nothing.
            			mProgressDialog.hide();
        				mProgressDialog = null;
            		}

            		if(mCopyThread != null){
            			// Stops the worker; the paste state, toolbar and selection are then reset
            			// as if no copy had been requested.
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
            			// After a move the sources no longer exist at their old paths, so their
            			// entries are dropped from history.
            			if(mCopyThread.getMoveFlag()){
            				updateHistory(mCopyThread.getSelectList());
            			}
            			mCopyThread.resetSelectList();
            		}

            		// The interface may report an error even for a finished copy. Messages
            		// containing "[" are prefixed with the copy-failure text; others are shown as
            		// they are.
            		if(mZeroInterface != null){
            			CommonError err = mZeroInterface.getError();
            			if((err != null) && (err.getStatus() != CommonError.Status.STATUS_OK)){
            				String szErr = ErrorMessage.getErrorMsg(err,(FileExplorerConnectiveActivity)m_Context,null);
            				if((szErr != null) && (szErr.length() > 0)){
            					if(szErr.indexOf("[") != -1){
            						showToastMessage(getString(R.string.err_msg_copy_failure) + "\n" + szErr,Toast.LENGTH_LONG);
            					}
            					else{
            						showToastMessage(szErr,Toast.LENGTH_LONG);
            					}
            				}
            			}
            		}

            		element = getCurrentPath();

            		// The clipboard is emptied before the folder is reloaded so the new rows are
            		// drawn without check marks.
            		cleanClipBoard();
            		updateMediaStore(szPath);
            		browse(element,true);

            		m_PasteStyle = CopyStyle.STYLE_NONE;
            		resetToolbar(ToolBarStyle.TB_NORMAL);
            		break;
            	}
            	case 1006:{ //MSG_COPY_FAILURE
            		// The error status is read from the shared interface before the worker is
            		// stopped, and its arguments fill the placeholders of the shown message.
            		CommonError err = new CommonError();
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
            			// Answers the copy thread waiting on a name clash: the confirm dialog's
            			// second button (Abort) posts this code.
            			mCopyThread.setCopyConfirmd(CopyThread.CopyStatus.COPY_ABORT);
            		}

            		cleanClipBoard();
            		m_FileWraper.updateFileContent();

            		break;
            	}

            	case 1008:{ //MSG_COPY_CONFIRM_FORCE
            		if(mCopyThread != null){
            			// The confirm dialog's first button (Replace all) posts this code; the
            			// thread overwrites the clash.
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

            		// The cache fetch used the clipboard, so only the clipboard's cache state is
            		// cleared; the visible selection is left as it was.
            		m_FileWraper.cleanClipBoardCache();
            		if((m_fdCached != null) && m_fdCached.exists()){

                		element = new UniversalElement();
                		// The cached copy is a local file, so it gets the "//" account type before
                		// openCachedIntent chooses an archive viewer or a view intent by media
                		// type.
                		element.szAccountType = "//";
            			element.path = m_fdCached.getPath();

            			openCachedIntent(element.duplicate());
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
            		// A failed fetch may leave a partial file, so the cache folder is emptied and
            		// the expected file is forgotten.
            		clearCacheDir(null);
            		m_fdCached = null;
            		break;
            	}

            	case 1011:{ //MSG_COPY_CANCEL
            		if(mCopyThread != null){
            			mCopyThread.interrupt(true);
            		}

            		// Only plain folder views are reloaded after a cancel.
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
            		// An already linked Dropbox session goes straight to folder browsing;
            		// otherwise the account list is shown.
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
            		// Puts the long-pressed account into the clipboard; item 0's path is the
            		// account's database id, as set in goFtpMode and goSambaMode.
            		updateClipBoard();
            		editAccount(m_FileWraper.getClipBoardItemPath(0));
            		break;
            	}
            	case 1020: //MSG_ACCOUNT_COPY
            	{
            		updateClipBoard();
            		// Returns the new account's name, or an empty string when nothing was copied;
            		// the list is reloaded only on success so the copy appears.
            		String szNewAccount = duplicateAccount(m_FileWraper.getClipBoardItemPath(0));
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
            		// Shows a confirm dialog; its first button posts MSG_ACCOUNT_DELETE_CONFIRM.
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
            		// goDropboxMode stores each account's database row id in nSize, so that field
            		// selects the row to delete.
            		dropboxdbDel.delete(m_FileWraper.getItem(m_FileWraper.getClipBoardIndex()).nSize);
            		dropboxdbDel.close();
            		updateClipBoard();
            		// Rebuilding the Dropbox account list drops the deleted row from the screen.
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
            		// false keeps the clicked-item mark step out; the deleted rows vanish when the
            		// folder is re-browsed below.
            		cleanClipBoard(false);

            		showWaitDialogDelay(false,true);
            		showProgressDialog(false, 0, getString(R.string.del_title), null, null, 0, 0, null);

            		m_PasteStyle = CopyStyle.STYLE_NONE;
            		resetToolbar(ToolBarStyle.TB_NORMAL);

            		element = getCurrentPath();

            		// Rescans the folder only in local mode; updateMediaStore ignores other modes
            		// and non-absolute paths.
            		updateMediaStore(element.path);
            		showToastMessage("MediaStore updated!!",Toast.LENGTH_LONG);

            		browse(element,true);

            		if(mDeleteDialog != null){
            			// Deleted paths are removed from history so back and next cannot open a
            			// missing folder.
            			updateHistory(mDeleteDialog.getDeleteList());
            		}

            		break;
            	}
            	case 1026:{ //MSG_DELETE_FAILURE
            		cleanClipBoard();

            		// The error text and status are read before the dialogs are dismissed and the
            		// view is re-browsed.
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
        				if(error.indexOf("[")!= -1){
        					// Keeps only the text inside the brackets. Example: "Delete error
        					// [Access is denied.]" becomes "Access is denied.".
        					error = error.substring(error.indexOf("[")+1, error.indexOf("]"));
        				}

        				if(errorStatus.getStatus() != CommonError.Status.STATUS_OK){
    	    				strErrMsg = ErrorMessage.getErrorMsg(errorStatus,(FileExplorerConnectiveActivity)m_Context,null);
    	    				// When the mapped message has a bracketed part, that part is replaced
    	    				// by the extracted error. Example: "Cannot delete [x]" with error "E1"
    	    				// becomes "Cannot delete [E1]".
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
            			// The dialog may raise its total as counting goes on, so the maximum is
            			// refreshed on every update.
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
            			// While counting, the bar shows the count against the count plus 50, so it
            			// never reads complete. Example: 200 items counted shows 200 of 250.
            			mProgressDialog.setMax(50 + lMax);

            			szPath = mDeleteDialog.getProgressPath();

            			mProgressDialog.setProgress(lMax,getString(R.string.alert_msg_prepare_delete) + "\n" + szPath);

            		}
            		break;
            	}

            	case 1029:{ //MSG_UPDATE_COPY_PROGRESS_MAX
            		if((mCopyThread != null) && (mProgressDialog != null)){
            			// The copy thread knows the total only after scanning its sources, so the
            			// maximum arrives as its own message.
            			mProgressDialog.setMax(mCopyThread.getProgressMax());
            		}
            		break;
            	}
            	case 1030: //MSG_SHOW_DELETE_PROGRESS_DIALOG
    	        {
            		// The progress dialog's finish posts MSG_REFLASH_WIDGET and its Cancel posts
            		// MSG_DELETE_INTERRUPT, which the handler forwards to the delete dialog.
            		showProgressDialog(true, 0, getString(R.string.del_title), null, m_MessageHandler, MSG_REFLASH_WIDGET, MSG_DELETE_INTERRUPT, getString(R.string.btn_Cancel));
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
            			// The history dialog records which row was tapped before posting
            			// MSG_GO_HISTORY.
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
    	        	if((mCurrentBrowseMode == BrowseMode.BM_LOCAL) && (mConfig != null)){ 
    	        		// In local mode the shown folder is saved as the resume path that
    	        		// goLocalMode opens on the next start.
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
    	    		// First login succeeded: later folder loads report through the plain Samba
    	    		// codes, so the callbacks are registered again with that pair.
    	    		mCurrentBrowseMode = BrowseMode.BM_SAMBA;

    	    		m_SambaFS.initAsync(m_MessageHandler, MSG_LOAD_SAMBA_SUCCESS, MSG_LOAD_SAMBA_FAILURE);

    	    		element =getCurrentPath();
    	    		element.szAccountType = "smb://";
    	    		// isRootPath treats a path without a "/" after its first character as the
    	    		// account's top, which gets the account toolbar.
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
    	    		// The login failed, so the mode falls back to the account list before it is
    	    		// rebuilt.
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
    	        	// Same pattern as Samba: the plain FTP codes handle every later folder load.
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
    	    		// Back to the FTP account list, with a connection-failure message.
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
            		// The rename dialog used the long-pressed item; its selection is cleared
            		// before the refresh.
            		rollbackClipBoard();

            		if((m_CurrentTBStyle != ToolBarStyle.TB_NORMAL)
            				&& (m_CurrentTBStyle != ToolBarStyle.TB_DROPBOX_CONNECTED))
            			break;

            		element = getCurrentPath();

            		// Local renames are rescanned so media apps see the new name.
            		updateMediaStore(element.path);
            		browse(element,true);
            		break;
            	}
            	case 1204: //MSG_SEARCH_PROGRESS_UPDATE
    	        {
    	        	if(m_searchAgent != null){
    	        		// The search dialog's status text is copied into the wait dialog while a
    	        		// search runs.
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
    	        		// Results replace the rows held by FileWraper; updateFileContent redraws
    	        		// them and hides the wait dialog.
    	        		m_searchAgent.updateResult(m_FileWraper);
    	        	}
    	        	updateFileContent();
    	    		break;
    	    	}
            	case 1206: //MSG_SEARCH_RESULT_UPDATE
    	        {
    	    		showWaitDialog(false,true);

    	    		// Results are applied only in local mode, so a search finishing after a mode
    	    		// switch does not replace the rows of that mode.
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
    	        		// A copy of the current folder is passed so the search cannot change
    	        		// mCurrentElement.
    	        		UniversalElement currentElement = mCurrentElement.duplicate();

    	        		m_searchAgent.setParam(currentElement,m_FileWraper,mWaitDialog);
    	        		String szKeywords = mEditKeywords.getText().toString();
    	        		m_searchAgent.asyncSearch(szKeywords,1);
    	        	}
    	        	break;
    	        }
            	case 1300: //MSG_UPDATE_DLNA_HOSTS
    	        {
    	        	// The host list changed while waiting; the list is redrawn only if the user is
    	        	// still on it.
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
    	        		// DlnaFS reports the folder it loaded, which becomes the current path and
    	        		// the path bar text.
    	        		mCurrentElement.path = szDlnaPath;
    	        		setCurrentPath(mCurrentElement);
    	        		updateFileContent();
    	        	}
    	        	break;
    	        }
    	        case 1302: //MSG_UPDATE_DLNA_CONTENT_FAILURE
    	        {
    	        	// Not waiting on a host click (or no DLNA source): the failure returns the
    	        	// user to the host list.
    	        	if((m_DlnaFS == null) || (!m_DlnaFS.isWaitHostList())){
    	        		showWaitDialogDelay(false,true);
    	        		mCurrentBrowseMode = BrowseMode.BM_DLNA_HOSTS;
    	        		resetToolbar(ToolBarStyle.TB_ACCOUNT);
    	        		goDLNAMode();
    	        	}
    	        	else{
    	        		// A timeout keeps the waiting flag set and only shows the message.
    	        		if(m_DlnaFS.getError().getStatus() == CommonError.Status.STATUS_DLNA_ENUMLATE_TIMEOUT){
    	        			showToastMessage(m_DlnaFS.getErrorMsg(),Toast.LENGTH_SHORT);
    	        			break;
    	        		}
    	        		m_DlnaFS.setWaitHostList(false);
    	        		// A host tapped while the list was still updating was queued by the grid
    	        		// click handler; the interrupted update ends here, and the queued host is
    	        		// opened now.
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

            		// Thumbnail loader reports that new images are ready; the rows are redrawn.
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
            			// Thumbnails load only for the visible rows, from the first to the last
            			// visible position, and report through MSG_REFRESH_THUMB.
            			m_FileWraper.setThumbSize(m_nThumbW, m_nThumbH);
            			int nLastPos = m_gvContentView.getLastVisiblePosition();
            			int nFirstPos = m_gvContentView.getFirstVisiblePosition();
            			m_FileWraper.beginThumbnail(mZeroInterface, m_DropboxFS, m_ThumbnailCache, nFirstPos, nLastPos,m_MessageHandler,MSG_REFRESH_THUMB,MSG_SHOW_TOAST_MESSAGE,800);
            		}
            		break;
            	}
            	case 1413: //MSG_PAGE_KEYBACK_DROPBOX
            		showWaitDialog(false,true);

            		break;
            	case 1414: //MSG_WAIT_DIALOG_KEYBACK
            		// The back key on the wait dialog stops a running delete.
            		if(mDeleteDialog != null){
            			mDeleteDialog.interrupt();
            		}
            		break;
            	case 1415: //MSG_SHOW_COPY_CONFIRM_DIALOG
            		// The copy thread hit an existing name: this variant offers Replace all and
            		// Abort; the next one offers Abort only.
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
            			// A clicked ad restarts the ad period, and the grid takes back the
            			// banner's space.
            			mConfig.updateADPeriodStamp();
            		}
            		relayoutAdBanner(false);
            		break;
            	}
            	case 1424:{ //MSG_RELAYOUT_AD_LOADED
            		relayoutAdBanner(true);
            		if(m_AdManager != null){
            			// The loaded callback is unregistered after one relayout.
            			m_AdManager.registeReceivedAD(null, 0);
            		}
            		break;
            	}
            	case 1501:{ //MSG_ZIP_DECOMPRESS_UPDATE_PROGRESS
            		if(m_ZipPackager != null){
            			// Packager progress is shown against a fixed maximum of 1000, so a value
            			// of 250 fills a quarter of the bar.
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
            			// The extracted files appear in the current folder, which is re-browsed
            			// without a new history entry.
            			browse(element,false);
            		}
            		break;
            	}
            	case 1503:{ //MSG_ZIP_DECOMPRESS_INTERRUPT
            		if(m_ZipPackager != null){
            			m_ZipPackager.interrupt(true);
                		// Waits in 500 ms steps, at most 60 of them (30 s), for isDecompressing to
                		// turn false before the dialog is closed and the folder reloaded.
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
    	    			// The archive index is ready: switching to the zip viewer mode lists its
    	    			// entries.
    	    			changeBrowseMode(BrowseMode.BM_ZIP_VIEWER);
            		}
            		break;
            	}

            	case 1505:{ //MSG_ZIP_COMPRESS_UPDATE_PROGRESS
            		if(m_ZipPackager != null){
            			long progress = m_ZipPackager.getProgress();

    	    			String szMessage = m_ZipPackager.getWorkingPath();
    	    			if(mProgressDialog != null){
    	    				// Same fixed scale of 1000 as decompression.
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
        			// The compressed sources were checked in the grid; they are unchecked and the
        			// clipboard emptied after the reload shows the new archive.
        			UnCheckedAllItems();
        			browse(element,false);
        			m_FileWraper.cleanClipBoard();
            		break;
            	}
            	case 1511:{ //MSG_RAR_DECOMPRESS_UPDATE_PROGRESS
            		if(m_RarPackager != null){
            			// Same fixed scale of 1000 as the zip cases.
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
                		// Same bounded wait as for zip: up to 60 steps of 500 ms.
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
    	    			// The rar index is ready: the rar viewer mode lists its entries.
    	    			changeBrowseMode(BrowseMode.BM_RAR_VIEWER);
            		}
            		break;
            	}

                case 1600: //MSG_CLIPBOARD_ROLLBACK
                {
                	// Cancel code of the account, rename and info dialogs: the long-pressed item
                	// is unselected.
                	rollbackClipBoard();
                	break;
                }

                case 1601: //MSG_CLIPBOARD_ROLLBACK_UNCHECK
                {
                	// Delete and info dialogs post this; false leaves the clicked-item mark alone
                	// while the clipboard empties and multi-select ends.
                	cleanClipBoard(false);
                	setMultiSelected(false);
                	m_FileWraper.updateWidget();
                	m_FileWraper.updateFileContent();
                	break;
                }
            	case 1700:{ //MSG_TOOLBAR_RELOAD
            		// Rebuilds the toolbar in its current style, for example after licence data
            		// changes which icons are allowed.
            		resetToolbar(m_CurrentTBStyle);
            		break;
            	}
            	// add message from zeroservice 
            	case 1701:{ //MSG_LICENCE_SERVICE_CONNECTED
            		// loadLicenceInfo fills mSupportedFuncs, and the toolbar is rebuilt so granted
            		// FTP or DLNA icons appear.
            		loadLicenceInfo();
            		resetToolbar(m_CurrentTBStyle);
            		break;
            	}
            	case 1704:{ //MSG_NEW_FTP_ACCOUNT_FROM_DLNA
            		// An empty id opens a blank FTP account form.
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
            		// Packagers and the thumbnail loader send their text as msg.obj; empty or
            		// missing text shows nothing.
            		if(((message = (String)msg.obj) != null) && (message.length() > 0)){
            			showToastMessage(message,Toast.LENGTH_SHORT);
            		}
            		break;
            	}
            	case 1803:{ //MSG_OAUTH_SUCCESS
            		if(mConfig != null && m_DropboxFS != null){
            			// The session key and secret were saved by mConfig; they are used to
            			// connect, stored with the Dropbox file system and then linked.
            			String szDropboxKey = mConfig.readSessionKey();
            			String szDropboxSecret = mConfig.readSessionSecret();

            			m_DropboxFS.connectInit(szDropboxKey,szDropboxSecret);

            			m_DropboxFS.storeSession(FileExplorerConnectiveActivity.this,szDropboxKey,szDropboxSecret);

            			boolean success = m_DropboxFS.setupDropboxLink(FileExplorerConnectiveActivity.this, szDropboxKey, szDropboxSecret);
            			if(success){

            				DropboxAccountDB dropboxdb = new DropboxAccountDB(m_Context);
    	            	    // A successful link records the account in DropboxAccountDB under the
    	            	    // linked user's name; the session is then closed and the account list
    	            	    // shown.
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

    /**
     * Selects the row layout and the column count of the content grid.
     */
    enum ViewStyle {
        STYLE_ICON, STYLE_LIST
    };

    /**
     * Updates both the SELECT and MULTI_SELECTION icons; changeToolbarIcon does nothing for a
     * function that is not in the toolbar.
     */
    private void setMultiSelected(boolean multi) {
        m_ToolbarMultiSelected = multi;

        if (multi) {

            changeToolbarIcon(R.drawable.multi_on, ZeroToolbarDispatch.TB_FUNC.SELECT);
        } else {

            changeToolbarIcon(R.drawable.multi, ZeroToolbarDispatch.TB_FUNC.SELECT);
        }

        updateToolbarItems(multi);
    }

    private boolean getMultiSelected() {
        return m_ToolbarMultiSelected;
    }

    /**
     * Swaps the content grid and the web view area; INVISIBLE keeps each layout's space, so the
     * two overlay each other.
     */
    private void showWebView(boolean show) {

        LinearLayout layoutFileContent = (LinearLayout) findViewById(R.id.filecontentLayout);
        LinearLayout layoutFileWeb = (LinearLayout) findViewById(R.id.fileWebViewLayout);

        if (layoutFileContent != null) {

            if (show)
                layoutFileContent.setVisibility(View.INVISIBLE);
            else
                layoutFileContent.setVisibility(View.VISIBLE);
        }

        if (layoutFileWeb != null) {

            if (show) {

                layoutFileWeb.setVisibility(View.VISIBLE);
            }
            else {

                layoutFileWeb.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Switches to mode, first undoing what the old mode left running. BM_SAMBA, BM_FTP and BM_DLNA
     * only hide the web view here; those modes are entered by the account-login and DLNA handlers.
     */
    private void changeBrowseMode(BrowseMode mode) {

        // Leaving the web view restores the mode and path saved when it opened.
        if (mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW && mode != BrowseMode.BM_WEB_VIEW)
            goBuffaloNasWebView(false);

        // The DLNA host listener is reset when staying in DLNA and stopped when leaving it.
        if (mCurrentBrowseMode == BrowseMode.BM_DLNA_HOSTS) {

            if (mode == BrowseMode.BM_DLNA_HOSTS || mode == BrowseMode.BM_DLNA)
                m_DlnaFS.resetListener();
            else
                leaveDLNAMode();
        }

        switch (mode) {
            case BM_SAMBA:

                showWebView(false);
                break;
            case BM_SAMBA_ACCOUNT:

                showWebView(false);
                // resetToolbar reads mCurrentBrowseMode, which still holds the old mode here;
                // goSambaMode builds the toolbar again after the mode is set.
                resetToolbar(ToolBarStyle.TB_ACCOUNT);
                mCurrentBrowseMode = mode;
                goSambaMode();
                break;
            case BM_LOCAL:

                showWebView(false);
                m_TargetFS = m_LocalFS;
                resetToolbar(ToolBarStyle.TB_NORMAL);
                mCurrentBrowseMode = mode;
                goLocalMode();
                break;
            case BM_DROPBOX:

                showWebView(true);

                // Re-entering Dropbox while already in it drops the session and clipboard before
                // the account list is rebuilt.
                if (mCurrentBrowseMode == BrowseMode.BM_DROPBOX && m_DropboxFS != null) {

                    m_DropboxFS.onDisconnect();
                    cleanClipBoard();
                }

                mCurrentBrowseMode = mode;
                m_TargetFS = m_DropboxFS;
                resetToolbar(ToolBarStyle.TB_DROPBOX_CONNECTED);
                mCurrentElement.path = "dropbox://";
                mCurrentElement.szAccountType = "dropbox://";
                goDropboxMode();
                break;
            case BM_DROPBOX_ACCOUNT:

                showWebView(false);

                if (m_DropboxFS != null)
                    m_DropboxFS.onDisconnect();

                mCurrentBrowseMode = mode;
                m_TargetFS = m_DropboxFS;
                resetToolbar(ToolBarStyle.TB_DROPBOX_CONNECTED);
                mCurrentElement.path = "dropbox://";
                mCurrentElement.szAccountType = "dropbox://";
                goDropboxMode();
                break;
            case BM_FTP:

                showWebView(false);
                break;
            case BM_FTP_ACCOUNT:

                showWebView(false);
                resetToolbar(ToolBarStyle.TB_ACCOUNT);
                mCurrentBrowseMode = mode;
                goFtpMode();
                break;
            case BM_DLNA:

                showWebView(false);
                break;
            case BM_DLNA_HOSTS:

                showWebView(false);
                resetToolbar(ToolBarStyle.TB_ACCOUNT);
                mCurrentBrowseMode = mode;
                goDLNAMode();
                break;
            case BM_ZIP_VIEWER:

                showWebView(false);
                resetToolbar(ToolBarStyle.TB_VIEW_ARCHIVE);
                mCurrentBrowseMode = mode;

                if (m_ZipPackager != null)
                    showPathBar("zip://" + m_ZipPackager.getTraversalPath());

                goZipMode();
                break;
            case BM_RAR_VIEWER:

                showWebView(false);
                resetToolbar(ToolBarStyle.TB_VIEW_ARCHIVE);
                mCurrentBrowseMode = mode;

                if (m_RarPackager != null)
                    showPathBar("rar://" + m_RarPackager.getTraversalPath());

                goRarMode();
                break;
            default:

                break;
        }
    }

    /**
     * Order matters: receivers and views come first because the adapters, listeners and dialogs
     * below need them. m_Context and the databases must exist before the first mode switch, which
     * is posted so it runs only after onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        initExplorerReceiver();
        initGUI();
        setToolBarListener();

        // An alert is shown when the explorer interface is not created.
        if (!bindZeroInterface()) {

            showAlertDialog();
        }

        m_Context = this;

        mDBAccount = new AccountDB(this);

        m_FileWraper.registeExternalCacheDir(this);

        m_ThumbnailCache = new CacheDB(this);

        mConfig = new FileExplorerConfig(this);

        // Reads the saved layout and rebinds the grid adapter in that style before the first
        // listing.
        loadConfiguration(mConfig);

        mHistory = new ZeroHistory(this);

        mContextMenu = new CustomContextMenu(this, m_MessageHandler);

        showSearchBar(true);

        m_FileWraper.initAdapter(m_FileContentImageAdapter);

        // Posted rather than called, so the packagers and wake lock below are ready when local
        // browsing starts.
        sendMessage(MSG_GO_LOCAL_MODE, 0);

        autotest();

        launchADTimer();

        if (m_ZipPackager == null) {

            m_ZipPackager = new ZipPackager();

            m_ZipPackager.registeToastMessageIdentify(m_MessageHandler, MSG_SHOW_TOAST_MESSAGE);
        }

        if (m_RarPackager == null) {

            m_RarPackager = new RarPackager();

            m_RarPackager.registeToastMessageIdentify(m_MessageHandler, MSG_SHOW_TOAST_MESSAGE);
        }

        initWakeLock();
    }

    /**
     * After rotation the grid height is recomputed around the ad banner if it is showing.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (m_AdManager != null)
            relayoutAdBanner(m_AdManager.isShow());
    }

    /**
     * Maps the saved layout to m_ViewStyle; any other value keeps the current style, and the
     * adapter is rebuilt either way.
     */
    private void loadConfiguration(FileExplorerConfig config) {

        if (config != null) {

            FileExplorerConfig.LayoutType type = FileExplorerConfig.LayoutType.Icon;
            type = config.readLayout();

            if (type == FileExplorerConfig.LayoutType.Icon)
                m_ViewStyle = ViewStyle.STYLE_ICON;
            else if (type == FileExplorerConfig.LayoutType.List)
                m_ViewStyle = ViewStyle.STYLE_LIST;

            updateFileContentLayout(m_ViewStyle);
        }
    }

    private void unbindZeroInterface() {
    }

    /**
     * Releases the wake lock, closes the Dropbox session and stops DLNA host listening.
     */
    public void onDestroy() {

        setWakeLock(false);
        super.onDestroy();

        disconnectService();
        unbindZeroInterface();
    }

    private void setToolBarListener() {

        // The tapped cell's FUNC entry selects the action, so cell order follows
        // mToolbarImageItems.
        m_gvToolbar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HashMap<String, Object> map = mToolbarImageItems.get(position);

                if (map != null) {
                    ZeroToolbarDispatch.TB_FUNC function = (ZeroToolbarDispatch.TB_FUNC) map.get("FUNC");
                    goToolbarClick(function);
                }
            }
        });

        mBtnGoParent.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Parent navigation is refused in the web view and both archive viewers.
                if (mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW) {
                    showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode),
                            Toast.LENGTH_SHORT);
                    return;
                }
                else if (mCurrentBrowseMode == BrowseMode.BM_ZIP_VIEWER) {

                    showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode),
                            Toast.LENGTH_SHORT);
                    return;
                }
                else if (mCurrentBrowseMode == BrowseMode.BM_RAR_VIEWER) {

                    showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode),
                            Toast.LENGTH_SHORT);
                    return;
                }

                sendMessage(MSG_GO_PARENT, 0);
            }
        });

        mBtnHistory.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW) {
                    showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode),
                            Toast.LENGTH_SHORT);
                    return;
                }

                // The step is delayed 500 ms; goBackDelay shows the target path at once.
                goBackDelay(500);
            }
        });

        mBtnHistoryNext.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW) {
                    showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode),
                            Toast.LENGTH_SHORT);
                    return;
                }

                goNextDelay(500);
            }
        });
    }

    /**
     * Back steps through history, except in the web view where it closes the web page. Menu opens
     * the options menu; any other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean res = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW) {

                    goBuffaloNasWebView(false);

                    return res;
                }

                // repeated back presses: the third one warns, the fourth one exits
                mBackKeyPressedCnt++;
                // Starts the 3 s reset only when none is pending, so the window runs from the
                // first press of a series. Example: presses at 0, 1 and 2 s give a warning on the
                // third; a fourth before 3 s exits, otherwise the count returns to 0.
                lunchResetBackExitTimer();

                if (mBackKeyPressedCnt > 3) {
                    goExit();
                    return true;
                }
                else if (mBackKeyPressedCnt > 2) {
                    showToastMessage(getString(R.string.alert_msg_one_more_backkey_exit), Toast.LENGTH_LONG);
                    return true;
                }

                goBackDelay(500);

                return true;

            case KeyEvent.KEYCODE_MENU:
                if (mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW) {
                    showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode),
                            Toast.LENGTH_SHORT);
                    return res;
                }

                super.openOptionsMenu();
                showSearchInput(false);

                return res;
        }
        res = super.onKeyDown(keyCode, event);
        return res;
    }

    /**
     * Builds the toolbar dispatcher from the licence service and the telephony device id.
     */
    private void initLicenceService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String szDeviceID = telephonyManager.getDeviceId();
        mToolbarDispatch = new ZeroToolbarDispatch(mKeyLicenceService, szDeviceID);
    }

    /**
     * Only DLNA and FTP are licence-gated; every other function is allowed. mSupportedFuncs holds
     * TB_FUNC ordinals, so FTP is allowed when the list contains FTP's ordinal; values past the
     * end of TB_FUNC are skipped.
     */
    private boolean checkToolbarFuncSupported(ZeroToolbarDispatch.TB_FUNC func_id) {

        if (func_id == ZeroToolbarDispatch.TB_FUNC.DLNA || func_id == ZeroToolbarDispatch.TB_FUNC.FTP) {

            ZeroToolbarDispatch.TB_FUNC[] mFuncValues = ZeroToolbarDispatch.TB_FUNC.values();

            for (int i = 0; i < mSupportedFuncs.size(); i++) {

                int nSupportedFunc = mSupportedFuncs.get(i);

                if (nSupportedFunc < mFuncValues.length)
                    if (func_id == mFuncValues[nSupportedFunc])
                        return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Converts density-independent units to pixels with rounding. Example: 10 at density 1.5 gives
     * 15 + 0.5, which truncates to 15.
     */
    private int calculatePixels(int dps) {

        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }
    /**
     * The views must be looked up before bindAdapter and bindContextMenu use them.
     */
    private void initGUI() {

        m_gvToolbar = (HorizontalListView) findViewById(R.id.gridView_Toolbar);
        m_gvContentView = (GridView) findViewById(R.id.gridView_Content);
        m_tvPathBar = (TextView) findViewById(R.id.tv_PathBar);

        mBtnGoParent = (Button) findViewById(R.id.btn_back);
        mBtnHistory = (Button) findViewById(R.id.btn_history);
        mBtnHistoryNext = (Button) findViewById(R.id.btn_history_next);

        bindAdapter(ViewStyle.STYLE_ICON);
        bindContextMenu();

        updateTitle();

        m_tvPathBar.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // Every change of the path text posts a scroll request.
                runPathAutoScroll(true);
            }
        });
    }

    /**
     * Bind toolbar and content adapters with selected view style.
     */
    private void bindAdapter(ViewStyle nStyle) {
        // Toolbar cells bind PIC and TITLE; the FUNC key in each map is not drawn.
        mToolbarImageAdapter = new MySimpleAdapter(this, mToolbarImageItems,
                R.layout.tbitem,
                new String[] {"PIC", "TITLE"},
                new int[] {R.id.tbitem_pic, R.id.tbitem_title});

        m_gvToolbar.setAdapter(mToolbarImageAdapter);

        // The key array and the id array pair up by position: PIC goes to the picture view,
        // PIC_CHECK to the check mark and so on. The list layout reuses the grid's overlay id.
        if (nStyle == ViewStyle.STYLE_ICON) {
            m_FileContentImageAdapter = new FileContentAdapter(this,
                    m_lstImageItem,//data source
                    R.layout.griditem,
                    //keys
                    new String[] {"PIC", "PIC_OVERLAY", "PIC_CHECK", "TITLE", "TITLE_HIGHLIGHT", "INFO"},
                    //ids
                    new int[] {R.id.griditem_pic, R.id.griditem_pic_overlay, R.id.griditem_pic_check, R.id.griditem_title, R.id.griditem_title_highlight, R.id.griditem_info});

            m_FileContentImageAdapter.setIconViewResourceId(R.id.griditem_pic);
            m_gvContentView.setNumColumns(GridView.AUTO_FIT);
        } else if (nStyle == ViewStyle.STYLE_LIST) {
            m_FileContentImageAdapter = new FileContentAdapter(this,
                    m_lstImageItem,//data source
                    R.layout.griditem_list,
                    //keys
                    new String[] {"PIC", "PIC_OVERLAY", "PIC_CHECK", "TITLE", "TITLE_HIGHLIGHT", "INFO"},
                    //ids
                    new int[] {R.id.griditem_list_pic, R.id.griditem_pic_overlay, R.id.griditem_list_pic_check, R.id.griditem_list_title, R.id.griditem_list_title_highlight, R.id.griditem_list_info});

            m_FileContentImageAdapter.setIconViewResourceId(R.id.griditem_list_pic);
            m_gvContentView.setNumColumns(1);
        }

        // FileWraper must get the new adapter before the grid uses it, because FileWraper drives
        // redraws through it.
        m_FileWraper.updateAdapter(m_FileContentImageAdapter);
        m_gvContentView.setAdapter(m_FileContentImageAdapter);

        m_gvContentView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The id is used as the index into FileWraper's rows; in multi-select a tap
                // toggles the check mark instead of opening the item.
                showSearchInput(false);
                UniversalElement temp;
                int nItemId = (int)id;
                switch (mCurrentBrowseMode) {
                case BM_LOCAL :
                    temp = m_FileWraper.getItem(nItemId);
                    if (getMultiSelected()) {
                        changeItemCheck(nItemId);
                    } else {
                        if (temp != null) {
                            if (temp.type == ElementType.TYPE_FOLDER) {
                                browse(temp, true);
                            } else if (temp.type == ElementType.TYPE_FILE) {
                                openIntent(temp);
                            }
                        }
                    }
                    break;
                case BM_DROPBOX :
                    temp = m_FileWraper.getItem(nItemId);
                    if (getMultiSelected()) {
                        changeItemCheck(nItemId);
                    } else {
                        if (temp.type == ElementType.TYPE_FOLDER) {
                            mCurrentElement = temp.duplicate();
                            browse(mCurrentElement, true);
                        } else if (temp.type == ElementType.TYPE_FILE) {
                            UniversalElement de = m_FileWraper.getItem(nItemId);

                            // The fetch for opening reports finish and failure through the cache
                            // codes.
                            m_DropboxFS.initCopyCallback(m_MessageHandler, MSG_COPY_PROGRESS_UPDATE, MSG_COPY_CACHE_FINISHED, MSG_COPY_CACHE_FAILURE);
                            openRemoteIntent(de);
                        }
                    }
                    break;
                case BM_DROPBOX_ACCOUNT :
                    temp = m_FileWraper.getItem(nItemId);
                    // The first tap on an account creates the Dropbox file system with that
                    // account's key and secret.
                    if (m_DropboxFS == null) {
                        m_DropboxFS = new DropboxFS(m_FileWraper,
                                                    mZeroInterface,
                                                    mErrorMessage);
                        m_DropboxFS.initAsync(m_MessageHandler, MSG_BROWSE_POST_UPDATE, MSG_BROWSE_POST_UPDATE);
                        m_DropboxFS.registeDeleteCallback(MSG_DELETE_FINISHED);

                        m_DropboxFS.connectInit(temp.szAccountUser,
                                                temp.szAccountPassword);
                    }
                    boolean bConnectDropbox = m_DropboxFS.setupDropboxLink(FileExplorerConnectiveActivity.this,
                                                                           temp.szAccountUser,
                                                                           temp.szAccountPassword);
                    // On a successful link the session is stored and the account's root is browsed
                    // as BM_DROPBOX.
                    if (bConnectDropbox) {
                        m_DropboxFS.storeSession(FileExplorerConnectiveActivity.this,
                                                 temp.szAccountUser,
                                                 temp.szAccountPassword);
                        // go dropbox
                        resetToolbar(ToolBarStyle.TB_DROPBOX_CONNECTED);
                        mCurrentElement = temp.duplicate();
                        m_DropboxFS.go(mCurrentElement);
                        setCurrentPath(mCurrentElement);
                        mCurrentBrowseMode = BrowseMode.BM_DROPBOX;
                        m_TargetFS = m_DropboxFS;
                    }
                    break;
                case BM_SAMBA :
                    if (getMultiSelected()) {
                        changeItemCheck(nItemId);
                    } else {
                        temp = m_FileWraper.getItem(nItemId);
                        if (temp != null) {
                            if (temp.type == ElementType.TYPE_FOLDER || temp.type == ElementType.TYPE_SMB_SHARE) {
                                browse(temp, true);
                            } else if (temp.type == ElementType.TYPE_FILE) {
                                openRemoteIntent(temp);
                            }
                        }
                    }
                    break;
                case BM_FTP :
                    UniversalElement ve = m_FileWraper.getItem(nItemId);
                    if (getMultiSelected()) {
                        changeItemCheck(nItemId);
                    } else {
                        if (ve != null) {
                            if (ve.type == ElementType.TYPE_FOLDER) {
                                browse(ve, true);
                            } else if (ve.type == ElementType.TYPE_FILE) {
                                openRemoteIntent(ve);
                            }
                        }
                    }
                    break;
                case BM_FTP_ACCOUNT :
                    ve = m_FileWraper.getItem(nItemId);
                    // Account rows keep the account database id in path, as set in goFtpMode.
                    String szID = ve.path;
                    AccountInfo ai = mDBAccount.read(szID);
                    if (ai != null) {
                        mCurrentBrowseMode = BrowseMode.BM_FTP;
                        // A fresh FTP file system per account; the first load reports through the
                        // *_ACCOUNT_* codes.
                        m_ftpFS = new FtpFS(m_FileWraper, mZeroInterface, mErrorMessage);
                        m_ftpFS.initAsync(m_MessageHandler, MSG_LOAD_FTP_ACCOUNT_SUCCESS, MSG_LOAD_FTP_ACCOUNT_FAILURE);
                        m_TargetFS = m_ftpFS;
                        UniversalElement element = ai.toUniversalElement();
                        // A failed load returns to the account list and shows the mapped error.
                        if (!m_ftpFS.load(element)) {
                            mCurrentBrowseMode = BrowseMode.BM_FTP_ACCOUNT;
                            CommonError err = m_ftpFS.getError();
                            String strErrMsg = ErrorMessage.getErrorMsg(err, (FileExplorerConnectiveActivity) m_Context, null);
                            showToastMessage(strErrMsg, Toast.LENGTH_LONG);
                        } else {
                            browse(element, false);
                        }
                    }
                    break;
                case BM_SAMBA_ACCOUNT :
                    ve = m_FileWraper.getItem(nItemId);
                    szID = ve.path;
                    ai = mDBAccount.read(szID);
                    if (ai != null) {
                        mCurrentBrowseMode = BrowseMode.BM_SAMBA;
                        m_SambaFS = new SambaFS(m_FileWraper, mZeroInterface, mErrorMessage);
                        m_SambaFS.initAsync(m_MessageHandler, MSG_LOAD_SAMBA_ACCOUNT_SUCCESS, MSG_LOAD_SAMBA_ACCOUNT_FAILURE);
                        UniversalElement element = ai.toUniversalElement();
                        // A failed login stays on the account list and shows the Samba error
                        // message.
                        boolean bLogin = m_SambaFS.login(element);
                        if (!bLogin) {
                            mCurrentBrowseMode = BrowseMode.BM_SAMBA_ACCOUNT;
                            String strErrMsg = m_SambaFS.getErrorMsg();
                            showToastMessage(strErrMsg, Toast.LENGTH_LONG);
                        } else {
                            m_TargetFS = m_SambaFS;
                            if (m_SambaFS != null) {
                                browse(element, false);
                                if (mCurrentElement.szAccountAddress.indexOf("/") == -1) {
                                    setMultiSelected(false);
                                }
                            }

                        }
                    }
                    break;
                case BM_DLNA :
                    if (m_DlnaFS != null) {
                        UniversalElement d = m_FileWraper.getItem(nItemId);
                        mCurrentElement = d.duplicate();
                        // Folders load asynchronously with a delayed wait dialog; files open
                        // through openIntent.
                        if (d != null) {
                            if (d.type == ElementType.TYPE_FOLDER) {
                                m_DlnaFS.go(d);
                                showWaitDialogDelay(true, true);
                            } else if (d.type == ElementType.TYPE_FILE) {
                                openIntent(d);
                            }
                        }
                    }
                    break;
                case BM_DLNA_HOSTS :
                    if (m_DlnaFS != null) {
                        // While the host list is still updating, the tapped host is queued and the
                        // update interrupted; the failure message that follows opens the queued
                        // host.
                        if (m_DlnaFS.isWaitHostList()) {
                            m_DlnaFS.interruptUpdate(true);
                            m_DlnaFS.setUpdateDelay(m_FileWraper.getItem(nItemId));
                        } else {
                            m_DlnaFS.setWaitHostList(true);
                            m_DlnaFS.resetCopyCnt();
                            m_DlnaFS.go(m_FileWraper.getItem(nItemId));
                        }
                    }
                    break;
                case BM_ZIP_VIEWER:
                case BM_RAR_VIEWER:
                    showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode), Toast.LENGTH_SHORT);
                    break;
                }

            }
        });

        m_gvContentView.setOnScrollListener(new OnScrollListener() {
                // Both start at -1 and hold the values from the latest onScroll.
                int nFirstItemIdx = -1;
                int nVisibleItemCnt = -1;
                @Override
                public void onScroll(final AbsListView view,
                                     final int firstVisibleItem, final int visibleItemCount,
                                     final int totalItemCount) {
                    nFirstItemIdx = firstVisibleItem;
                    nVisibleItemCnt = visibleItemCount;

                }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState ) {
                // FileWraper is told the scroll state; goParent refuses to run unless it is idle.
                m_FileWraper.setScrollState(scrollState);
                switch (scrollState) {
                // On idle, thumbnails resume for the visible range.
                case OnScrollListener.SCROLL_STATE_IDLE:
                    m_gvContentView.getFirstVisiblePosition();
                    int nLastPos = m_gvContentView.getLastVisiblePosition();
                    m_FileWraper.resumeThumbnail(nFirstItemIdx, nLastPos);
                    updateHistoryPosition(nFirstItemIdx);
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // Thumbnail loading pauses while the grid moves.
                    m_FileWraper.pauseThumbnail();
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                    m_FileWraper.pauseThumbnail();
                    break;
                }
            }            
        });
    }

    private void updateHistoryPosition(int pos) {
    }
    /**
     * Creates the Dropbox file system once, with the same callbacks as the other creation sites.
     */
    private void initDropboxFS() {
        if (m_DropboxFS == null) {
            m_DropboxFS = new DropboxFS(m_FileWraper,
                                        mZeroInterface,
                                        mErrorMessage);
            m_DropboxFS.initAsync(m_MessageHandler, MSG_BROWSE_POST_UPDATE, MSG_BROWSE_POST_UPDATE);
            m_DropboxFS.registeDeleteCallback(MSG_DELETE_FINISHED);
        }

    }
    /**
     * Reopens a history record in the mode its account type names, without pushing a new entry.
     * For Dropbox the stored key and secret relink when needed; if that fails the user is sent to
     * local mode.
     */
    public void goHistory(HistoryElement de) {
        UniversalElement element = de.element;
        mCurrentElement = element.duplicate();
        setMultiSelected(false);
        // Account types are compared ignoring case.
        if (element.szAccountType.equalsIgnoreCase("//")) {
            mCurrentBrowseMode = BrowseMode.BM_LOCAL;
            m_TargetFS = m_LocalFS;
            showWaitDialogDelay(true, true);
            browse(element, false);
            resetToolbar(ToolBarStyle.TB_NORMAL);
        } else if (element.szAccountType.equalsIgnoreCase("smb://")) {
            mCurrentBrowseMode = BrowseMode.BM_SAMBA;
            m_TargetFS = m_SambaFS;
            showWaitDialogDelay(true, true);
            browse(element, false);
            resetToolbar(ToolBarStyle.TB_NORMAL);
        } else if (element.szAccountType.equalsIgnoreCase("ftp://")) {
            mCurrentBrowseMode = BrowseMode.BM_FTP;
            m_TargetFS = m_ftpFS;
            showWaitDialogDelay(true, true);
            browse(element, false);
            resetToolbar(ToolBarStyle.TB_NORMAL);
        } else if (element.szAccountType.equalsIgnoreCase("dropbox://")) {
            boolean bConnectDropbox = false;
            if (m_DropboxFS == null) {
                m_DropboxFS = new DropboxFS(m_FileWraper,
                                            mZeroInterface, mErrorMessage);
                m_DropboxFS.initAsync(m_MessageHandler, MSG_BROWSE_POST_UPDATE, MSG_BROWSE_POST_UPDATE);
                m_DropboxFS.registeDeleteCallback(MSG_DELETE_FINISHED);
                m_DropboxFS.connectInit(element.szAccountUser, element.szAccountPassword);
            }
            // Relinking is tried only when no session is live; a successful link is followed by
            // reconnect.
            if (!m_DropboxFS.isConnected()) {
                bConnectDropbox = m_DropboxFS.setupDropboxLink(FileExplorerConnectiveActivity.this,
                                                               element.szAccountUser,
                                                               element.szAccountPassword);
                if (bConnectDropbox) {
                    m_DropboxFS.reconnect();
                }
            }
            if (!m_DropboxFS.isConnected() && !bConnectDropbox) {
                showToastMessage("Dropbox does not connected!!", Toast.LENGTH_SHORT);
                goLocalMode();
                resetToolbar(ToolBarStyle.TB_NORMAL);
            }else {
                mCurrentBrowseMode = BrowseMode.BM_DROPBOX;
                m_TargetFS = m_DropboxFS;
                showWaitDialogDelay(true, true);
                resetToolbar(ToolBarStyle.TB_DROPBOX_CONNECTED);
                goDropboxItemOnCLick(element, false);
            }
        } 
    }

    /**
     * Resumes Dropbox browsing at the element last kept by the Dropbox file system, or at its root.
     */
    private void goResumeDropboxConnect() {
        resetToolbar(ToolBarStyle.TB_DROPBOX_CONNECTED);
        if (m_DropboxFS.mCurrentElement == null) {
            mCurrentElement = new UniversalElement();
            mCurrentElement.szAccountType = "dropbox://";
        } else {
            mCurrentElement = m_DropboxFS.mCurrentElement.duplicate();
        }
        m_DropboxFS.go(mCurrentElement);
        showWebView(false);
        addHistory(mCurrentElement);
        setCurrentPath(mCurrentElement);
    }

    /**
     * Handles a tap on a Dropbox row by index. When connected: a folder opens and is pushed to
     * history, an account row resumes the last folder, and a file is fetched for opening. In
     * multi-select the row is checked instead. When not connected, sign-in starts with the tapped
     * account's key and secret.
     */
    private void goDropboxItemOnCLick(int nItemId, boolean bHistory) {
        m_TargetFS = m_DropboxFS;
        UniversalElement temp = null;
        if (m_DropboxFS != null && m_DropboxFS.isConnected()) {
            if (!getMultiSelected()) {
                temp = m_FileWraper.getItem(nItemId);
                if (temp.type == ElementType.TYPE_FOLDER) {
                    resetToolbar(ToolBarStyle.TB_DROPBOX_CONNECTED);
                    mCurrentElement = temp.duplicate();
                    m_DropboxFS.go(mCurrentElement);
                    setCurrentPath(mCurrentElement);
                    addHistory(mCurrentElement);
                } else if (temp.type == ElementType.TYPE_DROPBOX_ACCOUNT) {
                    goResumeDropboxConnect();
                } else {
                    openDropboxRemoteIntent(temp);
                }
            } else {
                setCheckedItem(nItemId, true);
            }
        } else {
            if (m_DropboxFS == null) {
                m_DropboxFS = new DropboxFS(m_FileWraper,
                                            mZeroInterface,
                                            mErrorMessage);
                m_DropboxFS.initAsync(m_MessageHandler, MSG_BROWSE_POST_UPDATE, MSG_BROWSE_POST_UPDATE);
                m_DropboxFS.registeDeleteCallback(MSG_DELETE_FINISHED);
                temp = m_FileWraper.getItem(nItemId);
                m_DropboxFS.connectInit(temp.szAccountUser, temp.szAccountPassword);
            }
            launchDropboxAuthActivity();
        }
    }

	/**
	 * GO_RESUME reopens the current history entry without stepping.
	 */
	enum GoHistoryDirection {
		GO_NEXT, GO_BACK, GO_RESUME
	}

    /**
     * Opens element only when Dropbox is connected and not in multi-select; bHistory decides
     * whether it is pushed to history.
     */
    private void goDropboxItemOnCLick(UniversalElement element, boolean bHistory) {
        m_TargetFS = m_DropboxFS;
        if (m_DropboxFS != null && m_DropboxFS.isConnected() && !getMultiSelected()) {
            mCurrentElement = element.duplicate();
            m_DropboxFS.go(mCurrentElement);
            setCurrentPath(mCurrentElement);
            if (bHistory) {
                addHistory(mCurrentElement);
            }
        }
    }

	/**
	 * Runs after goBackDelay or goNextDelay has already moved the history cursor with previous or
	 * next, so both directions open current().
	 */
	private void goHistory(GoHistoryDirection direction) {
		setMultiSelected(false);

		stopThumbThread();
		// A history step is dropped while any file system is still loading.
		if (isThreadRunning())
			return;

		HistoryDB.HistoryElement current_history = null;

		if (direction == GoHistoryDirection.GO_BACK) {
			current_history = mHistory.current();
		} else {
			current_history = mHistory.current();
		}

		if (current_history != null) {
			goHistory(current_history);
		}
	}

	/**
	 * Asks FTP, Samba, local and Dropbox in that order and stops at the first one still loading.
	 */
	private boolean isThreadRunning() {
		boolean bResult = false;

		if (m_ftpFS != null) {
			bResult = m_ftpFS.isUpdateRunning();
		}

		if (!bResult && m_SambaFS != null) {
			bResult = m_SambaFS.isUpdateRunning();
		}

		if (!bResult && m_LocalFS != null) {
			bResult = m_LocalFS.isUpdateRunning();
		}

		if (!bResult && m_DropboxFS != null) {
			bResult = m_DropboxFS.isUpdateRunning();
		}

		return bResult;
	}

	private void stopThumbThread() {
		if (m_FileWraper != null) {
			m_FileWraper.stopThumbnail();
		}
	}

	/**
	 * Goes up one level in the current source; it is refused while the grid is scrolling.
	 */
	private void goParent() {
		String accountType = "";
		if (m_FileWraper.getScrollState() != ListView.OnScrollListener.SCROLL_STATE_IDLE)
			return;

		stopThumbThread();

		UniversalElement element = getCurrentPath();

		if (mCurrentElement != null) {
			accountType = mCurrentElement.szAccountType;
		}

		showSearchInput(false);
		setMultiSelected(false);

		String szParentPath;

		// LOCAL storage
		if (element.path.indexOf("/") == 0 && accountType.length() < 1
				|| accountType.equalsIgnoreCase("//")) {

			szParentPath = getParentPath(element.path);
			mCurrentElement.path = szParentPath;

			// At the top getParentPath returns the path unchanged, so nothing is browsed. Example:
			// "/sdcard/DCIM" goes to "/sdcard", while "/" stays.
			if (szParentPath == null || szParentPath.equals(element.path)) {
				return;
			}

			UniversalElement sdcard = mCurrentElement.duplicate(szParentPath);
			browse(sdcard, true);

		} else if (element.path.indexOf("ftp://") == 0
				|| accountType.equalsIgnoreCase("ftp://")) {

			szParentPath = getParentPath(element.path);
			UniversalElement sdcard = mCurrentElement.duplicate(szParentPath);
			browse(sdcard, true);

		} else if (element.path.indexOf("smb://") == 0) {

			szParentPath = getParentPath(element.path);
			UniversalElement sambaElement = mCurrentElement
					.duplicate(szParentPath);
			browse(sambaElement, true);
		}

		else if (element.path.indexOf("dropbox://") == 0) {
			if (m_FileWraper.getSize() > 0) {
				// the parent of the listed items' folder
				UniversalElement fileItem = m_FileWraper.getItem(0);

				szParentPath = fileItem.path;
				int lastSlashPos = szParentPath.lastIndexOf('/');
				szParentPath = szParentPath.substring(0, lastSlashPos);
				lastSlashPos = szParentPath.lastIndexOf('/');
				szParentPath = szParentPath.substring(0, lastSlashPos);

				Log.e("Avery up", "" + szParentPath);
			}
			else {
				// An empty folder has no row to read, so one segment is cut from the current path
				// instead.
				szParentPath = element.path;

				int lastSlashPos = szParentPath.lastIndexOf('/');
				szParentPath = szParentPath.substring(0, lastSlashPos);
			}
			if (szParentPath.length() < 10) {
				szParentPath = "dropbox://";
			}
			Log.e("Avery up", "" + szParentPath);

			UniversalElement dropboxElement = mCurrentElement
					.duplicate(szParentPath);
			browse(dropboxElement, true);
		} else if (accountType.equalsIgnoreCase("dlna://")) {

			if (mCurrentBrowseMode == BrowseMode.BM_DLNA_HOSTS) {
				// the host list is the top level; nothing to go up to
			} else if (mCurrentBrowseMode == BrowseMode.BM_DLNA) {
				if (m_DlnaFS != null) {

					if (m_DlnaFS.isUpdateRunning()) {
						m_DlnaFS.interruptUpdate(true);
					}

					szParentPath = m_DlnaFS.getParentPath(null);
					if (szParentPath.equalsIgnoreCase("dlna://")) {
						mCurrentBrowseMode = BrowseMode.BM_DLNA_HOSTS;

						m_DlnaFS.listHosts();
						updateFileContent();

						String szHostInfo = getString(R.string.dlna_mode_info);
						mCurrentElement.path = szHostInfo;
						setCurrentPath(mCurrentElement);
					} else {
						UniversalElement pushPath = mCurrentElement
								.duplicate(szParentPath);
						browse(pushPath, true);
					}
				}
			}
		}

	}

	/**
	 * Fills the toolbar with the base actions, the mode icons and the option icons.
	 */
	private void initToolBar() {
		mToolbarImageItems.clear();
		addToolBarIcon(R.drawable.ic_new_folder, TB_FUNC.ADD, getString(R.string.tb_create));
		addToolBarIcon(R.drawable.ic_search, TB_FUNC.SEARCH, getString(R.string.tb_search));
		addToolBarIcon(R.drawable.ic_history, TB_FUNC.HISTORY, getString(R.string.tb_history));
		addToolBarIcon(R.drawable.ic_home, TB_FUNC.HOME, getString(R.string.tb_go_home));
		addToolbarModeIcons();
		appendToolbarOptionIcons();

	}

	/**
	 * Icons always appended last; the layout icon shows the layout now in use.
	 */
	private void appendToolbarOptionIcons() {
		if (m_ViewStyle == ViewStyle.STYLE_LIST)
			addLicenceToolbarIcon(R.drawable.ic_listview, TB_FUNC.LAYOUT, getString(R.string.tb_layout));
		else
			addLicenceToolbarIcon(R.drawable.ic_iconview, TB_FUNC.LAYOUT, getString(R.string.tb_layout));

		if (!getMultiSelected()) {

			addLicenceToolbarIcon(R.drawable.ic_single_selected, TB_FUNC.MULTI_SELECTION, getString(R.string.option_menu_item_multiselected));
		}
		else {
			addLicenceToolbarIcon(R.drawable.ic_multi_select, TB_FUNC.MULTI_SELECTION, getString(R.string.option_menu_item_multiselected));
		}

		addLicenceToolbarIcon(R.drawable.ic_more, TB_FUNC.MORE, getString(R.string.option_more));

		addLicenceToolbarIcon(R.drawable.ic_about, TB_FUNC.ABOUT, getString(R.string.tb_about));

		addLicenceToolbarIcon(R.drawable.ic_exit, TB_FUNC.EXIT, getString(R.string.tb_exit));
	}

	/**
	 * False for a path that does not exist as well as for one that cannot be written.
	 */
	private boolean isWritableLocalPath(String targetPath) {
		boolean bResult = false;
		File fd = new File(targetPath);
		if (fd != null && fd.exists()) {
			bResult = fd.canWrite();
		}
		return bResult;
	}

	/**
	 * Rebuilds every toolbar cell for Style and the current mode. Cells come in the order: style
	 * actions, mode icons, Logout, then the option icons.
	 */
	private void resetToolbar(ToolBarStyle Style) {
		boolean bPasteIcon = false;

		// Paste and Cancel appear only with a pending copy or cut and a non-empty clipboard; in
		// local mode the current folder must also be writable.
		if (m_PasteStyle == CopyStyle.STYLE_COPY
				|| m_PasteStyle == CopyStyle.STYLE_MOVE) {
			if (m_FileWraper.getClipBoardSize() > 0) {
				bPasteIcon = true;

				if (mCurrentBrowseMode == BrowseMode.BM_LOCAL) {
					bPasteIcon = isWritableLocalPath(getCurrentPath().path);
				}

			}
		}

		mToolbarImageItems.clear();
		m_CurrentTBStyle = Style;

		boolean bLogout = false;
		switch (Style) {
		case TB_ACCOUNT:
			if (mCurrentBrowseMode != BrowseMode.BM_DLNA_HOSTS && mCurrentBrowseMode != BrowseMode.BM_DLNA)
				addToolBarIcon(R.drawable.ic_new_account, TB_FUNC.ADD, getString(R.string.tb_create));
			if (mCurrentBrowseMode != BrowseMode.BM_LOCAL)
				addToolBarIcon(R.drawable.ic_refresh, TB_FUNC.REFRESH, getString(R.string.tb_refresh));
			break;
		case TB_VIEW_ARCHIVE:
			addToolBarIcon(R.drawable.ic_history, TB_FUNC.HISTORY, getString(R.string.tb_history));
			addToolBarIcon(R.drawable.ic_home, TB_FUNC.HOME, getString(R.string.tb_go_home));
			break;

		// The connected and not-connected Dropbox styles share one item list.
		case TB_DROPBOX_CONNECTED:

		case TB_DROPBOX_NOT_CONNECTED:

			// Logout is offered only while Dropbox is connected and a Dropbox mode is active.
			if (m_DropboxFS != null) {
				bLogout = m_DropboxFS.isConnected();
				if (mCurrentBrowseMode != BrowseMode.BM_DROPBOX && mCurrentBrowseMode != BrowseMode.BM_DROPBOX_ACCOUNT) {
					bLogout = false;
				}
			}

			addToolBarIcon(R.drawable.ic_new_folder, TB_FUNC.ADD, getString(R.string.tb_create));

			if (mCurrentBrowseMode != BrowseMode.BM_LOCAL)
				addToolBarIcon(R.drawable.ic_refresh, TB_FUNC.REFRESH, getString(R.string.tb_refresh));

			if (bPasteIcon) {
					addToolBarIcon(R.drawable.ic_paste, TB_FUNC.PASTE, getString(R.string.tb_paste));
					addToolBarIcon(R.drawable.ic_cancel, TB_FUNC.CANCEL, getString(R.string.tb_cancel));
			}

			addToolBarIcon(R.drawable.ic_history, TB_FUNC.HISTORY, getString(R.string.tb_history));
			break;
		case TB_NORMAL:
			if (mCurrentBrowseMode != BrowseMode.BM_DLNA_HOSTS && mCurrentBrowseMode != BrowseMode.BM_DLNA)
				addToolBarIcon(R.drawable.ic_new_folder, TB_FUNC.ADD, getString(R.string.tb_create));
			if (m_DropboxFS != null) {
				bLogout = m_DropboxFS.isConnected();
				if (mCurrentBrowseMode != BrowseMode.BM_DROPBOX && mCurrentBrowseMode != BrowseMode.BM_DROPBOX_ACCOUNT) {
					bLogout = false;
				}
			}
			if (mCurrentBrowseMode == BrowseMode.BM_LOCAL)
				addToolBarIcon(R.drawable.ic_search, TB_FUNC.SEARCH, getString(R.string.tb_search));

			if (mCurrentBrowseMode != BrowseMode.BM_LOCAL)
				addToolBarIcon(R.drawable.ic_refresh, TB_FUNC.REFRESH, getString(R.string.tb_refresh));

			if (bPasteIcon) {
					addToolBarIcon(R.drawable.ic_paste, TB_FUNC.PASTE, getString(R.string.tb_paste));
					addToolBarIcon(R.drawable.ic_cancel, TB_FUNC.CANCEL, getString(R.string.tb_cancel));
			}

			addToolBarIcon(R.drawable.ic_history, TB_FUNC.HISTORY,
					getString(R.string.tb_history));

			if (mCurrentBrowseMode == BrowseMode.BM_LOCAL)
				addToolBarIcon(R.drawable.ic_home, TB_FUNC.HOME,
						getString(R.string.tb_go_home));

			break;

		default:
			break;
		}

		addToolbarModeIcons();
		if (bLogout)
			addToolBarIcon(R.drawable.ic_logout, TB_FUNC.LOGOUT, getString(R.string.tb_logout));

		appendToolbarOptionIcons();

		// The adapter must be notified or the toolbar keeps the old cells.
		mToolbarImageAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds one icon per source; the current mode's icon carries NO_OP, so tapping it does nothing,
	 * while the others switch modes. In the zip viewer and the web view the local icon is the
	 * active-looking one but still switches to local mode.
	 */
	private void addToolbarModeIcons() {
		switch (mCurrentBrowseMode) {
		case BM_LOCAL:
			addLicenceToolbarIcon(R.drawable.ic_sdcard, TB_FUNC.NO_OP, getString(R.string.cm_mode_local));
			addLicenceToolbarIcon(R.drawable.ic_ftp_disable , TB_FUNC.FTP, getString(R.string.cm_mode_ftp));
			addLicenceToolbarIcon(R.drawable.ic_samba_disable, TB_FUNC.SAMBA, getString(R.string.cm_mode_samba));
			addLicenceToolbarIcon(R.drawable.ic_dropbox_disable , TB_FUNC.DROPBOX, getString(R.string.cm_mode_dropbox));
			addLicenceToolbarIcon(R.drawable.ic_dlna_disable, TB_FUNC.DLNA, getString(R.string.cm_mode_dlna));
			break;

		case BM_SAMBA:
		case BM_SAMBA_ACCOUNT:
			addLicenceToolbarIcon(R.drawable.ic_sdcard_disable, TB_FUNC.LOCAL, getString(R.string.cm_mode_local));
			addLicenceToolbarIcon(R.drawable.ic_ftp_disable, TB_FUNC.FTP, getString(R.string.cm_mode_ftp));
			addLicenceToolbarIcon(R.drawable.ic_samba, TB_FUNC.NO_OP, getString(R.string.cm_mode_samba));
			addLicenceToolbarIcon(R.drawable.ic_dropbox_disable , TB_FUNC.DROPBOX, getString(R.string.cm_mode_dropbox));
			addLicenceToolbarIcon(R.drawable.ic_dlna_disable, TB_FUNC.DLNA, getString(R.string.cm_mode_dlna));
			break;
		case BM_DROPBOX:
		case BM_DROPBOX_ACCOUNT:
			addLicenceToolbarIcon(R.drawable.ic_sdcard_disable, TB_FUNC.LOCAL, getString(R.string.cm_mode_local));
			addLicenceToolbarIcon(R.drawable.ic_ftp_disable, TB_FUNC.FTP, getString(R.string.cm_mode_ftp));
			addLicenceToolbarIcon(R.drawable.ic_samba_disable, TB_FUNC.SAMBA, getString(R.string.cm_mode_samba));
			addLicenceToolbarIcon(R.drawable.ic_dropbox, TB_FUNC.NO_OP, getString(R.string.cm_mode_dropbox));
			addLicenceToolbarIcon(R.drawable.ic_dlna_disable, TB_FUNC.DLNA, getString(R.string.cm_mode_dlna));
			break;

		case BM_DLNA_HOSTS:
		case BM_DLNA:
			addLicenceToolbarIcon(R.drawable.ic_sdcard_disable, TB_FUNC.LOCAL, getString(R.string.cm_mode_local));
			addLicenceToolbarIcon(R.drawable.ic_ftp_disable, TB_FUNC.FTP, getString(R.string.cm_mode_ftp));
			addLicenceToolbarIcon(R.drawable.ic_samba_disable, TB_FUNC.SAMBA, getString(R.string.cm_mode_samba));
			addLicenceToolbarIcon(R.drawable.ic_dropbox_disable, TB_FUNC.DROPBOX, getString(R.string.cm_mode_dropbox));
			addLicenceToolbarIcon(R.drawable.ic_dlna, TB_FUNC.NO_OP, getString(R.string.cm_mode_dlna));
			break;

		case BM_FTP:
		case BM_FTP_ACCOUNT:
			addLicenceToolbarIcon(R.drawable.ic_sdcard_disable, TB_FUNC.LOCAL, getString(R.string.cm_mode_local));
			addLicenceToolbarIcon(R.drawable.ic_ftp, TB_FUNC.NO_OP, getString(R.string.cm_mode_ftp));
			addLicenceToolbarIcon(R.drawable.ic_samba_disable, TB_FUNC.SAMBA, getString(R.string.cm_mode_samba));
			addLicenceToolbarIcon(R.drawable.ic_dropbox_disable, TB_FUNC.DROPBOX, getString(R.string.cm_mode_dropbox));
			addLicenceToolbarIcon(R.drawable.ic_dlna_disable, TB_FUNC.DLNA, getString(R.string.cm_mode_dlna));
			break;

		case BM_ZIP_VIEWER:
			addLicenceToolbarIcon(R.drawable.ic_sdcard, TB_FUNC.LOCAL, getString(R.string.cm_mode_local));
			addLicenceToolbarIcon(R.drawable.ic_ftp_disable, TB_FUNC.FTP, getString(R.string.cm_mode_ftp));
			addLicenceToolbarIcon(R.drawable.ic_samba_disable, TB_FUNC.SAMBA, getString(R.string.cm_mode_samba));
			addLicenceToolbarIcon(R.drawable.ic_dropbox_disable , TB_FUNC.DROPBOX, getString(R.string.cm_mode_dropbox));
			addLicenceToolbarIcon(R.drawable.ic_dlna_disable, TB_FUNC.DLNA, getString(R.string.cm_mode_dlna));
			break;

		case BM_WEB_VIEW:
			addLicenceToolbarIcon(R.drawable.ic_sdcard, TB_FUNC.LOCAL, getString(R.string.cm_mode_local));
			addLicenceToolbarIcon(R.drawable.ic_ftp_disable, TB_FUNC.FTP, getString(R.string.cm_mode_ftp));
			addLicenceToolbarIcon(R.drawable.ic_samba_disable, TB_FUNC.SAMBA, getString(R.string.cm_mode_samba));
			addLicenceToolbarIcon(R.drawable.ic_dropbox_disable , TB_FUNC.DROPBOX, getString(R.string.cm_mode_dropbox));
			addLicenceToolbarIcon(R.drawable.ic_dlna_disable, TB_FUNC.DLNA, getString(R.string.cm_mode_dlna));
			break;

		default:
			break;
		}
	}

	private void showPathBar(String szPathItem) {
		if (m_tvPathBar != null && szPathItem != null) {
			m_tvPathBar.setText(szPathItem);
		}
	}

	/**
	 * Shows the element's display URL, or clears the bar when there is none.
	 */
	private void showPathBar(UniversalElement item) {
		if (m_tvPathBar != null && item != null) {
			String szPathItem = item.getDisplayURL();

			if (szPathItem != null && szPathItem.length() > 0) {
				m_tvPathBar.setText(szPathItem);
			} else {
				m_tvPathBar.setText("");
			}
		}
	}

	/**
	 * Returns the bar's text; goBuffaloNasWebView saves it so the path can be restored when the
	 * web view closes.
	 */
	private String getPathBar() {
		String currentPath = "";
		if (m_tvPathBar != null) {
			currentPath = m_tvPathBar.getText().toString();
		}

		return currentPath;
	}

	/**
	 * Adds the icon only when checkToolbarFuncSupported allows its function.
	 */
	private void addLicenceToolbarIcon(int iconID, TB_FUNC Func, String title) {
		if (checkToolbarFuncSupported(Func)) {
			addToolBarIcon(iconID, Func, title);
		}
	}

	/**
	 * Appends one toolbar cell; callers must notify the adapter afterwards.
	 */
	private void addToolBarIcon(int iconID, TB_FUNC Func, String title) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("PIC", iconID);

		map.put("FUNC", Func);
		map.put("TITLE", title);
		mToolbarImageItems.add(map);
	}

	/**
	 * Categories returned by GlobalUtilities.getMediaType; they decide archive menu items, send
	 * MIME types and how files are opened.
	 */
	public static enum  MediaType
	{
		MEDIA_UNKONW,
		MEDIA_AUDIO,
		MEDIA_VIDEO,
		MEDIA_PHOTO,
		MEDIA_ZIP,
		MEDIA_RAR,
		MEDIA_PDF,
		MEDIA_APK
	}


	/**
	 * The *_ACCOUNT modes and BM_DLNA_HOSTS list saved accounts or discovered servers; the plain
	 * modes list folder contents; BM_WEB_VIEW shows the embedded web page.
	 */
	public static enum BrowseMode
	{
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
		BM_WEB_VIEW,
	}


	/**
	 * Chooses which items onCreateContextMenu builds and how onContextItemSelected reads them.
	 */
	enum ContextMenuStyle
	{
		STYLE_NORMAL,
		STYLE_READ_ONLY,
		STYLE_ACCOUNT,
		STYLE_CLOUD,
		STYLE_SYSTEM_FOLDER,
		STYLE_MORE,
		STYLE_NONE,
	}


	/**
	 * Receives the licence service binder and posts 1701 (MSG_LICENCE_SERVICE_CONNECTED), so
	 * licence data is read on the handler thread.
	 */
	class ZeroKeyLicenceConn implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			mKeyLicenceService = IZeroLicenceServiceQuery.Stub.asInterface(arg1);
			sendMessage(1701, 0);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mKeyLicenceService = null;
		}

	}

	/**
	 * Changes the icon of the first cell whose FUNC equals function_id and notifies the adapter;
	 * it does nothing when no cell matches.
	 */
	private void changeToolbarIcon(int icon, ZeroToolbarDispatch.TB_FUNC function_id)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		int nItemNum = mToolbarImageItems.size();
		ZeroToolbarDispatch.TB_FUNC nFunc;
		for (int i = 0; i < nItemNum; ++i) {
			map = mToolbarImageItems.get(i);
			if (map != null) {
				nFunc = (ZeroToolbarDispatch.TB_FUNC) map.get("FUNC");
				if (nFunc == function_id) {
					map.put("PIC", icon);
					mToolbarImageAdapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}
	/**
	 * Moves the long-pressed item (the clipboard index) into the clipboard. Outside account and
	 * DLNA lists it also moves the check mark, and it returns early while select-all is in effect.
	 * In single selection the clipboard is emptied first, so it holds only the pressed item.
	 */
	private void updateClipBoard()
	{
		if (mCurrentBrowseMode == BrowseMode.BM_DLNA || mCurrentBrowseMode == BrowseMode.BM_DLNA_HOSTS||
			mCurrentBrowseMode == BrowseMode.BM_FTP_ACCOUNT || mCurrentBrowseMode == BrowseMode.BM_SAMBA_ACCOUNT) {

		} else {
			if (m_FileWraper.isClipBoardSelectAll())
				return;
			updateCheckedItem(m_FileWraper.getClipBoardIndex());
		}
		if (!getMultiSelected()) {
			m_FileWraper.cleanClipBoard();
		}

		int clipIdx = m_FileWraper.getClipBoardIndex();
		if (clipIdx >= 0) {
			UniversalElement target = m_FileWraper.getItem(clipIdx);
			m_FileWraper.selectedClipBoard(clipIdx, target);
		}
	}

	/**
	 * Unselects only the long-pressed item and sets the index to -1; other selections stay.
	 */
	private void rollbackClipBoard()
	{
		if (m_FileWraper.getClipBoardIndex() >= 0) {
			int clipIdx = m_FileWraper.getClipBoardIndex();
			if (clipIdx >= 0) {
				UniversalElement target = m_FileWraper.getItem(clipIdx);
				m_FileWraper.unselectedClipBoard(clipIdx, target);
				m_FileWraper.setClipBoardIndex(-1);
			}
		}
	}

	private void cleanClipBoard()
	{
		cleanClipBoard(true);
	}

	/**
	 * With cleanClickedItem the clicked row and every clipboard row are unchecked and multi-select
	 * ends; either way the clipboard is emptied and the multi-select icon reset.
	 */
	private void cleanClipBoard(boolean cleanClickedItem)
	{
		if( cleanClickedItem )
		{
			int checkedIdx = m_FileWraper.getClickedItem();
			m_FileWraper.setItemChecked(checkedIdx, false);
			UnCheckedAllItems();
		}
		m_FileWraper.cleanClipBoard();
		updateToolbarItems(false);
	}
	private void bindContextMenu()
	{
		// Unregistering first keeps the grid from being registered twice.
		unregisterForContextMenu(m_gvContentView);
		registerForContextMenu(m_gvContentView);
		m_gvContentView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				// Long press is refused in the zip viewer.
				if (mCurrentBrowseMode == BrowseMode.BM_ZIP_VIEWER) {
					showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode), Toast.LENGTH_SHORT);
				} else {
					// The pressed row becomes the clipboard index that every context action later
					// reads.
					m_FileWraper.setClipBoardIndex((int) id);
					showSearchInput(false);
					UniversalElement target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
					// Local rows always get the normal file menu.
					if (mCurrentBrowseMode == BrowseMode.BM_LOCAL) {
						mContextMenuStyle = ContextMenuStyle.STYLE_NORMAL;
						m_gvContentView.showContextMenu();
					}else {
						if (!getMultiSelected()){
							Log.e("WOW", "target.path=" + target.path);
							if (target.type == UniversalElement.ElementType.TYPE_FOLDER) {
								mContextMenuStyle = ContextMenuStyle.STYLE_NORMAL;
							}else if (target.type == UniversalElement.ElementType.TYPE_FILE) {
								mContextMenuStyle = ContextMenuStyle.STYLE_NORMAL;
							}else if (target.type == UniversalElement.ElementType.TYPE_FTP_ACCOUNT) {
								// Account rows use CustomContextMenu, whose items post handler
								// messages; returning true keeps the system context menu from
								// opening.
								mContextMenuStyle = ContextMenuStyle.STYLE_ACCOUNT;
								if (mContextMenu != null) {
									mContextMenu.clear();
									mContextMenu.add(0, getString(R.string.cm_delete), MSG_ACCOUNT_GO_DEL);
									mContextMenu.add(0, getString(R.string.cm_edit), MSG_ACCOUNT_EDIT);
									mContextMenu.add(0, getString(R.string.cm_copy), MSG_ACCOUNT_COPY);
									mContextMenu.show();
									return true;
								}
							}else if (target.type == UniversalElement.ElementType.TYPE_SAMBA_ACCOUNT) {
								mContextMenuStyle = ContextMenuStyle.STYLE_ACCOUNT;
								if (mContextMenu != null) {
									mContextMenu.clear();
									mContextMenu.add(0, getString(R.string.cm_delete), MSG_ACCOUNT_GO_DEL);
									mContextMenu.add(0, getString(R.string.cm_edit), MSG_ACCOUNT_EDIT);
									mContextMenu.add(0, getString(R.string.cm_copy), MSG_ACCOUNT_COPY);
									mContextMenu.show();
									return true;
								}
							} else if (target.type == UniversalElement.ElementType.TYPE_DROPBOX_ACCOUNT) {
								mContextMenuStyle = ContextMenuStyle.STYLE_ACCOUNT;
								if (mContextMenu != null) {
									mContextMenu.clear();
									mContextMenu.add(0, getString(R.string.cm_delete), MSG_ACCOUNT_DEL_DROPBOX);
									mContextMenu.show();
									return true;
								}
							} else if (target.type == UniversalElement.ElementType.TYPE_DROPBOX_ACCOUNT) {
								return true;
							}else if (target.type == UniversalElement.ElementType.TYPE_DLNA_DMS){
								// DLNA servers can seed a new FTP or Samba account form.
								mContextMenu.clear();
								mContextMenu.add(0, getString(R.string.cm_new_ftp_account_from_dlna), MSG_NEW_FTP_ACCOUNT_FROM_DLNA);
								mContextMenu.add(0, getString(R.string.cm_new_samba_account_from_dlna), MSG_NEW_SAMBA_ACCOUNT_FROM_DLNA);
								mContextMenu.show();
							}
						}else {
							// In multi-select the pressed row is added to the selection before the
							// normal menu opens.
							UniversalElement item;
							item = m_FileWraper.getItem((int)id);
							mContextMenuStyle = ContextMenuStyle.STYLE_NORMAL;
							m_FileWraper.setItemChecked((int)id, true);
							m_FileWraper.selectedClipBoard((int)id, item);
						}
						m_gvContentView.showContextMenu();
					}
				}	
				return true;
			}
		});
	}

	/**
	 * Creates the explorer interface with the shared breaker and binds the licence service; the
	 * service's arrival is handled in ZeroKeyLicenceConn.
	 */
	private boolean bindZeroInterface()
	{
        boolean result = false;
		mZeroInterface = new ZeroExplorerInterface(this, mBreaker);
        if (mZeroInterface != null) {
            result = true;
        }

        mKeyLicenceConn = new ZeroKeyLicenceConn();
        m_ZeroServiceIntent = new Intent("valrevio.fileexplorer.intent.action.LICENCEPLUGIN");
        bindService(m_ZeroServiceIntent, mKeyLicenceConn, Context.BIND_AUTO_CREATE);

		return result;
	}

	/**
	 * Opens the mode-choice context menu.
	 */
	private void showCloudContextMenu()
	{
		mContextMenuStyle = ContextMenuStyle.STYLE_CLOUD;
		m_gvContentView.showContextMenu();
	}

	private void showMoreContextMenu()
	{
		mContextMenuStyle = ContextMenuStyle.STYLE_MORE;
		m_gvContentView.showContextMenu();
	}

	/**
	 * Switches the multi-selection icon between its on and off images.
	 */
	private void updateToolbarItems(boolean multi)
	{
		if (multi) {
			changeToolbarIcon(R.drawable.multi_on, ZeroToolbarDispatch.TB_FUNC.MULTI_SELECTION);
		} else {
			changeToolbarIcon(R.drawable.multi, ZeroToolbarDispatch.TB_FUNC.MULTI_SELECTION);
		}
	}

	/**
	 * Builds the menu from mContextMenuStyle. Host lists get none, and DLNA folders get only Info.
	 * For local rows the archive item depends on the media type: unzip, unrar, or zip for anything
	 * else.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view,	ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		if (mCurrentBrowseMode == BrowseMode.BM_DLNA_HOSTS)
			return;
		if (mCurrentBrowseMode == BrowseMode.BM_DLNA ) {
			if (mContextMenuStyle == ContextMenuStyle.STYLE_NORMAL) {
				contextMenu.add(0, 1005, 0, getString(R.string.cm_info));
			}
			return;
		}
		switch (mContextMenuStyle) {
		case STYLE_NORMAL:
	        contextMenu.add(0, 1001, 0, getString(R.string.cm_copy));
	        contextMenu.add(0, 1002, 0, getString(R.string.cm_cut));
	        if (!getMultiSelected()) {
		        contextMenu.add(0, 1003, 0, getString(R.string.cm_rename));
	        }
	        contextMenu.add(0, 1004, 0, getString(R.string.cm_delete));
	        UniversalElement target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
	        if (mCurrentBrowseMode == BrowseMode.BM_LOCAL && target != null) {
	        	MediaType targetMediaType = GlobalUtilities.getMediaType(target);
	        	if ( targetMediaType == MediaType.MEDIA_ZIP) {
			        contextMenu.add(0, 1006, 0, getString(R.string.cm_unzip));
		        } else if ( targetMediaType == MediaType.MEDIA_RAR ) {
			        contextMenu.add(0, 1007, 0, getString(R.string.cm_unrar));
		        } else {
			        contextMenu.add(0, 1008, 0, getString(R.string.cm_zip_compress));
		        }
		        // support send file
		        if (target.type == UniversalElement.ElementType.TYPE_FILE &&
		        		(targetMediaType != MediaType.MEDIA_UNKONW))
		        {
			        contextMenu.add(0, 1105, 0, getString(R.string.cm_send));
		        } else if (target.type == UniversalElement.ElementType.TYPE_FILE) {
			        contextMenu.add(0, 1105, 0, getString(R.string.cm_send));
		        }
	        }
	        contextMenu.add(0, 1005, 0, getString(R.string.cm_info));
			break;
		case STYLE_READ_ONLY:
			target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
	        contextMenu.add(0, 1001, 0, getString(R.string.cm_copy));
	        if (target != null && target.type == UniversalElement.ElementType.TYPE_FILE) {
		        contextMenu.add(0, 1105, 0, getString(R.string.cm_send));
	        }
	        contextMenu.add(0, 1203, 0, getString(R.string.cm_info)); 
			break;
		case STYLE_ACCOUNT:
            contextMenu.add(0, 1201, 0, getString(R.string.cm_delete));
            contextMenu.add(0, 1204, 0, getString(R.string.cm_edit));
            contextMenu.add(0, 1203, 0, getString(R.string.cm_info)); 
        	break;
		case STYLE_CLOUD:
            contextMenu.add(0, 1101, 0, getString(R.string.cm_mode_local)).setIcon(R.drawable.ic_sdcard);
            contextMenu.add(0, 1104, 0, getString(R.string.cm_mode_ftp)).setIcon(R.drawable.ic_ftp);
            contextMenu.add(0, 1103, 0, getString(R.string.cm_mode_samba)).setIcon(R.drawable.ic_samba);
            contextMenu.add(0, 1102, 0, getString(R.string.cm_mode_dropbox)).setIcon(R.drawable.ic_dropbox);
			break;
		case STYLE_MORE:
            if (mCurrentBrowseMode == BrowseMode.BM_LOCAL) {
                contextMenu.add(0, 1205, 0, getString(R.string.tb_set_home));
                contextMenu.add(0, 1207, 0, getString(R.string.tb_update_media_store));
            }
            if (mCurrentBrowseMode == BrowseMode.BM_FTP ||mCurrentBrowseMode == BrowseMode.BM_DROPBOX ||
                    mCurrentBrowseMode == BrowseMode.BM_LOCAL|| mCurrentBrowseMode == BrowseMode.BM_SAMBA)
            {
                contextMenu.add(0, 1206, 0, getString(R.string.tb_select_all));
            }
			break;
		case STYLE_SYSTEM_FOLDER:
	        contextMenu.add(0, 1005, 0, getString(R.string.cm_info));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (mContextMenuStyle) 
		{
		case STYLE_NORMAL:
			UniversalElement target;
			switch (item.getItemId()) {
			case 1001:
				// Copy and Cut record the source mode, put the pressed item in the clipboard, set
				// the paste style and rebuild the toolbar so Paste appears; the source row stays
				// checked while multi-select ends.
				m_SelectedItemBrowseMode = mCurrentBrowseMode;
				updateClipBoard();
				if(!getMultiSelected())
				UnCheckedAllItems();
				m_PasteStyle =  CopyStyle.STYLE_COPY;
				resetToolbar(ToolBarStyle.TB_NORMAL);
				m_FileWraper.setItemChecked(m_FileWraper.getClipBoardIndex(), true);
				setMultiSelected(false);
				break;
			case 1002:
				m_SelectedItemBrowseMode = mCurrentBrowseMode;
				updateClipBoard();
				if(!getMultiSelected())
				UnCheckedAllItems();
				m_PasteStyle =  CopyStyle.STYLE_MOVE;
				resetToolbar(ToolBarStyle.TB_NORMAL);
				m_FileWraper.setItemChecked(m_FileWraper.getClipBoardIndex(), true);
				setMultiSelected(false);
				break;
			case 1003:
				updateClipBoard();
				// Rename and delete act on m_TargetFS, which must be the file system of the
				// current mode.
				renameDialog(m_TargetFS);
				break;
			case 1004:
				updateClipBoard();
				deleteDialog(m_TargetFS);
				setMultiSelected(false);
				break;
			case 1005:
				updateClipBoard();
				// -1 asks showInfoDialog for a summary of the whole selection.
				if (getMultiSelected())
					showInfoDialog(-1);
				else
					showInfoDialog(m_FileWraper.getClipBoardIndex());
				m_FileWraper.setItemChecked(m_FileWraper.getClipBoardIndex(), false);
				break;
			case 1006:
				target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
				if(target != null)
				{
					decompressZip(target);
				}
				setMultiSelected(false);
				break;
			case 1007:
				target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
				if (target != null) {
					decompressRar(target);
				}
				setMultiSelected(false);
				break;
			case 1008:
				target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
				if (target != null) {
					compressZip(target);
					setMultiSelected(false);
				}
				break;
			case 1105:
				target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
				// Only local items can be sent.
				if (target != null && target.szAccountType.equals("//")) {
					sendLocalIntent(target);
				}
				break;
			default:
				break;
			}
			break;
		case STYLE_ACCOUNT:
			switch (item.getItemId()) {
			case 1201:
				updateClipBoard();
				goDeleteAccount();
				break;
			case 1203:
				showAccount();
                break;
			case 1204:
				updateClipBoard();
				editAccount(m_FileWraper.getClipBoardItemPath(0));
				break;
			default:
				break;
			}
			break;
		// The mode items post the same messages as the toolbar's mode icons; FTP only where the
		// toolbar would offer it.
		case STYLE_CLOUD:
			switch (item.getItemId()) {
			case 1101:
				sendMessage(MSG_GO_LOCAL_MODE, 0);
				break;
			case 1102:
				sendMessage(MSG_GO_DROPBOX_MODE, 0);
				break;
			case 1103:
				sendMessage(MSG_GO_SAMBA_MODE, 0);
				break;
			case 1104:
				if (checkToolbarFuncSupported(ZeroToolbarDispatch.TB_FUNC.FTP))
					sendMessage(MSG_GO_FTP_MODE, 0);
				break;
			default:
				break;
			}
			break;
		case STYLE_MORE:
            switch (item.getItemId()) {
                case 1205:
                    // Home can be set only in local mode with a config available; the toast shows
                    // the saved folder in brackets.
                    if (mCurrentBrowseMode != BrowseMode.BM_LOCAL || mConfig == null) {
                        showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode),
                                Toast.LENGTH_SHORT);
                        break;
                    }
                    String szHome = getCurrentPath().path;
                    boolean bSetHome = mConfig.updateHome(szHome);
                    if (bSetHome) {
                        szHome=" ["+getCurrentPath().path+"]";
                        showToastMessage(getString(R.string.alert_msg_set_as_home, szHome), Toast.LENGTH_SHORT);
                    }
                    break;
                case 1206:
                    // Checks and clips every row, then redraws and switches the icon to
                    // multi-select.
                    checkedAllItems();
                    updateFileContent();
                    updateToolbarItems(true);
                    break;
                case 1207:
                    updateMediaStore(m_Context, mCurrentElement.path);
                    break;
                default:
                    break;
            }
            break;
		case STYLE_SYSTEM_FOLDER:
			switch (item.getItemId()) {
			case 1005:
				updateClipBoard();
				if (getMultiSelected())
					showInfoDialog(-1);
				else
					showInfoDialog(m_FileWraper.getClipBoardIndex());
				m_FileWraper.setItemChecked(m_FileWraper.getClipBoardIndex(), false);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// The superclass is called for every item, even after the item was handled here.
		return super.onContextItemSelected(item);
	}

	// mark the clicked item checked and uncheck the previously clicked one,
	// account and host lists are skipped
	private final void updateCheckedItem(int checkedIdx)
	{
		if (checkedIdx >= 0 && (mCurrentBrowseMode != BrowseMode.BM_FTP_ACCOUNT)
				&& (mCurrentBrowseMode != BrowseMode.BM_DLNA_HOSTS)
				&& mCurrentBrowseMode != BrowseMode.BM_SAMBA_ACCOUNT)
		{
			int checkedPrevious = m_FileWraper.getClickedItem();
			// Only the previously clicked row is unchecked; rows checked through the clipboard
			// keep their marks.
			if (checkedPrevious!=checkedIdx)
			{
				if (checkedPrevious>=0)
					m_FileWraper.setItemChecked(checkedPrevious, false);
				m_FileWraper.setItemChecked(checkedIdx, true);
				m_FileWraper.setClickedItem(checkedIdx);
			}
		}
	}

	// clean selecting image list when operations finished
	private final void UnCheckedAllItems()
	{
		// Unchecks only the rows held in the clipboard, then leaves multi-select.
		int nNum = m_FileWraper.getClipBoardSize();
		for (int i=0; i<nNum; ++i)
		{
			int nClipIdx = m_FileWraper.getClipBoardItemIndex(i);
			m_FileWraper.setItemChecked(nClipIdx, false);
		}
		setMultiSelected(false);
	}

	private final void checkedAllItems()
	{
		// Starts from an empty clipboard, adds all rows as a select-all and checks each row.
		cleanClipBoard();
		int nNum = m_FileWraper.getSize();
		m_FileWraper.selectClipBoardAll(m_FileWraper.getAllItems());
		for (int i=0; i<nNum; ++i)
		{
			m_FileWraper.setItemChecked(i, true);
		}
		setMultiSelected(true);
	}

	/**
	 * Toggles one row: existClipBoard gives the row's clipboard position, or a negative value when
	 * it is absent.
	 */
	private final void changeItemCheck(int idx)
	{
		UniversalElement target = m_FileWraper.getItem(idx);
		HashMap<String, Object> map = m_lstImageItem.get(idx);
		int nCheckedPos = m_FileWraper.existClipBoard(target);
		if (nCheckedPos>=0)
		{
			m_FileWraper.setItemChecked(idx, false);
			m_FileWraper.unselectedClipBoard(idx, target);
		}
		else
		{
			m_FileWraper.setItemChecked(idx, true);
			m_FileWraper.selectedClipBoard(idx, target);
		}
		m_FileWraper.updateFileContent();
	}

	/**
	 * Forces a row's check state by writing PIC_CHECK (the check drawable or 0) directly into its
	 * row map, and adds or removes the row in the clipboard to match.
	 */
	private final void setCheckedItem(int idx, boolean selected)
	{
		UniversalElement target = m_FileWraper.getItem(idx);
		if(target!=null)
		{
			HashMap<String, Object> tempMap = m_lstImageItem.get(idx);
			int nCheckedPos = m_FileWraper.existClipBoard(target);
			if (nCheckedPos<0)
			{
				if (selected)
					tempMap.put("PIC_CHECK", R.drawable.ic_check);
				else
					tempMap.put("PIC_CHECK", 0);
				tempMap.put("TITLE", target.name);
				if (selected)
				{
					m_FileWraper.selectedClipBoard(idx, target);
				}
			}else{
				if (!selected)
				{
					tempMap.put("PIC_CHECK", 0);
					tempMap.put("TITLE", target.name);
				}
				if (!selected)
				{
					// Drops the entry from the clipboard first; the entry at the old clipboard
					// position nCheckedPos is dropped as well only while it is still this target.
					m_FileWraper.unselectedClipBoard(idx, target);
					// next fetch clip board item, set unselect
					if (m_FileWraper.existClipBoard(target) == nCheckedPos)
					{
						UniversalElement removeItem = m_FileWraper.getClipBoardItem(nCheckedPos);
						int removeIdx = m_FileWraper.getClipBoardItemIndex(nCheckedPos);
						m_FileWraper.unselectedClipBoard(removeIdx, removeItem);
					}
				}
				else if (selected)
				{
					tempMap.put("PIC_CHECK", R.drawable.ic_check);
					tempMap.put("TITLE", target.name);
				}
			}
			m_FileWraper.updateFileContent();
		}
	}

	// dispatch toolbar menu item function
	private final void goToolbarClick(TB_FUNC func)
	{
		// In the web view only Exit and Mode work; everything else shows the unsupported message.
		if ((mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW) && (func != TB_FUNC.EXIT)&&(func!=TB_FUNC.MODE))
		{
			this.showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode), Toast.LENGTH_SHORT);
			return;
		}
		showSearchInput(false);
		switch (func)
		{
			case ADD:
			{
				// The folder dialog is built except on account lists, where Add creates an account
				// instead.
				if (m_CurrentTBStyle != ToolBarStyle.TB_ACCOUNT
						&& (mCurrentBrowseMode != BrowseMode.BM_DROPBOX_ACCOUNT))
				{
					m_newFolderDialog = new NewFolderDialog(this, R.layout.new_folder_dialog);
					m_newFolderDialog.init(getString(R.string.om_new_folder), 
											getString(R.string.field_new_folder_name),
											getString(R.string.btn_OK),
											getString(R.string.btn_Cancel));	
					m_newFolderDialog.registeService(mZeroInterface);
					// A created folder posts MSG_REFLASH_WIDGET, which reloads the current folder.
					m_newFolderDialog.setMessage(m_MessageHandler, MSG_REFLASH_WIDGET, 0);
				}
				switch(mCurrentBrowseMode)
				{
				case BM_LOCAL:
					// The local file system may not exist yet on the first Add.
					initFS();
					if (m_newFolderDialog!=null)
					{
						if (m_LocalFS!=null)
						{
							m_newFolderDialog.setParam(getCurrentPath().path, m_LocalFS);
						}

						m_newFolderDialog.doDialog();
					}
					break;
				case BM_DROPBOX:
					if (m_newFolderDialog!=null)
					{
						if (m_DropboxFS!=null)
						{
							m_newFolderDialog.setParam(getCurrentPath().path, m_DropboxFS);
						}

						m_newFolderDialog.doDialog();
					}
					break;
				case BM_DROPBOX_ACCOUNT:
					addDropboxAccount();
					break;
				case BM_SAMBA:
					if (m_newFolderDialog!=null)
					{
						if (m_SambaFS!=null)
						{
							m_newFolderDialog.setParam(getCurrentPath().path, m_SambaFS);
						}

						m_newFolderDialog.doDialog();
					}
					break;
				case BM_FTP:
					if (m_newFolderDialog!=null)
					{
						if (m_ftpFS!=null)
						{
							m_newFolderDialog.setParam(getCurrentPath().path, m_ftpFS);
						}

						m_newFolderDialog.doDialog();
					}
					break;
				case BM_FTP_ACCOUNT:
					// An empty id opens a blank account form.
					editAccount("");
					break;
				case BM_SAMBA_ACCOUNT:
					editAccount("");
					break;
				default:break;
				}
				break;
			}
			case MULTI_SELECTION:
			{
				if (!getMultiSelected())
				{
					// setMultiSelected sets its own icons first; the call after it replaces the
					// MULTI_SELECTION icon with the selection-style image.
					setMultiSelected(true);

					changeToolbarIcon(R.drawable.ic_multi_select, TB_FUNC.MULTI_SELECTION);	
				}
				else
				{
					setMultiSelected(false);

					changeToolbarIcon(R.drawable.ic_single_selected, TB_FUNC.MULTI_SELECTION);	
				}
				break;
			}		
			case SEARCH:
			{
				showSearchDialog();
				break;
			}
			case SELECT:
			{
				// Entering multi-select drops a pending paste and clears the clipboard; leaving it
				// unchecks everything.
				if (!getMultiSelected())
					m_PasteStyle = CopyStyle.STYLE_NONE;
				if (!getMultiSelected())
				{
					cleanClipBoard();
					m_FileWraper.updateFileContent();
					setMultiSelected(true);
				}
				else
				{
					UnCheckedAllItems();
					m_FileWraper.cleanClipBoard();//clean select status list
					m_FileWraper.updateFileContent();
					setMultiSelected(false);
				}
				break;
			}
			case REFRESH:
			{
				if (mCurrentBrowseMode==BrowseMode.BM_DLNA_HOSTS)
				{
					// On the host list Refresh asks the interface to search the network again;
					// elsewhere a folder reload is posted after 10 ms.
					if (mZeroInterface!=null)
						mZeroInterface.searchNetwork();
				}
				else
				sendMessage(MSG_REFLASH_WIDGET, 10);
				break;
			}
			case LAYOUT:
			{
				// switch imagelist and textlist styles
				switch(m_ViewStyle)
				{
				case STYLE_ICON:
					changeToolbarIcon(R.drawable.ic_iconview, TB_FUNC.LAYOUT);	
					m_ViewStyle = ViewStyle.STYLE_LIST;
					// The new layout is saved, the adapter rebuilt, the rows redrawn and
					// thumbnails restarted for the new row size.
					mConfig.updateLayoutStyle(FileExplorerConfig.LayoutType.List);
					updateFileContentLayout(m_ViewStyle);
					m_FileWraper.updateWidget();
					m_FileWraper.setClipBoardIndex(m_FileWraper.getClickedItem());
					m_FileWraper.updateFileContent();
					sendMessage(MSG_BEGIN_THUMBNAIL_THREAD, 0);
					break;
				case STYLE_LIST:
					changeToolbarIcon(R.drawable.ic_listview, TB_FUNC.LAYOUT);	
					m_ViewStyle = ViewStyle.STYLE_ICON;
					mConfig.updateLayoutStyle(FileExplorerConfig.LayoutType.Icon);
					updateFileContentLayout(m_ViewStyle);
					m_FileWraper.updateWidget();
					m_FileWraper.setClipBoardIndex(m_FileWraper.getClickedItem());
					m_FileWraper.updateFileContent();
					sendMessage(MSG_BEGIN_THUMBNAIL_THREAD, 0);
					break;
				default:break;
				}
				break;
			}
			case MODE:
			{
				if (mContextMenu!=null)
				{
					mContextMenu.clear();
					mContextMenu.add(R.drawable.ic_sdcard,getString(R.string.cm_mode_local),MSG_GO_LOCAL_MODE);
					mContextMenu.add(R.drawable.ic_dropbox,getString(R.string.cm_mode_dropbox),MSG_GO_DROPBOX_MODE);
					mContextMenu.add(R.drawable.ic_samba,getString(R.string.cm_mode_samba),MSG_GO_SAMBA_MODE);
					mContextMenu.add(R.drawable.ic_ftp,getString(R.string.cm_mode_ftp),MSG_GO_FTP_MODE);
					mContextMenu.add(R.drawable.ic_dlna,getString(R.string.cm_mode_dlna),MSG_GO_DLNA_MODE);
					mContextMenu.show();
				}
				break;
			}
			case PASTE:
			{
				paste();
				break;
			}
			case CANCEL:
			{
				// Cancel drops the pending paste, unchecks and empties the clipboard and rebuilds
				// the toolbar without Paste.
				m_PasteStyle = CopyStyle.STYLE_NONE;
				resetToolbar(ToolBarStyle.TB_NORMAL);
				// uncheck all
				UnCheckedAllItems();
				m_FileWraper.updateFileContent();
				updateToolbarItems(false);
				m_FileWraper.cleanClipBoard();
				break;
			}
			case ABOUT:
			{
				showAboutDialog(true);
				break;
			}
			case EXIT:
			{
				showExitConfirmDialog();
				break;
			}
			case LOGOUT:
			{
				if (m_DropboxFS != null)
				{
					// clean dropbox session, need user auth again; before the disconnect, which
					// drops the agent that clears it
					m_DropboxFS.clearSession(this);
					m_DropboxFS.onDisconnect();

					goDropboxMode();
					cleanClipBoard();
					m_FileWraper.updateFileContent();
					resetToolbar(ToolBarStyle.TB_NORMAL);
				}
				break;
			}
			case HISTORY:
			{
				showHistoryDialog();
				break;
			}
			case HOME:
			{
				goHome();
				break;
			}
			case LOCAL:
			{
				sendMessage(MSG_GO_LOCAL_MODE, 0);
				break;
			}
			case FTP:
			{
				sendMessage(MSG_GO_FTP_MODE, 0);
				break;
			}
			case SAMBA:
			{
				sendMessage(MSG_GO_SAMBA_MODE, 0);
				break;
			}
			case DROPBOX:
			{
				sendMessage(MSG_GO_DROPBOX_MODE, 0);
				break;
			}
			case DLNA:
			{
				sendMessage(MSG_GO_DLNA_MODE, 0);
				break;
			}
			case MORE:
			{
				mContextMenuStyle = ContextMenuStyle.STYLE_MORE;
				m_gvContentView.showContextMenu();
				break;
			}
			default:break;
		}
	}

	// adjust GridView item style
	private final void updateFileContentLayout(ViewStyle style)
	{
		// The thumbnail flag is carried from the old adapter to the new one.
		boolean bEnableThumb = false;
		if (m_FileContentImageAdapter!=null)
			bEnableThumb = m_FileContentImageAdapter.isEnableThumbnail();
    	if(style == ViewStyle.STYLE_ICON)
		{
			m_FileContentImageAdapter = 
					new FileContentAdapter(this, 
								m_lstImageItem,  
								R.layout.griditem,
								new String[] {"PIC", "PIC_OVERLAY", "PIC_CHECK", "TITLE", "TITLE_HIGHLIGHT", "INFO"},
								new int[] {R.id.griditem_pic, R.id.griditem_pic_overlay, R.id.griditem_pic_check,
								R.id.griditem_title, R.id.griditem_title_highlight, R.id.griditem_info});

			m_FileContentImageAdapter.setIconViewResourceId(R.id.griditem_pic);
			m_gvContentView.setNumColumns(GridView.AUTO_FIT);			
		}
		else if(style == ViewStyle.STYLE_LIST)
		{		
			m_FileContentImageAdapter = 
					new FileContentAdapter(this, 
								m_lstImageItem,  
								R.layout.griditem_list,
								new String[] {"PIC", "PIC_OVERLAY", "PIC_CHECK", "TITLE", "TITLE_HIGHLIGHT", "INFO"},
								new int[] { R.id.griditem_list_pic, R.id.griditem_pic_overlay, R.id.griditem_list_pic_check,
								R.id.griditem_list_title, R.id.griditem_list_title_highlight, R.id.griditem_list_info});

			m_FileContentImageAdapter.setIconViewResourceId(R.id.griditem_list_pic);
			m_gvContentView.setNumColumns(1);
		}
    	m_FileContentImageAdapter.EnableThumbnail(bEnableThumb);
		m_FileWraper.updateAdapter(m_FileContentImageAdapter);
		m_gvContentView.setAdapter(m_FileContentImageAdapter);
    }

	/**
	 * Opens the saved resume folder, or storage when none is saved, as a local folder and pushes
	 * it to history. The mode itself is set by changeBrowseMode before this runs.
	 */
	private final void goLocalMode()
	{
		String szHome = getResumeLocalPath();
		mCurrentElement.path = szHome;
		mCurrentElement.szAccountType = "//";
		UniversalElement element = mCurrentElement.duplicate(szHome);
		element.szAccountType = "//";
		element.type = UniversalElement.ElementType.TYPE_FOLDER;
		m_TargetFS = m_LocalFS;
		browse(element, true);
		showSearchBar(true);
		setMultiSelected(false);
		resetToolbar(ToolBarStyle.TB_NORMAL);
	}

	/**
	 * Opens the saved home folder and switches to local mode.
	 */
	private final void goHome()
	{
		String szHome = getHomePath();
		mCurrentElement.path = szHome;
		mCurrentElement.szAccountType = "//";
		UniversalElement element = mCurrentElement.duplicate(szHome);
		mCurrentBrowseMode = BrowseMode.BM_LOCAL;//set mode
		browse(element, true);
		showSearchBar(true);
		setMultiSelected(false);
		resetToolbar(ToolBarStyle.TB_NORMAL);
	}

	/**
	 * Lists the linked Dropbox accounts from DropboxAccountDB (columns 0 to 3: id, name, key,
	 * secret). The row id is kept in nSize for deletion. With no accounts, sign-in starts at once.
	 */
	private final void goDropboxMode()
	{
		m_FileWraper.cleanAll();
		showSearchBar(false);
		DropboxAccountDB dropboxdb = new DropboxAccountDB(m_Context);
		Cursor cursor = dropboxdb.getAll();
		int nAccounts = cursor.getCount();
		if (nAccounts!=0)
		{
			cursor.moveToFirst();
			for (int i=0; i<nAccounts; ++i)
			{
				int id = cursor.getInt(0);
				String name = cursor.getString(1);
				String key = cursor.getString(2);
				String secrect = cursor.getString(3);
				UniversalElement tempElement = new UniversalElement();
				tempElement.name = name;
				tempElement.path = "dropbox://";
				tempElement.szAccountUser = key;
				tempElement.szAccountPassword = secrect;
				tempElement.nAttribute = 2;
				tempElement.nSize = id;
				tempElement.type = UniversalElement.ElementType.TYPE_DROPBOX_ACCOUNT;
				tempElement.szAccountType = "dropbox://";
				m_FileWraper.addItem(tempElement);
				cursor.moveToNext();
			}
		}
		cursor.close();
		dropboxdb.close();
		if (nAccounts>0)
		{
			m_FileWraper.updateWidget();
			m_FileContentImageAdapter.resetIconViewList();
			m_FileWraper.updateFileContent();
			// A live session resumes browsing; otherwise the mode stays on the account list.
			if (m_DropboxFS!=null && m_DropboxFS.isConnected())
			{
				mCurrentBrowseMode = BrowseMode.BM_DROPBOX;//set mode
				goResumeDropboxConnect();
			}
			else
			{
				mCurrentBrowseMode = BrowseMode.BM_DROPBOX_ACCOUNT;//set mode
				if (goTestDropboxConnection())
				{
					resetToolbar(ToolBarStyle.TB_DROPBOX_NOT_CONNECTED);
					if (nAccounts<1)
						addDropboxAccount();
				}
			}
		}
		else
		{
			addDropboxAccount();
		}

	}

	/**
	 * Creates the Dropbox file system with the app's own key and secret if it is missing, then
	 * starts sign-in.
	 */
	private final void addDropboxAccount()
	{
		if (m_DropboxFS==null)
		{
			m_DropboxFS = new DropboxFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_DropboxFS.initAsync(m_MessageHandler, MSG_BROWSE_POST_UPDATE, MSG_BROWSE_POST_UPDATE);
			m_DropboxFS.registeDeleteCallback(MSG_DELETE_FINISHED);
			m_DropboxFS.connectInit("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		}
		launchDropboxAuthActivity();
	}

	/**
	 * Always replaces m_DropboxFS with a fresh instance before asking peekConnection whether a
	 * session can be reached.
	 */
	private final boolean goTestDropboxConnection()
	{
		m_DropboxFS = new DropboxFS(m_FileWraper, mZeroInterface, mErrorMessage);
		m_DropboxFS.initAsync(m_MessageHandler, MSG_BROWSE_POST_UPDATE, MSG_BROWSE_POST_UPDATE);
		m_DropboxFS.registeDeleteCallback(MSG_DELETE_FINISHED);
		return m_DropboxFS.peekConnection(this);
	}

	/**
	 * Rebuilds the Samba account list from AccountDB and shows the mode's info text in the path
	 * bar.
	 */
	private final void goSambaMode()
	{
		m_FileWraper.cleanAll();
		mCurrentElement.szAccountType = "smb://";
		int nAccountNum = mDBAccount.getNum();
		showSearchBar(false);
		setMultiSelected(false);
		if (nAccountNum>0)
		{
			AccountDB.AccountInfo temp[] = new AccountDB.AccountInfo[nAccountNum];
			mDBAccount.readALL(temp);
			for (int i=0; i<nAccountNum; ++i)
			{
				if (temp[i].m_type.indexOf("smb://")==0)
				{
					m_FileWraper.addItem(new UniversalElement(temp[i].m_name,
							"" + temp[i].m_id,
							"",
							2,
							0L,
							"TYPE_SAMBA_ACCOUNT"));
				}

			}
			m_FileWraper.updateWidget();
			m_FileWraper.setClipBoardIndex(m_FileWraper.getClickedItem());
		}
		m_FileContentImageAdapter.resetIconViewList();
		m_FileWraper.updateFileContent();
		if (mCurrentElement!=null)
		{
			String info = getString(R.string.samba_mode_info);
			UniversalElement element = new UniversalElement();
			element.path = info;
			setCurrentPath(element);
		}
		resetToolbar(ToolBarStyle.TB_ACCOUNT);

	}

	/**
	 * The app broadcasts go to mExplorerReceiver; storage mount and removal broadcasts go to
	 * mMediaStatusReceiver.
	 */
	private final void initExplorerReceiver()
	{
		final IntentFilter filter = new IntentFilter();
		filter.addAction("valrevio.fileexplorer.gui.broadcast.dlna.update");
		filter.addAction("valrevio.fileexplorer.gui.broadcast.dropbox_auth.success");
		filter.addAction("valrevio.fileexplorer.gui.broadcast.dropbox_auth.failure");
		registerReceiver(mExplorerReceiver, filter);

		final IntentFilter filterMedia = new IntentFilter();
		filterMedia.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filterMedia.addAction(Intent.ACTION_MEDIA_EJECT);// sd card removed
		filterMedia.addAction(Intent.ACTION_MEDIA_REMOVED);
		filterMedia.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filterMedia.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Storage broadcasts carry file URIs, so the filter needs the "file" scheme to match them.
		filterMedia.addDataScheme("file");
		registerReceiver(mMediaStatusReceiver, filterMedia);
	}

	private final void goDLNAMode()
	{
		m_FileWraper.cleanAll();
		mCurrentElement = new UniversalElement();
		mCurrentElement.szAccountType = "dlna://";
		mCurrentElement.path = "dlna://";
		showSearchBar(false);
		setMultiSelected(false);
		// The DLNA source is created once and keeps its listener across visits.
		if (m_DlnaFS==null)
		{
			m_DlnaFS = new DlnaFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_DlnaFS.initAsync(m_MessageHandler, MSG_UPDATE_DLNA_CONTENT_SUCCESS, MSG_UPDATE_DLNA_CONTENT_FAILURE);
		}
		m_DlnaFS.beginHostListener();
		m_FileContentImageAdapter.resetIconViewList();
		m_FileWraper.updateFileContent();
		String info = getString(R.string.dlna_mode_info);
		mCurrentElement.path = info;
		setCurrentPath(mCurrentElement);
		resetToolbar(ToolBarStyle.TB_ACCOUNT);
	}

	private final void leaveDLNAMode()
	{
		if (m_DlnaFS!=null)
			m_DlnaFS.stopHostListener();
	}
    enum ToolBarStyle{
        TB_NORMAL
        , TB_VIEW_ARCHIVE
        , TB_ACCOUNT
        , TB_DROPBOX_CONNECTED
        , TB_DROPBOX_NOT_CONNECTED
    }

    private void unregisteExplorerReceiver() {
        if (mExplorerReceiver != null) {
            unregisterReceiver(mExplorerReceiver);
        }
    }

    private void goFtpMode() {
        mCurrentElement.szAccountType = "ftp://";
        m_FileWraper.cleanAll();
        showSearchBar(false);
        setMultiSelected(false);

        int nAccountNum = mDBAccount.getNum();
        if (nAccountNum > 0) {
            AccountDB.AccountInfo[] temp = new AccountDB.AccountInfo[nAccountNum];
            mDBAccount.readALL(temp);

            for (int i=0; i < nAccountNum; i++) {
                if (temp[i].m_type.indexOf("ftp://") == 0) {
                    m_FileWraper.addItem(new UniversalElement(temp[i].m_name,
                            "" + temp[i].m_id,
                            "",
                            2,
                            0L,
                            "TYPE_FTP_ACCOUNT"));
                }
            }
            m_FileWraper.updateWidget();
            m_FileWraper.setClipBoardIndex(m_FileWraper.getClickedItem());
        }

        m_FileContentImageAdapter.resetIconViewList();
        m_FileContentImageAdapter.notifyDataSetChanged();

        String info = this.getString(R.string.ftp_mode_info);
        mCurrentElement.path = info;
        setCurrentPath(mCurrentElement);
        resetToolbar(ToolBarStyle.TB_ACCOUNT);
    }

    private void goZipMode() {

        if (m_ZipFS == null) {
            m_ZipFS = new ZipFS(m_FileWraper, mZeroInterface, m_ZipPackager, mErrorMessage);
        }

        if (m_ZipFS != null) {
            m_ZipFS.initAsync(m_MessageHandler, MSG_BROWSE_ZIP_CONTENT_SUCCESS, MSG_BROWSE_ZIP_CONTENT_FAILURE);

            AccountDB.AccountInfo zipAccount = new AccountDB.AccountInfo();
            zipAccount.m_type = "zip://";
            UniversalElement element = zipAccount.toUniversalElement();
            browse(element, false);
        } else {
            showToastMessage(this.getString(R.string.err_msg_decompress_zip_failure)
                    , Toast.LENGTH_SHORT);
        }
    }

    /**
     * Rar counterpart of goZipMode, reporting through the rar browse codes.
     */
    private void goRarMode() {

        if (m_RarFS == null) {
            m_RarFS = new RarFS(m_FileWraper, mZeroInterface, m_RarPackager, mErrorMessage);
        }

        if (m_RarFS != null) {
            m_RarFS.initAsync(m_MessageHandler, MSG_BROWSE_RAR_CONTENT_SUCCESS, MSG_BROWSE_RAR_CONTENT_FAILURE);

            AccountDB.AccountInfo rarAccount = new AccountDB.AccountInfo();
            rarAccount.m_type = "rar://";
            UniversalElement element = rarAccount.toUniversalElement();
            browse(element, false);
        } else {
            showToastMessage(this.getString(R.string.err_msg_decompress_rar_failure)
                    , Toast.LENGTH_SHORT);
        }
    }

    /**
     * Loads element through the file system named by its account type. Remote loads are skipped
     * while one is already running, so mCurrentElement and the path bar change only when a load
     * starts. The toolbar is rebuilt and, with bHistory, the element is pushed even when the load
     * was skipped.
     */
    private boolean browse(UniversalElement element, boolean bHistory) {
        boolean result = false;
        stopThumbThread();

        if (element.szAccountType.equalsIgnoreCase("//")) {
            initFS();
            showSearchBar(true);

            if ((m_LocalFS != null) && !m_LocalFS.isUpdateRunning()) {
                mCurrentElement = element.duplicate();
                m_LocalFS.go(mCurrentElement);
                setCurrentPath(mCurrentElement);
            }
        } else if (element.szAccountType.equalsIgnoreCase("smb://")) {
            showSearchBar(false);

            if ((m_SambaFS != null) && !m_SambaFS.isUpdateRunning()) {
                // A delayed wait dialog covers slow remote loads; local loads do not show one.
                showWaitDialogDelay(true, false);

                mCurrentElement = element.duplicate();
                m_SambaFS.go(mCurrentElement);
                setCurrentPath(mCurrentElement);
            }
        } else if (element.szAccountType.equalsIgnoreCase("ftp://")) {
            showSearchBar(false);

            if ((m_ftpFS != null) && !m_ftpFS.isUpdateRunning()) {
                showWaitDialogDelay(true, false);
                mCurrentElement = element.duplicate();
                // FTP logs in again before every folder change.
                m_ftpFS.login(mCurrentElement);
                m_ftpFS.go(mCurrentElement);
                setCurrentPath(mCurrentElement);
            }
        } else if (element.szAccountType.equalsIgnoreCase("dropbox://")) {
            showSearchBar(false);

            if ((m_DropboxFS != null) && !m_DropboxFS.isUpdateRunning()) {
                showWaitDialogDelay(true, true);
                mCurrentElement = element.duplicate();
                m_DropboxFS.go(mCurrentElement);
                setCurrentPath(mCurrentElement);
            }
        } else if (element.szAccountType.equalsIgnoreCase("dlna://")) {
            showSearchBar(false);

            if ((m_DlnaFS != null) && !m_DlnaFS.isUpdateRunning()) {
                showWaitDialogDelay(true, true);
                mCurrentElement = element.duplicate();
                m_DlnaFS.go(mCurrentElement);
                setCurrentPath(mCurrentElement);
            }
        } else if (element.szAccountType.equalsIgnoreCase("zip://")) {
            // Archive browsing leaves mCurrentElement and history as they were.
            showSearchBar(false);
            m_ZipFS.go(element);
        } else if (element.szAccountType.equalsIgnoreCase("rar://")) {
            showSearchBar(false);
            m_RarFS.go(element);
        } else {
            showSearchBar(false);
        }

        if (isRootPath(element)) {
            resetToolbar(ToolBarStyle.TB_ACCOUNT);
        }
        else {
            resetToolbar(m_CurrentTBStyle);
        }

        if (bHistory) {
            addHistory(element);
        }

        return result;
    }

    /**
     * Each entry gets the elapsed time since boot in milliseconds as its id.
     */
    private void addHistory(UniversalElement element) {
        HistoryDB.HistoryElement history = new HistoryDB.HistoryElement();
        history.element = element;
        history._id = ("" + SystemClock.elapsedRealtime());
        mHistory.push(history, true);
    }

    private void removeHistoryByPathType(UniversalElement element) {
        mHistory.remove(element);
    }

    /**
     * Removes every listed element from history; a null or empty list does nothing.
     */
    private void updateHistory(ArrayList<UniversalElement> deleteList) {
        if (deleteList != null && deleteList.size() > 0) {
            for(int i=0; i<deleteList.size(); i++) {
                removeHistoryByPathType(deleteList.get(i));
            }
        }
    }

    /**
     * Returns false when pasting the clipboard into path would copy an item into itself or onto
     * itself; only local, FTP and Samba destinations are checked. Example: source "/sdcard/A" into
     * "/sdcard/A/B" is refused.
     */
    private boolean checkCopyPath(String path) {
        boolean bResult = true;
        String szFromType = "";
        String szDestType = "";

        if (m_FileWraper.getClipBoardSize() > 0) {
            UniversalElement fromElement = m_FileWraper.getClipBoardItem(0);
            szFromType = fromElement.szAccountType;

            if (mCurrentElement != null) {
                szDestType = mCurrentElement.szAccountType;
            }
        }

        switch(mCurrentBrowseMode)
        {
            case BM_LOCAL:
            case BM_FTP:
            case BM_SAMBA:
                int nNum = m_FileWraper.getClipBoardSize();
                for (int i=0; i<nNum; i++) {
                    String source = m_FileWraper.getClipBoardItem(i).path;
                    // A paste is refused when the destination is inside a copied item, at any
                    // depth, or equals it. Pasting back into an item's own parent is refused only
                    // when source and destination are on the same account type, since that would
                    // copy onto itself.
                    if (checkParent(source, path) || path.startsWith(source.endsWith("/") ? source : source + "/")) {
                        bResult = false;
                        break;
                    } else if (checkParent(path, source)) {
                        if (szFromType.equals(szDestType)) {
                            bResult = false;
                            break;
                        }
                    }
                    else {
                        if (source.equals(path)) {
                            bResult = false;
                            break;
                        }
                    }

                }
                break;
            default:
                break;
        }

        return bResult;
    }

    /**
     * True when child sits directly in parent after one trailing "/" is cut from each. Example:
     * "/a/b/" and "/a/b/c" give "/a/b" both times. A child one level under the root has an empty
     * parent part, which matches only "/".
     */
    private boolean checkParent(String parent,String child) {

        boolean bResult = false;

        if(parent.lastIndexOf("/") == parent.length()-1) {
            parent = parent.substring(0,parent.lastIndexOf("/"));
        }

        if(child.lastIndexOf("/") == child.length()-1) {
            child = child.substring(0,child.lastIndexOf("/"));
        }
        String child_parent = "";
        if(child.lastIndexOf("/") > 0)
            child_parent = child.substring(0,child.lastIndexOf("/"));

        if(parent.equals(child_parent))
            bResult = true;

        return bResult;
    }

    /**
     * Decides whether the clipboard's source type can be pasted into the current destination type.
     * Only the first clipboard item is examined. Local sources are refused when that item's
     * nAttribute is 0 or 1 or it sits directly under "/". Pasting into a Dropbox account list is
     * always refused.
     */
    public boolean checkPasteValid() {
        boolean result = false;
        String szFromType = "";
        String szDestType = "";
        UniversalElement fromElement = null;

        if (mCurrentBrowseMode == BrowseMode.BM_DROPBOX_ACCOUNT) {
            result = false;
        } else {
            if (m_FileWraper.getClipBoardSize() > 0) {
                fromElement = m_FileWraper.getClipBoardItem(0);
                szFromType = fromElement.szAccountType;
            }

            if (mCurrentElement != null) {
                szDestType = mCurrentElement.szAccountType;
            } else {
                return result;
            }

            // Dropbox accepts local or Dropbox sources; Samba and FTP accept local, FTP and Samba;
            // local accepts all four types.
            if (szDestType.equals("dropbox://")) {
                if (szFromType.equals("//") || szFromType.equals("dropbox://")) {
                    result = true;
                }

            } else if (szDestType.equals("smb://")) {
                if (szFromType.equals("//") || szFromType.equals("ftp://") || szFromType.equals("smb://")) {
                    if (szFromType.equals("//")) {
                        if ((fromElement.nAttribute == 1 || fromElement.nAttribute == 0) || fromElement.path.lastIndexOf("/") == 0)
                            result = false;
                        else
                            result = true;
                    } else {
                        result = true;
                    }
                }
            } else if (szDestType.equals("//")) {
                if (szFromType.equals("//") || szFromType.equals("smb://") || szFromType.equals("ftp://")) {
                    if (szFromType.equals("//")) {
                        if ((fromElement.nAttribute == 1 || fromElement.nAttribute == 0) || fromElement.path.lastIndexOf("/") == 0)
                            result = false;
                        else
                            result = true;
                    } else {
                        result = true;
                    }
                }
                else if (szFromType.equals("dropbox://")) {
                    result = true;
                }
            } else if (szDestType.equals("ftp://")) {
                if (szFromType.equals("//") || szFromType.equals("smb://") || szFromType.equals("ftp://")) {
                    if (szFromType.equals("//")) {
                        if ((fromElement.nAttribute == 1 || fromElement.nAttribute == 0) || fromElement.path.lastIndexOf("/") == 0)
                            result = false;
                        else
                            result = true;
                    } else {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Runs a paste into the current folder after the type and path checks. The copying file system
     * is the destination's, except that Dropbox items pasted into local storage are copied by the
     * Dropbox file system.
     */
    private void paste() {
        stopThumbThread();

        String type = "";
        if (!checkPasteValid()) {
            showToastMessage(this.getString(R.string.alert_msg_unsupported_function), Toast.LENGTH_SHORT);
        } else {
            if (mCurrentElement != null) {
                type = mCurrentElement.szAccountType;
            }

            UniversalElement currentElement = getCurrentPath();

            if (m_FileWraper.getClipBoardSize() > 0 && !checkCopyPath(currentElement.path)) {
                showToastMessage(this.getString(R.string.alert_msg_invalid_path), Toast.LENGTH_SHORT);
            } else {

                CopyStyle eStyle = checkCopyStyle();
                UniversalElement dest = currentElement.duplicate();

                // Parsed as (absolute path with no account type) or type "//".
                if (currentElement.path.indexOf("/") == 0 && type.length() < 1 || type.equalsIgnoreCase("//")) {
                    if (m_FileWraper.getClipBoardSize() > 0 && m_FileWraper.getClipBoardItem(0).path.indexOf("dropbox://") == 0) {
                        m_DropboxFS.initCopyCallback(m_MessageHandler, MSG_COPY_PROGRESS_UPDATE, MSG_COPY_FINISHED, MSG_COPY_FAILURE);
                        beginCopyThread(m_DropboxFS, eStyle, dest);
                    } else {
                        initFS();
                        beginCopyThread(m_LocalFS, eStyle, dest);
                    }
                } else if ((currentElement.path.indexOf("smb://") == 0) || (type.equalsIgnoreCase("smb://"))) {
                    beginCopyThread(m_SambaFS, eStyle, dest);
                } else if ((currentElement.path.indexOf("dropbox://") == 0) || type.equalsIgnoreCase("dropbox://")) {
                    m_DropboxFS.initCopyCallback(m_MessageHandler, MSG_COPY_PROGRESS_UPDATE, MSG_COPY_FINISHED, MSG_COPY_FAILURE);
                    beginCopyThread(m_DropboxFS, eStyle, dest);

                } else if ((currentElement.path.indexOf("ftp://") == 0) || (type.equalsIgnoreCase("ftp://"))) {
                    beginCopyThread(m_ftpFS, eStyle, dest);
                }
            }
        }
    }
    /**
     * With show true a new progress dialog replaces the old one; its finish and cancel post
     * msgFinished and msgCancel. max is cast to int, and callers pass 0 because the real total
     * arrives later. Hiding keeps the reference.
     */
    private void showProgressDialog(boolean show, long max, String szTitle
            , ZeroThread thread, Handler handler, int msgFinished, int msgCancel, String btnStr) {
        if (show) {

            mProgressDialog = new ProgressDialog(this, R.layout.progress_dialog);
            mProgressDialog.init(thread);
            mProgressDialog.init(szTitle, szTitle, "", btnStr);
            mProgressDialog.setMessage(handler, msgFinished, msgCancel);
            mProgressDialog.setMax((int) max);

            mProgressDialog.doDialog();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.hide();
            }
        }
    }

    /**
     * Starts one copy of the clipboard into dest on fs. STYLE_MOVE copies and removes the sources,
     * and STYLE_CACHE differs from a copy only in reporting through the cache finish and failure
     * codes. The file system takes its copy of the clipboard before the thread reads the sources.
     */
    private void beginCopyThread(BaseFS fs, CopyStyle style, UniversalElement dest) {
        mCopyThread = new CopyThread(this);
        fs.duplicateClipBoard();

        if (style == CopyStyle.STYLE_MOVE) {
            mCopyThread.init(mZeroInterface, fs, true);
        } else {
            mCopyThread.init(mZeroInterface, fs, false);
        }
        if (style == CopyStyle.STYLE_CACHE) {
            showProgressDialog(true, 0, this.getString(R.string.title_copy_progress), mCopyThread
                    , m_MessageHandler, MSG_REFLASH_WIDGET, MSG_COPY_INTERRUPT
                    , this.getString(R.string.btn_Cancel));
            mCopyThread.initNotification(m_MessageHandler
                    , MSG_COPY_PROGRESS_UPDATE
                    , MSG_COPY_CACHE_FINISHED
                    , MSG_COPY_CACHE_FAILURE
                    , MSG_UPDATE_COPY_PROGRESS_MAX
                    , MSG_SHOW_COPY_CONFIRM_DIALOG
                    , MSG_SHOW_COPY_ABORT_DIALOG
                    , mWakeLock);
        } else {
            showProgressDialog(true, 0, this.getString(R.string.title_copy_progress), mCopyThread
                    , m_MessageHandler, MSG_REFLASH_WIDGET, MSG_COPY_INTERRUPT
                    , this.getString(R.string.btn_Cancel));
            mCopyThread.initNotification(m_MessageHandler
                    , MSG_COPY_PROGRESS_UPDATE
                    , MSG_COPY_FINISHED
                    , MSG_COPY_FAILURE
                    , MSG_UPDATE_COPY_PROGRESS_MAX
                    , MSG_SHOW_COPY_CONFIRM_DIALOG
                    , MSG_SHOW_COPY_ABORT_DIALOG
                    , mWakeLock);
        }
        mCopyThread.resetSelectList();
        mCopyThread.addSource(m_FileWraper);
        // The breaker is shared with the explorer interface and reset before each copy.
        mBreaker.reset();
        mCopyThread.initBreaker(mBreaker);
        mCopyThread.copy(dest);
    }

    /**
     * A screen-dim wake lock keeps the screen on, dimmed, while a copy holds it.
     */
    private void initWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ZeroExplorerWakeLock_Tag");
        }
    }

    private void setWakeLock(boolean wake) {
        if (mWakeLock != null) {
            if (wake) {
                mWakeLock.acquire();
            } else {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
    }

    public boolean getLocalPathEnum(String target, ArrayList<UniversalElement> wraper) {
        target = target.replaceFirst("dropbox://", "/");
        File dirent = new File(target);

        if (!dirent.isDirectory()) {
            return false;
        } else {
            File[] child = dirent.listFiles();
            // an unreadable directory yields no list
            if (child == null) {
                child = new File[0];
            }
            // Rows of the same kind compare equal, and Arrays.sort on objects is stable, so each
            // group keeps the order listFiles returned.
            Arrays.sort(child, new Comparator<Object>() {
                public int compare(Object o1, Object o2) {
                    File f1 = (File) o1;
                    File f2 = (File) o2;
                    if (f1.isDirectory() && f2.isDirectory() ||
                            f1.isFile() && f2.isFile())
                        return 0;
                    if (f1.isFile() && f2.isDirectory())
                        return -1;
                    return +1;
                }
            });

            for (int i = 0; i < child.length; i++) {
                String pl_name = child[i].getName();
                String pl_path = child[i].getPath();
                String pl_modified = "" + child[i].lastModified();
                int pl_attribute = 3;
                long pl_size = child[i].length();
                String szType = "";
                if (child[i].isDirectory()) {
                    szType = "TYPE_FOLDER";
                } else {
                    szType = "TYPE_FILE";
                }

                UniversalElement item = new UniversalElement(pl_name,pl_path,pl_modified,pl_attribute,pl_size,szType,"//");
                wraper.add(item);
            }
            return true;
        }
    }

    /**
     * External storage when it exists, otherwise "/".
     */
    private String getHomeLocalPath() {
        String szHome = "/";
        File fdStorage = Environment.getExternalStorageDirectory();

        if (fdStorage != null && fdStorage.exists()) {
            szHome = fdStorage.getPath();
        }

        return szHome;
    }

    private String getHomePath() {
        String result = "";

        if (mConfig != null) {
            result = mConfig.readHome();

            if (result == null || result.length() < 1) {
                // With no saved home, external storage or "/" is used. When mConfig is null an
                // empty string is returned instead.
                result = getHomeLocalPath();
            }
        }

        return result;
    }
    /**
     * The saved resume folder, or storage when none is saved or the config is missing.
     */
    private String getResumeLocalPath() {
        String szResume = null;

        if (mConfig != null) {
            szResume = mConfig.readResumePath();
        }

        if (szResume == null || szResume.length() < 1) {
            szResume = getHomeLocalPath();
        }

        return szResume;
    }

    private String getCachePath() {
        String szHome = getHomeLocalPath();

        // The cache lives under a hidden folder in external storage, or at "//.valrevio/cache/"
        // when only "/" is available.
        return  szHome + "/.valrevio/cache/";
    }
    /**
     * Resolves symbolic links in the parent folders and returns the absolute path when the last
     * name is not itself a link; otherwise, or on an I/O error, path comes back unchanged.
     * Example: "/sdcard/x" whose "/sdcard" links elsewhere comes back under the link's target.
     */
    public String getRealPath(String path) {
        File canon = null;
        File canonDir;

        String result = path;

        if (path != null && path.length() >= 1) {
            File file = new File(path);

            if (file.getParent() == null) {
                canon = file;
            } else {
                try {
                    File fdParent = file.getParentFile();
                    canonDir = null;
                    if (fdParent != null) {
                        canonDir = fdParent.getCanonicalFile();
                    }
                    if (canonDir != null) {
                        canon = new File(canonDir, file.getName());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (canon != null) {
                File fdCanonical = null;

                try {
                    fdCanonical = canon.getCanonicalFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                File fdAbsolute = canon.getAbsoluteFile();

                if (fdCanonical != null && fdAbsolute != null) {
                    boolean bNotSymlink = fdCanonical.equals(fdAbsolute);

                    if (bNotSymlink) {
                        result = fdAbsolute.getPath();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Finds the storage volume that holds path: the external storage folder when path contains it,
     * otherwise the first sibling of that folder that prefixes the resolved path. Example:
     * "/storage/sdcard1/DCIM" with storage at "/storage/sdcard0" gives "/storage/sdcard1"; no
     * match gives "".
     */
    private String getStoragePath(String path) {
        String result = "";
        String realPath = getRealPath(path);

        File fdStorage = Environment.getExternalStorageDirectory();
        File fdStorageRoot = null;

        if (fdStorage != null && fdStorage.exists()) {
            String szExternalStorageDirectory = fdStorage.getPath();

            if (path.indexOf(szExternalStorageDirectory) >= 0) {
                result = szExternalStorageDirectory;
                return result;
            }
            else {
                fdStorageRoot = fdStorage.getParentFile();
            }
        }
        if (fdStorageRoot != null) {
            File[] storages = fdStorageRoot.listFiles();

            for(int i=0; storages != null && i<storages.length; i++) {
                String szStoragePath = storages[i].getPath();

                if (realPath.indexOf(szStoragePath) == 0) {
                    result = szStoragePath;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Parent of path for the current mode; other modes, and a top-level path, return path
     * unchanged.
     */
    private String getParentPath(String path) {
        String szResult = "";
        File fdTemp;

        if (path == null || path.length() < 1) {
            return szResult;
        }

        szResult = path;
        fdTemp = new File(path);

        switch(mCurrentBrowseMode) {
            case BM_LOCAL:
                if (fdTemp != null) {
                    szResult =  fdTemp.getParent();

                    if (szResult == null) szResult = path;
                }
                break;

            case BM_SAMBA:
                if (fdTemp != null) {
                    szResult =  fdTemp.getParent();

                    if (szResult == null || szResult.equals("smb:")) {
                        szResult = "smb://" + path.substring(6, path.length());
                    } else {
                        szResult = "smb://" + szResult.substring(5, szResult.length()) + "/";
                    }
                }
                break;

            case BM_FTP:
                if (fdTemp != null) {
                    szResult =  fdTemp.getParent();
                    if (szResult == null) {
                        szResult = path;
                    }
                }
                break;

            default: break;
        }

        return szResult;
    }
	/**
	 * Timer tasks run on the timer's thread, so they only post to the handler; the wait dialog
	 * opens there.
	 */
	public class LaunchWaitCursorTimer extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = MSG_SHOW_WAIT_DIALOG;
			m_MessageHandler.sendMessage(message);
		}

	}

	public class GoNextTimer extends TimerTask {

		@Override
		public void run() {
			Message message = new Message();
			message.what = MSG_GO_NEXT;
			m_MessageHandler.sendMessage(message);
		}
	}

	public class GoBackTimer extends TimerTask {

		@Override
		public void run() {
			Message message = new Message();
			message.what = MSG_GO_BACK;
			m_MessageHandler.sendMessage(message);
		}
	}

	/**
	 * Clears the back-key count when the 3 s window ends so the next press starts a new series.
	 */
	public class ResetExitConfirm extends TimerTask {

		@Override
		public void run() {
			mBackKeyPressedCnt = 0;
			mTimerExitConfirm = null;

		}

	}

	/**
	 * Only Samba modes have a root: an empty path or one with no "/" after its first character.
	 * Examples: "share" and "/share" are roots, "share/dir" is not. Other modes return false.
	 */
	private boolean isRootPath(UniversalElement element) {
		boolean bresult = false;

		switch (mCurrentBrowseMode) {
		case BM_LOCAL:
			bresult = false;
			break;
		case BM_SAMBA:
		case BM_SAMBA_ACCOUNT:
			if (element.path.length() < 1)
				bresult = true;
			else {
				if (element.path.lastIndexOf("/") > 0)
					bresult = false;
				else
					bresult = true;
			}
			break;
		case BM_FTP:
			bresult = false;
			break;
		}
		return bresult;
	}

	private void setCurrentPath(UniversalElement element) {
		showPathBar(element);
	}

	/**
	 * Returns a copy, so callers can edit it without changing mCurrentElement.
	 */
	private UniversalElement getCurrentPath() {
		return mCurrentElement.duplicate();
	}

	/**
	 * Results go to the Dropbox file system, after which this activity finishes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_DropboxFS != null) {
			m_DropboxFS.onActivityResult(requestCode, resultCode, data);
			finish();
		}
	}

	/**
	 * Each resume empties the cache folder of files fetched for opening and restarts the Dropbox
	 * API when a Dropbox source exists.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		m_FileWraper.resumeThumbnail();
		clearCacheDir(null);
		if (m_DropboxFS != null)
			m_DropboxFS.startDropboxApi(this);
	}

	/**
	 * Asks for confirmation before deleting the first clipboard account with an id. Outside the
	 * FTP and Samba account lists the type stays empty and nothing is asked.
	 */
	private void goDeleteAccount() {
		int nNum = m_FileWraper.getClipBoardSize();
		if (nNum > 0) {
			String type = "";
			switch (mCurrentBrowseMode) {
			case BM_FTP_ACCOUNT:
				type = "ftp://";
				break;
			case BM_SAMBA_ACCOUNT:
				type = "smb://";
				break;
			}
			String szAccountExist = "";
			for (int i = 0; i < nNum; i++) {
				UniversalElement accountElement = m_FileWraper.getClipBoardItem(i);
				String id = accountElement.path;
				if (id != null && id.length() > 0 && type.length() > 0) {
					szAccountExist = accountElement.name;
					break;
				}
			}
			if (szAccountExist != null && szAccountExist.length() > 0) {
				showConfirmDialog(getString(R.string.del_title), R.drawable.ic_alert, getString(R.string.account_delete_confirm, szAccountExist),
						getString(R.string.btn_delete), getString(R.string.btn_abort), MSG_ACCOUNT_DELETE_CONFIRM, 0);
			}
		}
	}

	/**
	 * Deletes only the first clipboard account with an id, then rebuilds the list of the current
	 * mode.
	 */
	private void deleteAccount() {
		int nNum = m_FileWraper.getClipBoardSize();
		if (nNum > 0) {
			String type = "";
			switch (mCurrentBrowseMode) {
			case BM_FTP_ACCOUNT:
				type = "ftp://";
				break;
			case BM_SAMBA_ACCOUNT:
				type = "smb://";
				break;
			}
			for (int i = 0; i < nNum; i++) {
				UniversalElement accountElement = m_FileWraper.getClipBoardItem(i);
				String id = accountElement.path;
				if (id != null && id.length() > 0 && type.length() > 0) {
					mDBAccount.delete(id);
					break;
				}
			}
		}

		switch (mCurrentBrowseMode) {
		case BM_FTP_ACCOUNT:
			goFtpMode();
			break;
		case BM_SAMBA_ACCOUNT:
			goSambaMode();
			break;
		}
	}

	/**
	 * Copies the account with id szLoadId through the edit dialog and returns the new name, or ""
	 * when the id is empty or the mode is not an account list.
	 */
	private String duplicateAccount(String szLoadId) {
		String szNewAccount = "";
		switch (mCurrentBrowseMode) {
		case BM_FTP_ACCOUNT:
			mFtpAccountDialog = new EditFTPDialog(this, R.layout.edit_ftp_account_dialog, mZeroInterface);
			mFtpAccountDialog.init(mDBAccount);
			mFtpAccountDialog.setMessage(m_MessageHandler, MSG_REFLASH_FTP_ACCOUNT, MSG_CLIPBOARD_ROLLBACK);
			if (szLoadId != null && szLoadId.length() > 0) {
				szNewAccount = mFtpAccountDialog.duplicateAccount(szLoadId);
			}
			break;
		case BM_SAMBA_ACCOUNT:
			mSmbAccountDialog = new EditSMBDialog(this, R.layout.edit_samba_account_dialog, mZeroInterface);
			mSmbAccountDialog.init(mDBAccount);
			mSmbAccountDialog.setMessage(m_MessageHandler, MSG_REFLASH_SAMBA_ACCOUNT, MSG_CLIPBOARD_ROLLBACK);
			if (szLoadId != null && szLoadId.length() > 0) {
				szNewAccount = mSmbAccountDialog.duplicateAccount(szLoadId);
			}
			break;
		}
		return szNewAccount;

	}

	/**
	 * An empty id opens a blank form; a non-empty one loads that account for editing.
	 */
	private void editAccount(String szLoadId) {
		switch (mCurrentBrowseMode) {
		case BM_FTP_ACCOUNT:
			newFtpAccount(szLoadId);
			break;
		case BM_SAMBA_ACCOUNT:
			newSambaAccount(szLoadId);
			break;
		}
	}

	private void newFtpAccount(String id) {
		mFtpAccountDialog = new EditFTPDialog(this, R.layout.edit_ftp_account_dialog, mZeroInterface);
		mFtpAccountDialog.init(mDBAccount);
		mFtpAccountDialog.setMessage(m_MessageHandler, MSG_REFLASH_FTP_ACCOUNT, MSG_CLIPBOARD_ROLLBACK);
		if (id != null && id.length() > 0)
			mFtpAccountDialog.load(id);
		mFtpAccountDialog.doDialog();

	}

	private void newSambaAccount(String id) {
		mSmbAccountDialog = new EditSMBDialog(this, R.layout.edit_samba_account_dialog, mZeroInterface);
		mSmbAccountDialog.init(mDBAccount);
		mSmbAccountDialog.setMessage(m_MessageHandler, MSG_REFLASH_SAMBA_ACCOUNT, MSG_CLIPBOARD_ROLLBACK);
		if (id != null && id.length() > 0)
			mSmbAccountDialog.load(id);
		mSmbAccountDialog.doDialog();

	}

	private void showAccount() {
	}

	/**
	 * Renames the first clipboard item; with an empty clipboard the dialog is built but not shown.
	 */
	private void renameDialog(BaseFS fs) {
		mRenameDialog = new RenameDialog(this, R.layout.new_folder_dialog);
		if (m_FileWraper.getClipBoardSize() > 0) {
			stopThumbThread();
			UniversalElement source = m_FileWraper.getClipBoardItem(0);
			mRenameDialog.setParam(source, fs);
			mRenameDialog.init(getString(R.string.cm_rename), "", getString(R.string.btn_OK), getString(R.string.btn_Cancel));
			mRenameDialog.registeService(mZeroInterface);
			mRenameDialog.setMessage(m_MessageHandler, MSG_RENAME_FINISHED, MSG_CLIPBOARD_ROLLBACK);
			mRenameDialog.doDialog();
		}
	}

	private String getName(UniversalElement element) {
		String sResult = "";
		if (mZeroInterface != null) {
			sResult = mZeroInterface.getName(element);
		}
		return sResult;
	}

	/**
	 * Deletes the clipboard's items. The title and prompt name the item, or give the count when
	 * more than one is selected. The file system takes its copy of the clipboard before the dialog
	 * reads it.
	 */
	private void deleteDialog(BaseFS fs) {
		mDeleteDialog = new DeleteDialog(this, R.layout.confirm_dialog);
		if (m_FileWraper.getClipBoardSize() > 0) {
			stopThumbThread();
			String source = getName(m_FileWraper.getClipBoardItem(0));
			String sz_title, sz_prompt;
			if (m_FileWraper.getClipBoardSize() > 1) {
				sz_title = getString(R.string.del_multi_select_title);
				sz_prompt = getString(R.string.del_msg_multi) + " " + m_FileWraper.getClipBoardSize() + " " + getString(R.string.del_item);
			}

			else {
				sz_prompt = getString(R.string.cm_delete) + " " + source;
				sz_title = getString(R.string.del_msg);
			}
			mDeleteDialog.registeService(mZeroInterface);

			fs.duplicateClipBoard();
			mDeleteDialog.setParam(m_FileWraper, fs);
			mDeleteDialog.setIcon(R.drawable.ic_alert);
			mDeleteDialog.init(sz_title, sz_prompt, getString(R.string.btn_OK), getString(R.string.btn_Cancel));
			mDeleteDialog.setMessage(m_MessageHandler, MSG_CLIPBOARD_ROLLBACK_UNCHECK,
					MSG_CLIPBOARD_ROLLBACK_UNCHECK);
			mDeleteDialog.setResponse(MSG_DELETE_FINISHED, MSG_DELETE_FAILURE);
			mDeleteDialog.initWaitDialog(m_MessageHandler, MSG_SHOW_DELETE_PROGRESS_DIALOG, MSG_HIDE_DELETE_PROGRESS_DIALOG);

			mDeleteDialog.registeProgressUpdateMsg(MSG_DELETE_PROGRESS_UPDATE, MSG_DELETE_COUNTING_PROGRESS_UPDATE);

			mDeleteDialog.doDialog();
		}
	}

	/******************************************************************************************************
	 * About dialog Handler
	 ******************************************************************************************************/

	private String getHyperLinkStr(String url, String title) {
		// Builds an HTML link, or "" when url or title is missing or empty.
		String szReturn = "";
		if (url != null && url.length() >= 1 && title != null && title.length() >= 1) {
			szReturn = ("<a href=\"" + url + "\">" + title + "</a>");
		}
		return szReturn;
	}

	private void showAboutDialog(boolean show) {
		// Created once; the text below is rebuilt on every call with the app and service versions.
		if (mAboutDialog == null) {
			mAboutDialog = new InformationDialog(this, R.layout.about_dialog, mErrorMessage);
			mAboutDialog.setParam(m_FileWraper, null);
			String szTemp = getString(R.string.title_about);
			szTemp += ("(" + getString(R.string.app_name) + ")");
			mAboutDialog.init(szTemp, "", "", getString(R.string.info_btn_close));
			mAboutDialog.registeService(mZeroInterface);
			mAboutDialog.setMessage(m_MessageHandler, 0, 0);

		}
		String szAbout = getString(R.string.app_name);

		try {
			String app_ver = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if (app_ver != null && app_ver.length() > 0)
				szAbout += ("\n" + getString(R.string.title_main_version) + ": " + app_ver + "\n");

			if (mZeroInterface != null) {
				String service_ver = mZeroInterface.getVersion();
				if (service_ver != null && service_ver.length() > 0)
					szAbout += (getString(R.string.title_service_version) + ":" + service_ver + "\n");
			}

		} catch (PackageManager.NameNotFoundException e) {

		}
		String szIconLibrary = "<br>";
		szIconLibrary += ("Web site  <a href=\"http://project-home.example/file-explorer.html\">project website</a>");
		szIconLibrary += ("<br><br><br>");
		szIconLibrary += ("Sites list of icon authors:<br>");
		szIconLibrary += getHyperLinkStr("http://artist-one.example/", "Artist One");
		szIconLibrary += "<br><br>";
		szIconLibrary += getHyperLinkStr("http://artist-two.example/art/icons", "Artist Two");
		szIconLibrary += "<br><br>";
		szIconLibrary += getHyperLinkStr("http://artist-three.example/", "Artist Three");
		szIconLibrary += "<br><br>";
		szIconLibrary += getHyperLinkStr("http://artist-four.example/", "Artist Four");
		szIconLibrary += "<br><br>";
		szIconLibrary += getHyperLinkStr("http://artist-five.example/", "http://artist-five.example/");
		szIconLibrary += "<br><br>";
		szIconLibrary += getHyperLinkStr("http://artist-six.example/", "http://artist-six.example/");
		szIconLibrary += "<br><br>";
		szIconLibrary += getHyperLinkStr("http://artist-seven.example/", "http://artist-seven.example/");
		szIconLibrary += "<br><br>";

		szAbout += szIconLibrary;
		mAboutDialog.updatePromptHTML(szAbout);
		mAboutDialog.setIcon(R.drawable.icon);

		if (show)
			mAboutDialog.doDialog();
		else
			mAboutDialog.hide();

	}

	// Recursively sums the sizes and file counts of a Dropbox folder into the element
	private void getDropboxFolderSize(UniversalElement target) {
		// Adds each file's size and one per file, recursing into subfolders, with one listing per
		// folder. Example: a 10 KB file plus a subfolder of two 5 KB files gives nSize 20 KB and
		// nCount 3. Callers zero both fields first because they are added to.
		if (target.type != UniversalElement.ElementType.TYPE_FILE) {
			ArrayList<UniversalElement> searchList = new ArrayList<UniversalElement>();
			m_DropboxFS.getPathEnum(target.path, searchList);
			for (int i = 0; i < searchList.size(); i++) {
				if (searchList.get(i).type == UniversalElement.ElementType.TYPE_FOLDER) {
					getDropboxFolderSize(searchList.get(i));
					target.nSize += searchList.get(i).nSize;
					target.nCount += searchList.get(i).nCount;
				} else {
					target.nSize += searchList.get(i).nSize;
					target.nCount++;
				}
			}
		}
	}

	/**
	 * id is a row index, or -1 for the whole selection. Dropbox folders are measured by listing
	 * them; other selections are summarised by the dialog.
	 */
	private void showInfoDialog(int id) {
		mInfoDialog = new InformationDialog(this, R.layout.information_dialog, mErrorMessage);
		mInfoDialog.setParam(m_FileWraper, null);
		mInfoDialog.init(getString(R.string.info_title), "", getString(R.string.info_btn_close), "");
		mInfoDialog.registeService(mZeroInterface);
		mInfoDialog.setMessage(m_MessageHandler, MSG_CLIPBOARD_ROLLBACK_UNCHECK, MSG_CLIPBOARD_ROLLBACK_UNCHECK);
		if (id >= 0) {
			UniversalElement target = m_FileWraper.getItem(id);
			if (target.path.contains("dropbox://") && (target.type == UniversalElement.ElementType.TYPE_FOLDER)) {
				target.nSize = 0;
				target.nCount = 0;
				getDropboxFolderSize(target);
			}
			mInfoDialog.updateInfor(target);
		} else {
			if (m_FileWraper.getClipBoardItem(0).path.contains("dropbox://")) {
				long size = 0;
				long count = 0;
				for (int i = 0; i < m_FileWraper.getClipBoardSize(); i++) {
					if (m_FileWraper.getClipBoardItem(i).type == UniversalElement.ElementType.TYPE_FOLDER) {
						m_FileWraper.getClipBoardItem(i).nSize = 0;
						m_FileWraper.getClipBoardItem(i).nCount = 0;
						getDropboxFolderSize(m_FileWraper.getClipBoardItem(i));
						size += m_FileWraper.getClipBoardItem(i).nSize;
						count += m_FileWraper.getClipBoardItem(i).nCount;
						Log.e("showInfoDialog", "size=" + size + " count=" + count);
					} else {
						size += m_FileWraper.getClipBoardItem(i).nSize;
						count++;
					}
				}
				int nNum = m_FileWraper.getClipBoardSize();
				String name = "Selected " + nNum + " items";
				// Totals are cast to int for the dialog.
				mInfoDialog.updateInfo(name, "", (int) size, (int) count, "", "", null);
			} else {
				mInfoDialog.updateMultiInfos();
			}
		}

		mInfoDialog.doDialog();
	}

	/**
	 * A delay below 1 sends at once; otherwise the message is queued for delay milliseconds.
	 */
	private void sendMessage(int msg, int delay) {
		if (m_MessageHandler != null) {

			if (delay < 1) {
				Message message = new Message();
				message.what = msg;
				m_MessageHandler.sendMessage(message);
			} else
				m_MessageHandler.sendEmptyMessageDelayed(msg, delay);
		}

	}

	/**
	 * Creates the local file system once; it becomes the target only when no other target is set.
	 */
	private void initFS() {
		if (m_LocalFS == null) {
			m_LocalFS = new LocalFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_LocalFS.initAsync(m_MessageHandler, MSG_BROWSE_POST_UPDATE, MSG_BROWSE_POST_UPDATE);
			if (m_TargetFS == null) {
				m_TargetFS = m_LocalFS;
			}

		}

	}

	private void showSearchBar(boolean show) {

	}

	/**
	 * Creates the search dialog and a shared wait dialog once. Every call points the search at a
	 * copy of the current folder.
	 */
	private void initSearchAgent() {
		if (m_searchAgent == null) {
			m_searchAgent = new SearchDialog(this, R.layout.search_dialog);
			m_searchAgent.init(getString(R.string.om_search), "", getString(R.string.tb_search), "");
			m_searchAgent.registeService(mZeroInterface);
			if (mWaitDialog == null) {
				mWaitDialog = new WaitDialog(this, R.layout.wait_dialog, mZeroInterface, m_MessageHandler);
				mWaitDialog.registeBackKeyCallback(MSG_WAIT_DIALOG_KEYBACK);
				mWaitDialog.init("", getString(R.string.wait_cursor_title), "", "");
			}
			m_searchAgent.setMessage(m_MessageHandler, MSG_SHOW_WAIT_DIALOG, MSG_SEARCH_RESULT_UPDATE);
		}
		UniversalElement currentElement = getCurrentPath();
		m_searchAgent.setParam(currentElement, m_FileWraper, mWaitDialog);
		m_searchAgent.doDialog();
	}

	/**
	 * History is unavailable in DLNA modes; the dialog is created once and refreshed with the
	 * current element each time.
	 */
	private void showHistoryDialog() {
		if (mCurrentBrowseMode == BrowseMode.BM_DLNA || mCurrentBrowseMode == BrowseMode.BM_DLNA_HOSTS)
			showToastMessage(getString(R.string.alert_msg_unsupported_function), Toast.LENGTH_SHORT);
		else {
			if (mHistoryDialog == null) {
				mHistoryDialog = new HistoryDialog(this, R.layout.history_dialog);
				mHistoryDialog.init(getString(R.string.history_title), "", "", "");
				mHistoryDialog.setMessage(m_MessageHandler, MSG_GO_HISTORY, 0);
				mHistoryDialog.setHistoryList(mHistory);
			}
			mHistoryDialog.update(mCurrentElement);
			mHistoryDialog.doDialog();
		}
	}

	/**
	 * Showing first hides the dialog and schedules it 600 ms later; a hide before then cancels the
	 * timer, so quick loads never show it.
	 */
	private void showWaitDialogDelay(boolean show, boolean cancelable) {
		if (m_timerWaitDialog != null) {
			m_timerWaitDialog.cancel();
			m_timerWaitDialog = null;
		}
		if (show) {
			showWaitDialog(false, cancelable);
			m_timerWaitDialog = new Timer(true);
			m_timerWaitDialog.schedule(new LaunchWaitCursorTimer(), 600);
		} else
			showWaitDialog(show, cancelable);

	}

	/**
	 * Starts the back-key reset only if none is pending.
	 */
	private void lunchResetBackExitTimer() {
		if (mTimerExitConfirm == null) {
			mTimerExitConfirm = new Timer(true);
			if (mTimerExitConfirm != null) {
				mTimerExitConfirm.schedule(new ResetExitConfirm(), CONFIRM_EXIT_DURATION);
			}
		}

	}

	/**
	 * Steps history back after delay ms once at least two entries exist, showing the target path
	 * at once. Each press moves the cursor, but a new press cancels the pending step. Example:
	 * three presses within 500 ms move back three entries and open only the last.
	 */
	private void goBackDelay(int delay) {
		if (mTimerBackDelay != null)
			mTimerBackDelay.cancel();
		// In the archive viewers back reopens the current history entry, leaving the archive.
		if (mCurrentBrowseMode == BrowseMode.BM_ZIP_VIEWER)
			goHistory(GoHistoryDirection.GO_RESUME);
		else if (mCurrentBrowseMode == BrowseMode.BM_RAR_VIEWER)
			goHistory(GoHistoryDirection.GO_RESUME);
		else {
			HistoryDB.HistoryElement record;
			int nNumHistory = mHistory.getSize();
			if (nNumHistory > 1) {

				record = mHistory.previous();
				if (record != null && record.element != null) {
					showPathBar(record.element);
				}
				mTimerBackDelay = new Timer(true);
				mTimerBackDelay.schedule(new GoBackTimer(), delay);
			}
		}
	}

	/**
	 * Forward counterpart of goBackDelay, sharing its timer; only the zip viewer reopens the
	 * current entry.
	 */
	private void goNextDelay(int delay) {
		if (mTimerBackDelay != null)
			mTimerBackDelay.cancel();
		if (mCurrentBrowseMode == BrowseMode.BM_ZIP_VIEWER)
			goHistory(GoHistoryDirection.GO_RESUME);
		else {
			HistoryDB.HistoryElement record;
			int nNumHistory = mHistory.getSize();
			if (nNumHistory > 1) {

				record = mHistory.next();
				if (record != null && record.element != null) {
					showPathBar(record.element);
				}
				mTimerBackDelay = new Timer(true);
				mTimerBackDelay.schedule(new GoNextTimer(), delay);
			}
		}
	}

	/**
	 * Keeps the dialog's present cancelable setting.
	 */
	private void showWaitDialog(boolean show) {
		boolean cancelable = true;
		if (mWaitDialog != null)
			cancelable = mWaitDialog.getCancelable();
		showWaitDialog(show, cancelable);
	}

	/**
	 * bShow shows the dialog when true and hides it when false; any pending delayed timer is
	 * cancelled first so it cannot change the dialog afterwards.
	 */
	private void showWaitDialog(boolean bShow, boolean bcancelable) 
	{
		// The wait dialog is created on first use; its back key posts MSG_WAIT_DIALOG_KEYBACK.
		if (mWaitDialog == null)
		{
			mWaitDialog = new WaitDialog(this, R.layout.wait_dialog, mZeroInterface, m_MessageHandler);
			mWaitDialog.registeBackKeyCallback(MSG_WAIT_DIALOG_KEYBACK);
			mWaitDialog.init("", getString(R.string.wait_cursor_title), "", "");
		}

		if (mWaitDialog != null)
		{
			mWaitDialog.registePluginService(mZeroInterface);

			if (m_timerWaitDialog != null)
			{
				m_timerWaitDialog.cancel();
				m_timerWaitDialog = null;
			}

			if (bShow) {
				mWaitDialog.doDialog();
			}
			else {
				mWaitDialog.hide();
			}
			mWaitDialog.setCancelable(bcancelable);
		}
	}

	/**
	 * Only a pending move gives STYLE_MOVE; everything else copies.
	 */
	private CopyStyle checkCopyStyle()
	{
		CopyStyle bresult = CopyStyle.STYLE_COPY;
		if (m_PasteStyle == CopyStyle.STYLE_COPY)
		{
			bresult = CopyStyle.STYLE_COPY;
		}
		else if	(m_PasteStyle == CopyStyle.STYLE_MOVE)
		{
			bresult = CopyStyle.STYLE_MOVE;
		}
		return bresult;
	}

	private void showAlertDialog() 
	{
		mAlertDialog = new AlertDialog(this, R.layout.alert_dialog);
		mAlertDialog.init(getString(R.string.alert_dialog_title), "", getString(R.string.btn_OK), "");
		mAlertDialog.setMessage(m_MessageHandler, 0, 0);
		mAlertDialog.alertInfo(getString(R.string.alert_dialog_info));
		mAlertDialog.doDialog();
	}

	/**
	 * The first button posts MSG_EXIT_APP; Cancel posts nothing.
	 */
	private void showExitConfirmDialog()
	{
		mConfirmDialog = new ConfirmDialog(this, R.layout.confirm_dialog_black);
		mConfirmDialog.init(getString(R.string.alert_dialog_title), "", getString(R.string.om_exit), getString(R.string.btn_Cancel));
		mConfirmDialog.setMessage(m_MessageHandler, MSG_EXIT_APP, 0);
		mConfirmDialog.setPromptMessage(getString(R.string.exit_confirm_title, getString(R.string.app_name)));
		mConfirmDialog.doDialog();
	}

	/**
	 * Builds a new confirm dialog each time, replacing mConfirmDialog; nYes and nCancel are posted
	 * by its two buttons.
	 */
	private void showConfirmDialog(String title, int icon, String prompt, String yes, String cancel, int nYes, int nCancel)
	{
		mConfirmDialog = new ConfirmDialog(this, R.layout.confirm_dialog);
		mConfirmDialog.init(title, prompt, yes, cancel);
		mConfirmDialog.setIcon(icon);
		mConfirmDialog.setMessage(m_MessageHandler, nYes, nCancel);
		mConfirmDialog.doDialog();
	}

    public void showToastMessage(String msg, int LENGTH){
    	Toast toast = new Toast(this);
		if(toast != null){
			LinearLayout toastLayout = (LinearLayout) toast.getView();
			if (toastLayout != null && toastLayout.getChildCount() > 0) {
				TextView messageTextView = (TextView) toastLayout.getChildAt(0);
				messageTextView.setTextSize(20);
			}
			Toast.makeText(FileExplorerConnectiveActivity.this, msg, LENGTH).show();
		}
    }

    /**
     * Redraws the rows from FileWraper, restores the clipboard index to the clicked row, restarts
     * thumbnails for the visible range and hides the wait dialog.
     */
    private void updateFileContent() {
		if (m_FileContentImageAdapter != null) {
			m_FileContentImageAdapter.resetIconViewList();
		}

		m_FileWraper.getFirstVisiblePos();
		if (m_FileWraper != null) {
			m_FileWraper.updateWidget();
			m_FileWraper.setClipBoardIndex(m_FileWraper.getClickedItem());
		}
		m_FileWraper.updateFileContent();

		sendMessage(MSG_BEGIN_THUMBNAIL_THREAD, 0);
		showWaitDialogDelay(false, true);
	}

    private int getAPILevel()
    {    	
    	// Parses the platform's API level from Build.VERSION.SDK.
    	return Integer.valueOf(Build.VERSION.SDK).intValue();
    }

    private void updateFileContentThumb()
	{

		{			
			m_FileWraper.updateFileContent();
			showWaitDialogDelay(false, true);
		}
	}

	// Copies the remote file into the cache directory; the cached copy is remembered in m_fdCached.
    private void openRemoteIntent(UniversalElement element)
    {
		// Unknown media types are not fetched. The cache folder is emptied first, the file is
		// copied with STYLE_CACHE, and its cached path (cache folder plus file name) is remembered
		// for MSG_COPY_CACHE_FINISHED.
		if (GlobalUtilities.getMediaType(element) != MediaType.MEDIA_UNKONW)
		{
			String szCacheDir = getCachePath();
			clearCacheDir(szCacheDir);

			UniversalElement dest = new UniversalElement();
			dest.szAccountType = "//";
			dest.path = szCacheDir;
			m_FileWraper.selectedClipBoard(m_FileWraper.getClipBoardIndex(), element);
			beginCopyThread(m_TargetFS, CopyStyle.STYLE_CACHE, dest);

			String szCachedPath = szCacheDir + GlobalUtilities.getFilename(element.path);
			m_fdCached = new File(szCachedPath);
		}
    }

    /**
     * Dropbox variant: the file is copied with STYLE_CACHE to a copy of its own element, and the
     * Dropbox callbacks are the normal copy codes, so completion goes through MSG_COPY_FINISHED.
     */
    private void openDropboxRemoteIntent(UniversalElement element)
    {
		if (GlobalUtilities.getMediaType(element) != MediaType.MEDIA_UNKONW)
		{
			String szCacheDir = getCachePath();
			clearCacheDir(szCacheDir);

			UniversalElement dest = element.duplicate();
			m_FileWraper.selectedClipBoard(m_FileWraper.getClipBoardIndex(), element);

			m_PasteStyle = CopyStyle.STYLE_COPY;
			m_DropboxFS.initCopyCallback(m_MessageHandler, MSG_COPY_PROGRESS_UPDATE, MSG_COPY_FINISHED, MSG_COPY_FAILURE);
			beginCopyThread(m_DropboxFS, CopyStyle.STYLE_CACHE, dest);

			String szCachedPath = szCacheDir + GlobalUtilities.getFilename(element.path);
			m_fdCached = new File(szCachedPath);
		}
    }

    /**
     * Opens a fetched file: archives go to their viewer, other files to a view intent when their
     * extension has a MIME type.
     */
    private void openCachedIntent(UniversalElement element)
    {
    	Uri remoteURI = Uri.parse("file://" + element.path);
		Intent targetIntent = new Intent(Intent.ACTION_VIEW, remoteURI); 
		if (GlobalUtilities.getMediaType(element) == MediaType.MEDIA_ZIP)
		{
			openLocalZip(element);
		}
		else if (GlobalUtilities.getMediaType(element) == MediaType.MEDIA_RAR)
		{
			openLocalRar(element);
		}
		else if (setMimeIntent(targetIntent, remoteURI))
		{		
			startActivity(targetIntent);
		}    	
    }

    /**
     * Opens element. DLNA http items open by URL, except photos on API level 4 or later, which
     * open as a playlist of the folder's photos. Local photos go through MediaStore, archives to
     * their viewers, and other files to a view intent when the extension is known.
     */
    public void openIntent(UniversalElement element)
	{			
		if (element != null)
		{
			m_FileWraper.pauseThumbnail();
			if (element.szAccountType.equalsIgnoreCase("dlna://"))
			{
				if (element.path.indexOf("http://") == 0 &&
					(GlobalUtilities.getMediaType(element) != MediaType.MEDIA_PHOTO || getAPILevel() < 4))
				{
					Uri remoteURI = Uri.parse(element.path);
					Intent targetIntent = new Intent(Intent.ACTION_VIEW, remoteURI); 
					if (setMimeIntent(targetIntent, remoteURI))
					{
						startActivity(targetIntent);
					}
				}
				else if (GlobalUtilities.getMediaType(element) == MediaType.MEDIA_PHOTO)
				{
					openDLNAPlaylistIntent();
				}
			}
			else if (GlobalUtilities.getMediaType(element) == MediaType.MEDIA_PHOTO)
			{
				openLocalPhotosIntent(element.path);
			}
			else if (GlobalUtilities.getMediaType(element) == MediaType.MEDIA_ZIP)
			{
				openLocalZip(element);
			}
			else if (GlobalUtilities.getMediaType(element) == MediaType.MEDIA_RAR)
			{
				openLocalRar(element);
			}
			else
			{
				Uri remoteURI = Uri.parse("file://" + element.path);
				Intent targetIntent = new Intent(Intent.ACTION_VIEW, remoteURI); 
				if (setMimeIntent(targetIntent, remoteURI))
				{
					startActivity(targetIntent);
				}
			}
		}
	}

	/**
	 * Shares a local file with a wildcard MIME type chosen by media type.
	 */
	private void sendLocalIntent(UniversalElement element)
	{
		MediaType type = GlobalUtilities.getMediaType(element);
		File fd = new File(element.path);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		switch (type)
		{
		case MEDIA_PHOTO:
			intent.setType("image/*");
			break;
		case MEDIA_VIDEO:
			intent.setType("video/*");
			break;
		case MEDIA_AUDIO:
			intent.setType("audio/*");
			break;
		default:
			intent.setType("application/*");
			break;
		}
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fd));
		startActivity(intent);
	}

	/**
	 * Zips the clipboard items, or element alone when the clipboard is empty, and stops at the
	 * first item that cannot be added. The archive is named after element. Example:
	 * "/sdcard/Photos" gives "/sdcard/Photos.zip".
	 */
	private void compressZip(UniversalElement element)
	{
		if (m_ZipPackager != null)
		{
			boolean bAddZip = false; 
			int nSourceNum = m_FileWraper.getClipBoardSize();
			if (nSourceNum < 1 && element != null)
			{
				bAddZip = m_ZipPackager.add(element.path);
			}
			else
			{
				for (int i=0; i<nSourceNum; i++)
				{
					UniversalElement source = m_FileWraper.getClipBoardItem(i);
					bAddZip = m_ZipPackager.add(source.path);
					if (!bAddZip)
					{
						break;
					}
				}
			}
			if (bAddZip)
			{
				m_ZipPackager.registeNotifyIdentify(m_MessageHandler, MSG_ZIP_COMPRESS_UPDATE_PROGRESS, MSG_ZIP_COMPRESS_FINISHED);
				m_ArchiveThread = new ZeroArchiveThread(m_ZipPackager);
				showProgressDialog(true, 0, getString(R.string.title_zip_compressing), m_ArchiveThread, m_MessageHandler, MSG_REFLASH_WIDGET, 0, getString(R.string.btn_Cancel));
				m_ZipPackager.write(element.path+".zip");
			}
			else
			{
				String szErr = m_ZipPackager.getErrorMsg();
				if (szErr != null && szErr.length() > 0)
				{
					mErrorMessage.showErrorMessage(szErr);
				}
				else
				{
					mErrorMessage.showErrorMessage(getString(R.string.err_msg_compress_zip_failure));
				}
			}
		}
	}

	/**
	 * Extracts a zip into the folder the packager derives from its path; progress and finish
	 * arrive as MSG_ZIP_DECOMPRESS_* and the dialog's Cancel posts the interrupt code.
	 */
	private void decompressZip(UniversalElement element)
	{
		if (m_ZipPackager != null)
		{
			String decompressPath = m_ZipPackager.generageDecompressPath(element.path);
			if (decompressPath != null && decompressPath.length() > 0)
			{
				m_ZipPackager.registeDecompressNotifyIdentify(m_MessageHandler, MSG_ZIP_DECOMPRESS_UPDATE_PROGRESS, MSG_ZIP_DECOMPRESS_FINISHED);
				boolean bOpenZip = m_ZipPackager.decompress(element.path, decompressPath);
				if (bOpenZip)
				{
					m_ArchiveThread = new ZeroArchiveThread(m_ZipPackager);
					showProgressDialog(true, 0, getString(R.string.title_zip_decompressing), m_ArchiveThread, m_MessageHandler, MSG_REFLASH_WIDGET, MSG_ZIP_DECOMPRESS_INTERRUPT, getString(R.string.btn_Cancel));
				}
				else
				{
					String szErr = m_ZipPackager.getErrorMsg();
					if (szErr != null && szErr.length() > 0)
					{
						String szMsg = "Open zip failure!! [" + szErr + "]";
						showToastMessage(szMsg, Toast.LENGTH_LONG);
					}
				}
			}
			else
			{
				showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Rar counterpart of decompressZip.
	 */
	private void decompressRar(UniversalElement element)
	{
		if (m_RarPackager != null)
		{
			String decompressPath = m_RarPackager.generageDecompressPath(element.path);
			if (decompressPath != null && decompressPath.length() > 0)
			{
				m_RarPackager.registeDecompressNotifyIdentify(m_MessageHandler, MSG_RAR_DECOMPRESS_UPDATE_PROGRESS, MSG_RAR_DECOMPRESS_FINISHED);
				boolean bOpenRar = m_RarPackager.decompress(element.path, decompressPath);
				if (bOpenRar)
				{
					m_ArchiveThread = new ZeroArchiveThread(m_RarPackager);
					showProgressDialog(true, 0, getString(R.string.title_rar_decompressing), m_ArchiveThread, m_MessageHandler, MSG_REFLASH_WIDGET, MSG_RAR_DECOMPRESS_INTERRUPT, getString(R.string.btn_Cancel));
				}
				else
				{
					String szErr = m_RarPackager.getErrorMsg();
					if (szErr != null && szErr.length() > 0)
					{
						String szMsg = "Open rar failure!! [" + szErr + "]";
						showToastMessage(szMsg, Toast.LENGTH_LONG);
					}
				}
			}
			else
			{
				showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode), Toast.LENGTH_LONG);
			}
		}
	}	

	/**
	 * Opens a zip for browsing; when its index is read the packager posts
	 * MSG_ZIP_DECOMPRESS_PREVIEW_FINISHED, which enters the zip viewer.
	 */
	private void openLocalZip(UniversalElement element)
	{
		if (m_ZipPackager != null)
		{
			boolean bOpenZip = m_ZipPackager.setTraversalArchiveFile(element.path, m_MessageHandler, MSG_ZIP_DECOMPRESS_UPDATE_PROGRESS, MSG_ZIP_DECOMPRESS_PREVIEW_FINISHED);
			if (bOpenZip)
			{
				m_ArchiveThread = new ZeroArchiveThread(m_ZipPackager);
				showProgressDialog(true, 0, getString(R.string.title_zip_compressing), m_ArchiveThread, m_MessageHandler, MSG_REFLASH_WIDGET, MSG_ZIP_DECOMPRESS_INTERRUPT, getString(R.string.btn_Cancel));
			}
			else
			{
				String szErr = m_ZipPackager.getErrorMsg();
				if (szErr != null && szErr.length() > 0)
				{
					String szMsg = "Open zip failure!! [" + szErr + "]";
					showToastMessage(szMsg, Toast.LENGTH_LONG);
				}
			}
		}
	}

	/**
	 * Rar counterpart of openLocalZip.
	 */
	private void openLocalRar(UniversalElement element)
	{
		if (m_RarPackager != null)
		{
			boolean bOpenRar = m_RarPackager.setTraversalArchiveFile(element.path, m_MessageHandler, MSG_RAR_DECOMPRESS_UPDATE_PROGRESS, MSG_RAR_DECOMPRESS_PREVIEW_FINISHED);
			if (bOpenRar)
			{
				m_ArchiveThread = new ZeroArchiveThread(m_RarPackager);
				showProgressDialog(true, 0, getString(R.string.title_rar_decompressing), m_ArchiveThread, m_MessageHandler, MSG_REFLASH_WIDGET, MSG_RAR_DECOMPRESS_INTERRUPT, getString(R.string.btn_Cancel));
			}
			else
			{
				String szErr = m_RarPackager.getErrorMsg();
				if (szErr != null && szErr.length() > 0)
				{
					String szMsg = "Open rar failure!! [" + szErr + "]";
					showToastMessage(szMsg, Toast.LENGTH_LONG);
				}
			}
		}
	}

	/**
	 * Views a local photo through its MediaStore content URI, falling back to a file URI when the
	 * store has no row for it.
	 */
	private void openLocalPhotosIntent(String path)
	{
		ContentResolver cr = getContentResolver(); 
	    Uri imageUri = MediaStore.Images.Media.getContentUri("external"); 
	    String[] projection2 = { MediaStore.Images.Media._ID }; 
	    // The path is the LIKE pattern, so "%" or "_" in a file name act as wildcards.
	    Cursor cursor = cr.query(imageUri, projection2, "_data LIKE ?", new String[] { path }, null); 
	    if (cursor.getCount() > 0) 
	    { 
	        cursor.moveToFirst(); 
	        int columnIndex = cursor.getColumnIndex(projection2[0]); 
	        long imageId = cursor.getLong(columnIndex);
	        cursor.close();
	        String content = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI+"/"+imageId;
	        Uri remoteUri = Uri.parse(content);
	        Intent intent = new Intent(Intent.ACTION_VIEW, remoteUri); 
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    setMimeIntent(intent, remoteUri);
		    startActivity(intent);
	    }
	    else
	    {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri localURI = Uri.fromFile(new File(path));
			setMimeIntent(intent, localURI);
			startActivity(intent);
	    }
	}

	/**
	 * Sends the URLs of every photo in the current DLNA folder, one per line, as the "playlist"
	 * extra.
	 */
	private void openDLNAPlaylistIntent()
	{
		int nNum = m_FileWraper.getSize();
		String szPlaylist = "";
		for (int i=0; i<nNum; i++)
		{
			UniversalElement element = m_FileWraper.getItem(i);
			if (GlobalUtilities.getMediaType(element) == MediaType.MEDIA_PHOTO)
			{
				szPlaylist += element.path + "\n";
			}
		}
		if (szPlaylist.length() > 0)
		{
			Intent targetIntent = new Intent(Intent.ACTION_VIEW); 
			targetIntent.setType("image/*");                    
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			targetIntent.putExtra("oneshot", false);
			targetIntent.putExtra("playlist", szPlaylist);
			startActivity(targetIntent);
		}
	}

	/**
	 * Shares an existing local file through a chooser.
	 */
	private void openSendIntent(UniversalElement element)
	{
		File fdSend = new File(element.path);
		if (fdSend != null && fdSend.exists() && fdSend.isFile())
		{
			Intent myIntent = new Intent(Intent.ACTION_SEND);
			setMimeIntent(myIntent, element);	
			myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fdSend));
			startActivity(Intent.createChooser(myIntent, ""));
		}
	}

	/**
	 * Sets a file URI and a specific MIME type from the extension and returns false when the
	 * extension is unknown. The extension starts at the last "." of the whole path, so
	 * "/sdcard/my.dir/file" yields ".dir/file" and false.
	 */
	private boolean setMimeIntent(Intent intent, UniversalElement element)
	{
		boolean result = false;
		int nExtensionPos = element.path.lastIndexOf(".");
		if (nExtensionPos > 0)
		{
			String extension = element.path.substring(nExtensionPos);
			if (extension.length() > 0)
			{
				result = true;
				File fdOpen = new File(element.path);
				if (extension.equalsIgnoreCase(".jpg")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "image/jpg");}
				else if (extension.equalsIgnoreCase(".png")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "image/jpg");}
				else if (extension.equalsIgnoreCase(".jpeg")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "image/jpg");}
				else if (extension.equalsIgnoreCase(".avi")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "video/avi");}
				else if (extension.equalsIgnoreCase(".mov")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "video/mov");}
				else if (extension.equalsIgnoreCase(".mp4")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "video/mp4");}
				else if (extension.equalsIgnoreCase(".3gp")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "video/3gp");}
				else if (extension.equalsIgnoreCase(".flv")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "video/flv");}
				else if (extension.equalsIgnoreCase(".mp3")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "audio/mp3");}
				else if (extension.equalsIgnoreCase(".wav")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "audio/wav");}
				else if (extension.equalsIgnoreCase(".ogg")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "audio/ogg");}
				else if (extension.equalsIgnoreCase(".aac")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "audio/aac");}
				else if (extension.equalsIgnoreCase(".flac")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "audio/flac");}
				else if (extension.equalsIgnoreCase(".wmv")) 
				{intent.setDataAndType(Uri.fromFile(fdOpen), "video/wmv");}
				else
				{
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Runs every minute on the timer's thread and posts show or hide when the ad period in mConfig
	 * disagrees with the banner's state.
	 */
	public class LauchADTimer extends TimerTask
	{
		@Override
		public void run(){
			if (mConfig != null){
				boolean bLaunchAD = mConfig.checkADPeriodOvertime();

				if (bLaunchAD)
				{
					if (!m_AdManager.isShow()){

						Message message = new Message();

						message.what = MSG_SHOW_AD;

						m_MessageHandler.sendMessage(message);
					}
				}
				else
				{
					if (m_AdManager.isShow()){
						//self hide
						Message message = new Message();

						message.what = MSG_HIDE_AD;

						m_MessageHandler.sendMessage(message);
					}
				}
			}
		}
	}

	/**
	 * Sets remoteURI with a MIME type chosen from the extension of its path; returns false when
	 * the extension is unknown, and the caller then does not start the intent.
	 */
	private boolean setMimeIntent(Intent intent,Uri remoteURI){

		boolean result;

		result = false;

		String path = remoteURI.getPath();

		int nExtensionPos = path.lastIndexOf(".");

		if (nExtensionPos > 0){

			String extension = path.substring(nExtensionPos);

			if ( extension.length() > 0 ){

				result = true;

				if (extension.equalsIgnoreCase(".jpg"))
				{
					intent.setDataAndType(remoteURI, "image/*");
				}
				else if (extension.equalsIgnoreCase(".png"))
				{
					intent.setDataAndType(remoteURI, "image/*");
				}
				else if (extension.equalsIgnoreCase(".jpeg"))
				{
					intent.setDataAndType(remoteURI, "image/*");
				}
				else if (extension.equalsIgnoreCase(".avi"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".mov"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".mp4"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".3gp"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".flv"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".mp3"))
				{
					intent.setDataAndType(remoteURI, "audio/*");
				}
				else if (extension.equalsIgnoreCase(".wav"))
				{
					intent.setDataAndType(remoteURI, "audio/*");
				}
				else if (extension.equalsIgnoreCase(".ogg"))
				{
					intent.setDataAndType(remoteURI, "audio/*");
				}
				else if (extension.equalsIgnoreCase(".aac"))
				{
					intent.setDataAndType(remoteURI, "audio/*");
				}
				else if (extension.equalsIgnoreCase(".flac"))
				{
					intent.setDataAndType(remoteURI, "audio/*");
				}
				else if (extension.equalsIgnoreCase(".wtv"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".wmv"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".mpg"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".mpeg"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".asf"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".mkv"))
				{
					intent.setDataAndType(remoteURI, "video/*");
				}
				else if (extension.equalsIgnoreCase(".pdf"))
				{
					intent.setDataAndType(remoteURI, "application/pdf");
				}
				else if (extension.equalsIgnoreCase(".apk"))
				{
					intent.setDataAndType(remoteURI, "application/vnd.android.package-archive");
				}
				else if (extension.equalsIgnoreCase(".ppt"))
				{
					intent.setDataAndType(remoteURI, "application/vnd.ms-powerpoint");
				}
				else if (extension.equalsIgnoreCase(".pptx"))
				{
					intent.setDataAndType(remoteURI, "application/vnd.ms-powerpoint");
				}
				else if (extension.equalsIgnoreCase(".pot"))
				{
					intent.setDataAndType(remoteURI, "application/vnd.ms-powerpoint");
				}
				else if (extension.equalsIgnoreCase(".pps"))
				{
					intent.setDataAndType(remoteURI, "application/vnd.ms-powerpoint");
				}
				else if (extension.equalsIgnoreCase(".doc"))
				{
					intent.setDataAndType(remoteURI, "application/vnd.ms-word");
				}
				else if (extension.equalsIgnoreCase(".docx"))
				{
					intent.setDataAndType(remoteURI, "application/vnd.ms-word");
				}
				else if (extension.equalsIgnoreCase(".xls"))
				{
					intent.setDataAndType(remoteURI, "application/vnd.ms-excel");
				}
				else if (extension.equalsIgnoreCase(".xlsx"))
				{
					intent.setDataAndType(remoteURI, "application/vnd.ms-excel");
				}
				else
					result = false;
			}
		}
		return result;
	}

	/**
	 * Closes the Dropbox session and clears its selection, and stops DLNA host listening.
	 */
	private void disconnectService(){

		if (m_DropboxFS != null){

			m_DropboxFS.onDisconnect();

			cleanClipBoard();

			m_FileWraper.updateFileContent();

		}

		if (m_DlnaFS != null){

			m_DlnaFS.stopHostListener();

		}
	}

	/**
	 * Stops thumbnails and connections and empties the cache folder before finishing.
	 */
	private void goExit(){

		stopThumbThread();

		disconnectService();

		clearCacheDir(null);

		finish();
	}

	private boolean getSearchInputVisible(){

		boolean result = false;

		if ( mEditKeywords != null ){

			int visible = mEditKeywords.getVisibility();

			if ( visible == View.VISIBLE ){
				result = true;
			}
		}

		return result;
	}

	/**
	 * An empty label is passed for a button that should not be offered; the first button posts
	 * MSG_COPY_CONFIRM_FORCE and the second MSG_COPY_CONFIRM_ABORT.
	 */
	private void showCopyConfirmDialog(boolean show, boolean showReplace, boolean showAbort ){

		if ( show ){
			if (mCopyThread != null){
				String szReplace = getString(R.string.btn_replace_all);
				String szAbort = getString(R.string.btn_abort);

				if ( !showReplace ){
					szReplace = "";
				}

				if ( !showAbort ){
					szAbort = "";
				}

				String prompt = mCopyThread.getConfirmMsg();

				showConfirmDialog(
						getString(R.string.title_copy_confirm),
						R.drawable.ic_confirm,
						prompt,
						szReplace,
						szAbort,
						MSG_COPY_CONFIRM_FORCE,
						MSG_COPY_CONFIRM_ABORT );
			}
		}
		else{
			if ( mConfirmDialog != null ){				
				mConfirmDialog.hide();
			}
		}
	}

	private void showSearchDialog(){

		initSearchAgent();
	}

	private void showSearchInput( boolean bShow ){
	}

	/**
	 * Shows the app name with its version in brackets when the version can be read.
	 */
	private void updateTitle(){

		TextView tvTitle = (TextView) findViewById(R.id.tv_Titlebar);

		if (tvTitle != null)
		{
			String szTitle = getString(R.string.app_name);
			String app_ver = "";
		    try {
		    	app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

		    } catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			if ((app_ver != null) && (app_ver.length() > 0)){
				szTitle += " ("+app_ver+")";
			}

			tvTitle.setText(szTitle);
		}
	}

	/**
	 * Deletes every file below dir, recursing into subfolders; the folders themselves stay.
	 * Example: "cache/a/b.jpg" loses b.jpg, while "a" remains.
	 */
	private void emptyFolder(File dir){

		if (dir.isDirectory()) {

			String[] children = dir.list();

			// list() returns null when the directory cannot be read
			if (children != null) {
				for (int i=0; i<children.length; i++) {
					emptyFolder(new File(dir, children[i]));
				}
			}

		} else {

			dir.delete();
		}
	}

	/**
	 * Starts a media scan of an existing local path and returns true once the scanner is created.
	 */
	private boolean updateAddedMediaStore(String path){

		boolean result = false;

		if ((path != null) && (path.length() > 0))
		if ( mCurrentBrowseMode == BrowseMode.BM_LOCAL ){

			File fdMedia = new File( path );

			if ( fdMedia.exists()){

				SingleMediaScanner singleMS = new SingleMediaScanner(this, fdMedia);

				if ( singleMS != null ){

					result = true;
				}
			}
		}

		return result;
	}

	private void updateMediaStore(String path){

		// Only local paths are scanned, as in updateAddedMediaStore: in FTP mode "/" names the
		// server's folders, not this device's.
		if (path != null && mCurrentBrowseMode == BrowseMode.BM_LOCAL)
		{
			String localPath = "";

			if (path.indexOf("file://") == 0)
			{
				localPath = path;
			}
			else
			if (path.indexOf("/") == 0)
			{
				localPath = "file://" + path;
			}

			if (localPath.length() > 0)
				updateMediaStore(m_Context, localPath.substring("file://".length()));
		}
	}

	/**
	 * prepareDropboxApi starts sign-in; the outcome comes back as the broadcasts handled by
	 * ExplorerReceiver.
	 */
	private void launchDropboxAuthActivity(){

		if ( m_DropboxFS == null )
		{
			m_DropboxFS = new DropboxFS(m_FileWraper,mZeroInterface, mErrorMessage);
			m_DropboxFS.initAsync(m_MessageHandler, MSG_BROWSE_POST_UPDATE, MSG_BROWSE_POST_UPDATE);
			m_DropboxFS.registeDeleteCallback(MSG_DELETE_FINISHED);
		}

		m_DropboxFS.prepareDropboxApi(this);
	}

	/**
	 * Returns no stored key pair, so buildSession makes a session without an access token.
	 */
	private String[] getKeys()
	{
		String[] ret = null;

		return ret;
	}

	/**
	 * Builds a Dropbox session with the app key pair, adding the access token when getKeys returns
	 * one.
	 */
	private AndroidAuthSession buildSession(){

		AppKeyPair appKeyPair = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");

		AndroidAuthSession session;		

		String[] stored = getKeys();

		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, DropboxAgent.ACCESS_TYPE, accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, DropboxAgent.ACCESS_TYPE);
		}

		return session;

	}

	private void checkAppKeySetup() {
		// Check to make sure that we have a valid app key
		if ("YOUR_APP_KEY".startsWith("CHANGE") || "YOUR_APP_SECRET".startsWith("CHANGE")) {
			showToastMessage("You must apply for an app key and secret from developers.dropbox.com, and add them to the DBRoulette ap before trying it.", Toast.LENGTH_SHORT);
			finish();
			return;
		}

		// Check if the app has set up its manifest properly.
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		String scheme = "db-YOUR_APP_KEY";
		String uri = scheme + "://valrevio.fileexplorer"; 
		testIntent.setData(Uri.parse(uri));

		// Asks the package manager whether any activity handles a view intent for the built URI;
		// with none, the user is told and the activity finishes.
		PackageManager pm = getPackageManager();
		if (pm.queryIntentActivities(testIntent, 0).isEmpty()) {
			showToastMessage("URL scheme in your app's " +"manifest is not set up correctly. You should have a com.dropbox.client2.android.AuthActivity with the scheme: " + scheme, Toast.LENGTH_SHORT);
			finish();
		}
	}

    /**
     * Starts scanning path and everything below it; the scanner disconnects itself when done.
     */
    private void updateMediaStore(Context context, String path){

		File fdScan = new File( path );
		mMediaScanner = new SingleMediaScanner(context, fdScan);
    }

	/**
	 * bShow true saves the present mode and path bar text in the web view and switches to
	 * BM_WEB_VIEW; false restores both and shows the grid again.
	 */
	private void goBuffaloNasWebView( boolean bShow ){

		LinearLayout layoutFileContent = (LinearLayout) findViewById(R.id.filecontentLayout);
		LinearLayout layoutFileWeb = (LinearLayout) findViewById(R.id.fileWebViewLayout);

		if ( mFileWebService == null ){

			mFileWebService = new FileServiceWebView(this);
		}

		if ( mFileWebService != null ){
			if ( bShow ){
				layoutFileContent.setVisibility(View.INVISIBLE);
				layoutFileWeb.setVisibility(View.VISIBLE);
				mFileWebService.show("http://buffalonas.com", mCurrentBrowseMode, getPathBar());
				mCurrentBrowseMode = BrowseMode.BM_WEB_VIEW;
				showPathBar("buffalonas.com");
			}
			else{
				showPathBar(mFileWebService.getPreviousPath());
				mCurrentBrowseMode = mFileWebService.getPreviousMode();

				layoutFileContent.setVisibility(View.VISIBLE);
				layoutFileWeb.setVisibility(View.INVISIBLE);

				mFileWebService.hidePhotoBtns();
			}
		}
	}

	/**
	 * Empties cacheDir, or the default cache folder when it is null, creating the folder if it is
	 * missing.
	 */
	private void clearCacheDir( String cacheDir ){

		String szCacheDir = cacheDir;

		if ( szCacheDir == null ){

			szCacheDir = getCachePath();
		}

		File fdCacheDir = new File( szCacheDir );

		if ( fdCacheDir != null ){

			if ( !fdCacheDir.exists() ){

				fdCacheDir.mkdirs();
			}
			else{

				emptyFolder( fdCacheDir );
			}
		}
	}

	/**
	 * Posts a path bar scroll when isOverSize is true.
	 */
	private void runPathAutoScroll( boolean isOverSize ){

		if ( isOverSize ){

			sendMessage(MSG_PATH_BAR_SCROLLING, 0);
		}

	}

	/**
	 * Replaces any running ad timer with a daemon timer that first runs after 5 s and then every
	 * 60 s.
	 */
	private void launchADTimer(){

		if (mTimerLaunchAD != null){
			mTimerLaunchAD.cancel();
		}

		mTimerLaunchAD = new Timer(true);
		mTimerLaunchAD.schedule(new LauchADTimer(), mLaunchADDelay, mLaunchADChecker);
	}

	private void resizeForAD(){
	}

	/**
	 * The platform's ANDROID_ID for this device, used to read licence packets.
	 */
	private String getDeviceID(){
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Rebuilds mSupportedFuncs from the licence service. Each packet's mCode, when longer than 151
	 * characters, gives characters 23 to 150 to the reader keyed with the device id. The number
	 * written after the device id in the result is the function count, then each function's
	 * ordinal. Ordinals above 0 are kept, and a toolbar reload is posted.
	 */
	private void loadLicenceInfo(){

		mSupportedFuncs.clear();

		if (mKeyLicenceService != null) {

			ZeroLicenceObject licenceItem = null;

			try {
				licenceItem = mKeyLicenceService.getNumFunctions();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			int nNumFunc = 0;

			if (licenceItem != null) {

				String szDeviceID = getDeviceID();

				ZeroLicenceSignPacketReader reader = new ZeroLicenceSignPacketReader(szDeviceID);

				String szFrame;

				if ((licenceItem.mCode != null) && (licenceItem.mCode.length() > 151)){

					szFrame = licenceItem.mCode.substring(23, 151);

					String szNumFuncs = reader.decryptStringFrame(szFrame);

					int nBegin = szNumFuncs.indexOf( szDeviceID );

					if ( nBegin >= 0 ){

						szNumFuncs = szNumFuncs.substring(nBegin + szDeviceID.length());

						if ( szNumFuncs.length() > 0 ){
							nNumFunc = Integer.valueOf(szNumFuncs).intValue();
						}
					}
				}

				ZeroLicenceObject readPacket = null;

				for (int i = 0; i < nNumFunc; ++i) {
					try {
						readPacket = mKeyLicenceService.getFunctionPackage(i);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					if ((readPacket != null) && (readPacket.mCode != null) && (readPacket.mCode.length() > 151)){

						readPacket.mCode.substring(23, 151);

						szFrame = readPacket.mCode.substring(23, 151);

						String szFuncID = reader.decryptStringFrame(szFrame);

						int nBegin = szFuncID.indexOf( szDeviceID );

						if ( nBegin >= 0 ){

							int nFuncID = 0;

							szFuncID = szFuncID.substring(nBegin + szDeviceID.length());

							if ( szFuncID.length() > 0 ){
								nFuncID = Integer.valueOf(szFuncID).intValue();
							}

							if ( nFuncID > 0 ){

								mSupportedFuncs.add( nFuncID );
							}
						}
					}
				}

				sendMessage(1700, 0);
			}
		}
	}

	/**
	 * Sets up the banner on every call and shows or hides it, moving the grid's bottom edge to
	 * match.
	 */
	private void showAD( boolean bShow ){

		LinearLayout layoutAD = (LinearLayout) findViewById(R.id.adLayout);

		if ( layoutAD != null ){

			m_AdManager.init(this, layoutAD, null, "ca-app-pub-0000000000000000/0000000000");

			m_AdManager.startAD(m_MessageHandler, MSG_CLICK_AD_CALLBACK);

			m_AdManager.registeReceivedAD(m_MessageHandler, MSG_RELAYOUT_AD_LOADED);

			m_AdManager.detachLayout();

			if (bShow){
				layoutAD.setVisibility(View.VISIBLE);
				m_AdManager.attachAdContainer(layoutAD, null);
				m_AdManager.finishClickedStampCheck();
				m_AdManager.showAD();
		    	relayoutAdBanner(true);
			}
			else{
				m_AdManager.hideAD();
				layoutAD.setVisibility(View.INVISIBLE);
				m_AdManager.detachAdContainer();
		    	relayoutAdBanner(false);
			}

			m_AdManager.beginClickedStampCheck();
		}
	}

	/**
	 * Shrinks the grid so the banner fits below it, or restores full height. Example: screen
	 * height 1280, grid top 200, banner 100 gives a grid of 980.
	 */
	private void relayoutAdBanner( boolean bShow ){

    	GridView gvContent = (GridView) findViewById(R.id.gridView_Content);

    	if ( (gvContent != null) && (m_AdManager != null) ){

			if ( bShow ){

		    	int[] location = new int[2];

		        gvContent.getLocationOnScreen(location); //x,y

		    	int nContentTop = location[1];

				Display display = getWindowManager().getDefaultDisplay();

		    	int screenHeight = display.getHeight();

		    	int adHeight = m_AdManager.getGoogleAdHeight();

		    	int nContentHeight = screenHeight - nContentTop - adHeight;

		    	ViewGroup.LayoutParams lp = gvContent.getLayoutParams(); 
		    	lp.height = nContentHeight; 
		    	gvContent.setLayoutParams(lp);
			}
			else{

		    	ViewGroup.LayoutParams lp = gvContent.getLayoutParams(); 
		    	lp.height = ViewGroup.LayoutParams.FILL_PARENT; 
		    	gvContent.setLayoutParams(lp);
			}
    	}
    }

	private void autotest(){
	}

	/**
	 * Copies a test folder from an FTP server to FTP, Samba and local targets in turn, reusing one
	 * target element and logging each case's totals.
	 */
	private void testFromFtp(){

		String szServerIP = "192.168.1.21";

		String szUsername = "testuser";

		String szPassword = "YOUR_PASSWORD";

		String szFrom = "/test/verify/from/";

		String szDest = "/test/verify/dest/";

		String szLocalPath = "/storage/sdcard0/test/verify/dest/";

		//FTP -> FTP
		UniversalElement from = new UniversalElement();

		from.szAccountAddress = szServerIP;

		from.path = szFrom;

		from.szAccountPassword = szPassword;

		from.szAccountUser = szUsername;

		from.szAccountPort = "21";

		from.szAccountEncode = "UTF-8";

		from.szAccountType = "ftp://";

		UniversalElement to = new UniversalElement();

		to.szAccountAddress = szServerIP;

		to.path = szDest;

		to.szAccountPassword = szPassword;

		to.szAccountUser = szUsername;

		to.szAccountPort = "21";

		to.szAccountEncode = "UTF-8";

		to.szAccountType = "ftp://";

		if (m_ftpFS == null )
		{
			m_ftpFS = new FtpFS(m_FileWraper,mZeroInterface, mErrorMessage);

			m_ftpFS.initAsync(m_MessageHandler, 0, 0);
		}

		Log.d("ZeroAutoTestFramework ", "================= FTP->FTP =================");

		testCase(m_ftpFS, from, to);

		//FTP -> Samba
		to.szAccountAddress = szServerIP;

		to.path = szDest;

		to.szAccountPassword = szPassword;

		to.szAccountUser = szUsername;

		to.szAccountDomain = "WORKGROUP";

		to.szAccountType = "smb://";

		if ( m_SambaFS == null ){

			m_SambaFS = new SambaFS(m_FileWraper,mZeroInterface, mErrorMessage);

			m_SambaFS.initAsync(m_MessageHandler, 0, 0);
		}

		Log.d("ZeroAutoTestFramework ", "================= FTP->Samba =================");

		testCase(m_SambaFS, from, to);

		//FTP -> Local
		to.szAccountAddress = "";

		to.path = szLocalPath;

		to.szAccountPassword = "";

		to.szAccountUser = "";

		to.szAccountDomain = "";

		to.szAccountType = "//";

		if ( m_LocalFS == null ){

			m_LocalFS = new LocalFS(m_FileWraper, mZeroInterface, mErrorMessage);

			m_LocalFS.initAsync(m_MessageHandler, 0, 0);
		}

		Log.d("ZeroAutoTestFramework ", "================= FTP->Local =================");

		testCase(m_LocalFS, from, to);
	}

	/**
	 * Same copy checks with a Samba source, to FTP, Samba and local targets.
	 */
	private void testFromSamba() {
		String szServerIP = "192.168.1.21";
		String szUsername = "testuser";
		String szPassword = "PASSWORD_PLACEHOLDER";
		String szFrom = "/test/verify/from/";
		String szDest = "/test/verify/dest/";
		String szLocalPath = "/storage/sdcard0/test/verify/dest/";

		UniversalElement from 	= new UniversalElement();
		from.szAccountAddress	= szServerIP;
		from.path				= szFrom;
		from.szAccountPassword	= szPassword;
		from.szAccountUser      = szUsername;
		from.szAccountDomain	= "WORKGROUP";
		from.szAccountType      = "smb://";

		UniversalElement to = new UniversalElement();
		to.szAccountAddress	= szServerIP;
		to.path				= szDest;
		to.szAccountPassword= szPassword;
		to.szAccountUser    = szUsername;
		to.szAccountPort	= "21";
		to.szAccountEncode	= "UTF-8";
		to.szAccountType    = "ftp://";

		if(m_ftpFS == null) {
			m_ftpFS 					= new FtpFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_ftpFS.initAsync(m_MessageHandler, 0, 0);
		}
		Log.d("ZeroAutoTestFramework ", "================= Samba->FTP =================");
		testCase(m_ftpFS, from, to);

		to.szAccountAddress	= szServerIP;
		to.path				= szDest;
		to.szAccountPassword= szPassword;
		to.szAccountUser    = szUsername;
		to.szAccountDomain	= "WORKGROUP";
		to.szAccountType    = "smb://";

		if(m_SambaFS == null){
			m_SambaFS 					= new SambaFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_SambaFS.initAsync(m_MessageHandler, 0, 0);
		}
		Log.d("ZeroAutoTestFramework ", "================= Samba->Samba =================");
		testCase(m_SambaFS, from, to);

		to.szAccountAddress	= "";
		to.path				= szLocalPath;
		to.szAccountPassword= "";
		to.szAccountUser    = "";
		to.szAccountDomain	= "";
		to.szAccountType    = "//";

		if(m_LocalFS == null) {
			m_LocalFS 					= new LocalFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_LocalFS.initAsync(m_MessageHandler, 0, 0);
		}
		Log.d("ZeroAutoTestFramework ", "================= Samba->Local =================");
		testCase(m_LocalFS, from, to);
	}

	/**
	 * Same copy checks with a local source, to FTP, Samba and local targets.
	 */
	private void testFromLocal() {
		String szServerIP = "192.168.1.21";
		String szUsername = "testuser";
		String szPassword = "PASSWORD_PLACEHOLDER";
		String szPort	     = "21";
		String szFrom = "/storage/sdcard0/test/verify/from/";
		String szDest = "/test/verify/dest/";
		String szLocalPath = "/storage/sdcard0/test/verify/dest/";

		UniversalElement from 	= new UniversalElement();
		from.path				= szFrom;
		from.szAccountType      = "//";

		UniversalElement to = new UniversalElement();
		to.szAccountAddress	= szServerIP;
		to.path				= szDest;
		to.szAccountPassword= szPassword;
		to.szAccountUser    = szUsername;
		to.szAccountPort	= szPort;
		to.szAccountEncode	= "UTF-8";
		to.szAccountType    = "ftp://";

		if(m_ftpFS == null) {
			m_ftpFS 					= new FtpFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_ftpFS.initAsync(m_MessageHandler, 0, 0);
		}
		Log.d("ZeroAutoTestFramework ", "================= Local->FTP =================");
		testCase(m_ftpFS, from, to);

		to.szAccountAddress	= szServerIP;
		to.path				= szDest;
		to.szAccountPassword= szPassword;
		to.szAccountUser    = szUsername;
		to.szAccountDomain	= "WORKGROUP";
		to.szAccountType    = "smb://";

		if(m_SambaFS == null){
			m_SambaFS = new SambaFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_SambaFS.initAsync(m_MessageHandler, 0, 0);
		}
		Log.d("ZeroAutoTestFramework ", "================= Local->Samba =================");
		testCase(m_SambaFS, from, to);

		to.szAccountAddress	= "";
		to.path				= szLocalPath;
		to.szAccountPassword= "";
		to.szAccountUser    = "";
		to.szAccountDomain	= "";
		to.szAccountType    = "//";

		if(m_LocalFS == null){
			m_LocalFS = new LocalFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_LocalFS.initAsync(m_MessageHandler, 0, 0);
		}
		Log.d("ZeroAutoTestFramework ", "================= Local->Local =================");
		testCase(m_LocalFS, from, to);
	}

	/**
	 * Runs one copy synchronously and logs totals. It reads the source's size and count, reads and
	 * deletes the target subfolder named after the source, copies, then compares the target's
	 * totals with nSizeSource and nCountSource. Returns false when fs is null.
	 */
	private boolean testCase(BaseFS fs, UniversalElement from, UniversalElement to) {
		boolean bResult = false;
		if(fs != null) {
			m_FileWraper.cleanClipBoard();
			CopyStyle style = CopyStyle.STYLE_COPY;

			UniversalElement dest = to.duplicate();

			// The clipboard holds only the source so the file system copies just that item.
			m_FileWraper.selectedClipBoard(0, from);
			fs.duplicateClipBoard();

			long nSizeSource = 0;
			long nCountSource = 0;
			if(mZeroInterface != null) {
				ElementInfo info = new ElementInfo();
				mZeroInterface.getElementInfo(from, info, null, 0);
				nSizeSource = info.getFileSize();
				nCountSource = info.getFileCount();

				Log.d( "ZeroAutoTestFramework:"
						," peek-source    "
						+  String.format("%8d",nSizeSource) + "(size) "
						+  String.format("%8d",nCountSource) + "(count)" );
			}

			// Clean target
			if(mZeroInterface != null){
				String szTargetPath = CommonFile.appendSubFolder(to.path, from.getPathName());
				UniversalElement emptyElement = to.duplicate(szTargetPath);

				ElementInfo info = new ElementInfo();
				mZeroInterface.getElementInfo(emptyElement, info, null, 0);

				nSizeSource = info.getFileSize();
				nCountSource = info.getFileCount();

				Log.d( "ZeroAutoTestFramework:"
						," peek-target    "
						+  String.format("%8d",nSizeSource) + "(size) "
						+  String.format("%8d",nCountSource) + "(count)" );

				mZeroInterface.deleteFile(emptyElement, m_MessageHandler, MSG_DELETE_PROGRESS_UPDATE,null);

				ElementInfo infoDelete = new ElementInfo();
				mZeroInterface.getElementInfo(emptyElement, infoDelete, null, 0);
				if(infoDelete.getCount() > 0 || infoDelete.getSize() > 0){
					Log.d("ZeroAutoTestFramework:", "Wrong delete verification!");
				}

				Log.d( "ZeroAutoTestFramework:"
						," clean-target   "
						+  String.format("%8d",infoDelete.getSize()) + "(size) "
						+  String.format("%8d",infoDelete.getCount()) + "(count)" );
			}

			fs.copy(dest, mBreaker, false, 0, m_MessageHandler, MSG_COPY_PROGRESS_UPDATE);

			// confirm
			long nSizeTarget = 0;
			long nCountTarget = 0;
			if(mZeroInterface != null) {
				ElementInfo info = new ElementInfo();
				mZeroInterface.getElementInfo(to, info,null, 0);
				nSizeTarget = info.getFileSize();
				nCountTarget = info.getFileCount();

				Log.d( "ZeroAutoTestFramework:"
						," confirm-target "
						+  String.format("%8d",nSizeTarget) + "(size) "
						+  String.format("%8d",nCountTarget) + "(count)" );
			}

			if( (nSizeTarget == nSizeSource) && (nCountTarget == nCountSource) ) { bResult = true; }
		}
		return bResult;
	}

	/**
	 * Climbs nLevel parents, returning null when the chain ends first. Example:
	 * "/data/data/pkg/cache" with 2 gives "/data/data".
	 */
	public File getParent(File fd, int nLevel) {
		File result = null;
		if(fd != null) {
			for(int i=0; i<nLevel; i++) {
				if(fd != null) { fd = fd.getParentFile(); }
			}
			if(fd != null) { result = fd; }
		}
		return result;
	}

	/**
	 * True when the path lies two levels above the app's internal cache folder or three above its
	 * system cache folder. Example: external cache "/sdcard/Android/data/pkg/cache" gives
	 * "/sdcard/Android".
	 */
	public boolean checkSystemCacheZone(UniversalElement element) {
		boolean result = false;
		if(element != null) {
			if(element.path != null) {
				File fdCache = getParent(getCacheDir(), 2);
				if(fdCache != null) {
					String szPath = fdCache.getPath();
					if(szPath != null && szPath.length() > 0) {
						if(element.path.indexOf(szPath) == 0) { return true; }
					}
				}

				fdCache = getParent(getSystemCacheDir(), 3);
				if(fdCache != null) {
					String szPath = fdCache.getPath();
					if(szPath != null && szPath.length() > 0) {
						if(element.path.indexOf(szPath) == 0) { return true; }
					}
				}
			}
		}
		return result;
	}

	/**
	 * External cache on API level 8 and later, internal cache before; a null result makes
	 * getParent return null and that check is skipped.
	 */
	public File getSystemCacheDir() {
		File fdCache;

		if(getAPILevel() >= 8) {
			fdCache = getExternalCacheDir();
		}
		else {
			fdCache = getCacheDir();
		}
		return fdCache;
	}

	/**
	 * Scrolls the path bar by the text's width so the end of a long path is in view.
	 */
	public void scrollingPathBar() {
		HorizontalScrollView scrollview = (HorizontalScrollView)findViewById(R.id.scrollview_PathBar);
		int textWidth=HorizontalScroller.calculateTextWidth(m_tvPathBar, m_tvPathBar.getText().toString());
		scrollview.scrollTo(textWidth, 0);
	}

	/**
	 * Reads the OAuth token and verifier from a callback URI; a null URI gives null.
	 */
	private String[] getVerifier(Uri uri) {
		String[] tokens;
		if (uri == null) {
			tokens = null;
		}
		else {
			String token = uri.getQueryParameter("oauth_token");
			String verifier = uri.getQueryParameter("oauth_verifier");
			tokens = new String[] {token, verifier};
		}
		return tokens;
	}

	private String getDropboxToken(Uri uri) {
		return uri == null ? null : uri.getQueryParameter("oauth_token");
	}

	/**
	 * Runs on the main thread. DLNA updates become a handler message; a Dropbox success starts one
	 * link task with the ACCESS_KEY and ACCESS_SECRET extras; a failure shows a message and
	 * returns to local mode.
	 */
	private class ExplorerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null) return;
			String action = intent.getAction();
			if (action == null || action.length() <= 0) return;

			if (action.equals( "valrevio.fileexplorer.gui.broadcast.dlna.update" )) {
				sendMessage(MSG_UPDATE_DLNA_HOSTS, 0);
			}
			else if(action.equals( "valrevio.fileexplorer.gui.broadcast.dropbox_auth.success")){

				// A link task still running makes the new success broadcast be ignored.
				if(mDropboxLinkTask != null && mDropboxLinkTask.getStatus() != AsyncTask.Status.FINISHED){ return; }

				mDropboxLinkTask = new DropboxLinkTask();
				if(mDropboxLinkTask == null || intent == null)
					return;
				Bundle bData = intent.getExtras();
				if(bData == null) return;
				String key = bData.getString("ACCESS_KEY");
				String secret = bData.getString("ACCESS_SECRET");
				mDropboxLinkTask.setSecret(key, secret);
				mDropboxLinkTask.execute();
			}
			else if(action.equals( "valrevio.fileexplorer.gui.broadcast.dropbox_auth.failure" ) ) {
				showToastMessage(getString(R.string.err_msg_authentication_failure_dropbox), Toast.LENGTH_SHORT);
				sendMessage(MSG_GO_LOCAL_MODE, 0);
			}
		}
	}
	/**
	 * Links a Dropbox account off the main thread: saves the session in mConfig, stores it, links,
	 * records the account, then posts MSG_GO_DROPBOX_MODE so the screen changes on the handler
	 * thread.
	 */
	class DropboxLinkTask extends AsyncTask<Void, Integer, Boolean> {
		String mKey = "";
		String mSecret = "";
		public void setSecret(String key, String secret){
			mKey = key;
			mSecret = secret;
		}
		@Override
		protected Boolean doInBackground(Void ... params) {

			if(mConfig != null){
				mConfig.updateSessionKey(mKey);
				mConfig.updateSessionSecret(mSecret);
			}

			m_DropboxFS.storeSession(FileExplorerConnectiveActivity.this, mKey, mSecret);
			boolean connectDropbox = m_DropboxFS.setupDropboxLink(FileExplorerConnectiveActivity.this, mKey, mSecret);
			if(connectDropbox){

				DropboxAccountDB dropboxdb = new DropboxAccountDB(m_Context);
				long id = dropboxdb.create(
						m_DropboxFS.getCurrentUserName(),
						mKey,
						mSecret);
				Cursor cursor = dropboxdb.get(id);

				m_DropboxFS.onDisconnect();
				dropboxdb.close();
				cursor.close();

				sendMessage(MSG_GO_DROPBOX_MODE, 0);
			}
			return true;
		}
	}

	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mMs;
		private File mFile;
		// Scans still running, plus one for the folder walk; the last to end disconnects.
		private final AtomicInteger mPending = new AtomicInteger(1);

		public SingleMediaScanner(Context _context, File _file) {
			this.mFile = _file;
			mMs = new MediaScannerConnection(_context, this);
			mMs.connect();
		}

		/**
		 * The walk adds one per submitted file, and the extra completion call removes the walk's
		 * own count, so the last completion disconnects. Example: two files take the count from 1
		 * to 3, the walk's call makes 2, and two completions reach 0.
		 */
		public void onMediaScannerConnected() {
			scanMediaFile(this.mMs, this.mFile);
			onScanCompleted(null, null);
		}

		public void onScanCompleted(String path, Uri uri) {
			if (mPending.decrementAndGet() == 0)
				this.mMs.disconnect();
		}

		// Walks directories recursively and submits every regular file to the scanner
		private void scanMediaFile(MediaScannerConnection ms, File fdFile) {
			// Every regular file is counted before it is submitted, so the count cannot reach 0
			// while scans are still pending.
			if(fdFile.isDirectory()) {

				File[] fdFiles = fdFile.listFiles();
				if(fdFiles != null) {
					int nFilesNum = fdFiles.length;
					for(int i = 0; i<nFilesNum; i++) {
						scanMediaFile(ms, fdFiles[i]);
					}
				}
			}
			else if(fdFile.isFile()) {
				mPending.incrementAndGet();
				ms.scanFile(fdFile.getAbsolutePath(), null);
			}
		}
	}

	/**
	 * On mount, browses the mounted folder unless the broadcast carries the update-media-store
	 * extra. On removal of the volume that holds the current local folder, browses the removed
	 * volume's parent. Example: removing "/storage/sdcard1" while in "/storage/sdcard1/DCIM" opens
	 * "/storage".
	 */
	private class MediaStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					Uri uriParam = intent.getData();
					if (uriParam != null) {

						boolean bGoBrowse = true;
						Bundle bundle = intent.getExtras();
						if(bundle != null) {
							String szActionUpdateMediaStore = bundle.getString(ACTION_PARAM_NAME);
							if(szActionUpdateMediaStore != null) {
								if(szActionUpdateMediaStore.equals(ACTION_PARAM_VALUE_UPDATE_MEDIA_STORE)) {
									bGoBrowse = false;
								}
							}
						}

						if(bGoBrowse) {
							UniversalElement target = new UniversalElement();
							if (target != null) {
								target.path = uriParam.getPath();
								File fd = new File(target.path);
								if(fd != null) {
									target.name = fd.getName();
								}

								target.nAttribute = 2;
								target.type = UniversalElement.ElementType.TYPE_FOLDER;
								target.szAccountType = "//";
								browse(target, true);

							}
						}
					}
				}
				else if ( action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
						|| action.equals(Intent.ACTION_MEDIA_REMOVED) ) {
					Uri uriParam = intent.getData();

					if(uriParam != null){

						if(mCurrentElement.szAccountType == "//"){
							String removedPath = uriParam.getPath();

							String currentPath = mCurrentElement.path;

							if(currentPath.indexOf(removedPath) == 0){
								UniversalElement target = new UniversalElement();
								if (target != null) {

									File fd = new File(uriParam.getPath());
									if(fd == null) { return; }

									String szParent = fd.getParent();
									if(szParent == null || szParent.length() <= 0) {
										return;
									} else {
										target.name = fd.getName();
										target.path = szParent;
									}

									target.nAttribute = 2;
									target.type = UniversalElement.ElementType.TYPE_FOLDER;
									target.szAccountType = "//";
									browse(target, true);

								}
							}
						}
					}
				}
			}
		}
	}
}
