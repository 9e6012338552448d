package valrevio.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import valrevio.fileexplorer.db.AccountDB;
import valrevio.fileexplorer.db.AccountDB.AccountInfo;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.fs.DlnaFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.fs.FtpFS;
import valrevio.fileexplorer.fs.LocalFS;
import valrevio.fileexplorer.fs.SambaFS;
import valrevio.fileexplorer.view.filecontent.FileContentAdapter;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.view.history.HistoryDB.HistoryElement;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.UniversalElement.ElementType;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class FileExplorerConnectiveActivity extends Activity {
    enum ToolBarStyle { TB_NORMAL, TB_VIEW_ARCHIVE, TB_ACCOUNT, TB_DROPBOX_CONNECTED, TB_DROPBOX_NOT_CONNECTED }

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
    }

    // ==== View and state fields ====    

    // Adapter and item lists for content grid
    FileContentAdapter m_FileContentImageAdapter;
    GridView m_gvContentView = null;
    ArrayList<HashMap<String, Object>> m_lstImageItem;

    // File content model
    FileWraper m_FileWraper;

    // File system implementations
    LocalFS m_LocalFS;
    SambaFS m_SambaFS;
    FtpFS m_ftpFS;
    DropboxFS m_DropboxFS;
    DlnaFS m_DlnaFS;

    // Current and target file system per mode
    BrowseMode mCurrentBrowseMode;
    BaseFS m_TargetFS;

    // Remote interface and error handling
    private ZeroExplorerInterface mZeroInterface;
    ZeroErrorMessage mErrorMessage;

    // Accounts
    AccountDB mDBAccount;

    enum ViewStyle { STYLE_ICON, STYLE_LIST }

    Handler m_MessageHandler;

    /**
     * Bind toolbar and content adapters with selected view style.
     */
    private void bindAdapter(ViewStyle nStyle) {
        mToolbarImageAdapter = new MySimpleAdapter(this, mToolbarImageItems,
                R.layout.tbitem,
                new String[] {"PIC", "TITLE"},
                new int[] {R.id.tbitem_pic, R.id.tbitem_title});
        
        m_gvToolbar.setAdapter(mToolbarImageAdapter);
        
        // Both styles share the same data keys and list, so switching style rebuilds only the
        // adapter and layout. Icon style fits as many columns as the width allows, and list style
        // uses one column.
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

        // The wrapper is given the new adapter before the grid gets it, so later data changes
        // reach the adapter that is on screen.
        m_FileWraper.updateAdapter(m_FileContentImageAdapter);
        m_gvContentView.setAdapter(m_FileContentImageAdapter);
                   
        // Tap handling depends on mCurrentBrowseMode. In browsing modes a tap toggles the item's
        // check while multi-select is on. In account modes a tap connects to that account and
        // switches to the matching browsing mode.
        m_gvContentView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                showSearchInput(false);
                UniversalElement temp;
                int nItemId = (int)id;
                switch (mCurrentBrowseMode) {
                case BM_LOCAL :
                    temp = (UniversalElement)m_FileWraper.getItem((int)nItemId);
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
                    temp = (UniversalElement)m_FileWraper.getItem((int)nItemId);
                    if (getMultiSelected()) {
                        changeItemCheck(nItemId);
                    } else {
                        if (temp.type == ElementType.TYPE_FOLDER) {
                            mCurrentElement = temp.duplicate();
                            browse(mCurrentElement, true);
                        } else if (temp.type == ElementType.TYPE_FILE) {
                            UniversalElement de = (UniversalElement)m_FileWraper.getItem((int)nItemId);

                            // The copy callback is registered on every file tap, just before the
                            // open request, so the handler gets the results for this open under
                            // codes 1003, 1009 and 1010.
                            m_DropboxFS.initCopyCallback(m_MessageHandler, 1003, 1009, 1010);
                            openRemoteIntent(de);
                        }
                    }
                    break;
                case BM_DROPBOX_ACCOUNT :
                    temp = (UniversalElement)m_FileWraper.getItem((int)nItemId);
                    // The Dropbox file system is created only once and then reused. Its
                    // credentials are set by connectInit only on first creation, so later taps on
                    // other accounts reuse that first setup.
                    if (m_DropboxFS == null) {
                        m_DropboxFS = new DropboxFS(m_FileWraper,
                                                    mZeroInterface,
                                                    mErrorMessage);
                        m_DropboxFS.initAsync(m_MessageHandler, 1100, 1100);
                        m_DropboxFS.registeDeleteCallback(1025);

                        m_DropboxFS.connectInit(temp.szAccountUser,
                                                temp.szAccountPassword);
                    }
                    // Browse mode and target file system switch to Dropbox only when the link
                    // succeeds. On failure the activity stays in account mode and nothing is
                    // shown.
                    boolean bConnectDropbox = m_DropboxFS.setupDropboxLink(FileExplorerConnectiveActivity.this,
                                                                           temp.szAccountUser,
                                                                           temp.szAccountPassword);
                    if (bConnectDropbox) {
                        m_DropboxFS.storeSession(FileExplorerConnectiveActivity.this,
                                                 temp.szAccountUser,
                                                 temp.szAccountPassword);
                        // go dropbox
                        resetToolbar(ToolBarStyle.TB_DROPBOX_CONNECTED);
                        // The tapped account element is duplicated, so browsing state changes do
                        // not touch the item held by the file wrapper.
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
                        temp = (UniversalElement)m_FileWraper.getItem((int)nItemId);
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
                    UniversalElement ve = (UniversalElement)m_FileWraper.getItem(nItemId);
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
                    ve = (UniversalElement)m_FileWraper.getItem(nItemId);
                    String szID = ve.path;
                    AccountInfo ai = mDBAccount.read(szID);
                    if (ai != null) {
                        // The mode is switched to FTP before load, so any callbacks raised during
                        // load see FTP mode. It is rolled back to account mode if load fails.
                        mCurrentBrowseMode = BrowseMode.BM_FTP;
                        m_ftpFS = new FtpFS(m_FileWraper, mZeroInterface, mErrorMessage);
                        m_ftpFS.initAsync(m_MessageHandler, 1107, 1108);
                        m_TargetFS = m_ftpFS;
                        UniversalElement element = ai.toUniversalElement();
                        if (!m_ftpFS.load(element)) {
                            mCurrentBrowseMode = BrowseMode.BM_FTP_ACCOUNT;
                            CommonError err = m_ftpFS.getError();
                            // m_Context is cast to this activity type, so it must hold this
                            // activity instance.
                            String strErrMsg = ErrorMessage.getErrorMsg(err, (FileExplorerConnectiveActivity) m_Context, null);
                            showToastMessage(strErrMsg, Toast.LENGTH_LONG);
                        } else {
                            browse(element, false);
                        }
                    }
                    break;
                case BM_SAMBA_ACCOUNT :
                    ve = (UniversalElement)m_FileWraper.getItem(nItemId);
                    szID = ve.path;
                    ai = mDBAccount.read(szID);
                    if (ai != null) {
                        // Unlike FTP, m_TargetFS is assigned only after a successful login, so a
                        // failed Samba login leaves the previous target file system in place.
                        mCurrentBrowseMode = BrowseMode.BM_SAMBA;
                        m_SambaFS = new SambaFS(m_FileWraper, mZeroInterface, mErrorMessage);
                        m_SambaFS.initAsync(m_MessageHandler, 1103, 1104);
                        UniversalElement element = ai.toUniversalElement();
                        boolean bLogin = m_SambaFS.login(element);
                        if (!bLogin) {
                            mCurrentBrowseMode = BrowseMode.BM_SAMBA_ACCOUNT;
                            String strErrMsg = m_SambaFS.getErrorMsg();
                            showToastMessage(strErrMsg, Toast.LENGTH_LONG);
                        } else {
                            m_TargetFS = m_SambaFS;
                            if (m_SambaFS != null) {
                                browse(element, false);
                                // An account address without "/" is taken as a bare host rather
                                // than a path inside a share, and multi-select is turned off
                                // there. This reads mCurrentElement, so it relies on browse having
                                // set it.
                                if (mCurrentElement.szAccountAddress.indexOf("/") == -1) {
                                    setMultiSelected(false);
                                }
                            }
                            
                        }
                    }
                    break;
                case BM_DLNA :
                    if (m_DlnaFS != null) {
                        UniversalElement d = (UniversalElement)m_FileWraper.getItem(nItemId);
                        // The element is duplicated before the null test below, so a null item
                        // fails here, not at the check.
                        mCurrentElement = d.duplicate();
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
                        // While the host list is still being collected, a tap interrupts the
                        // update and queues the tapped host as a delayed target. Otherwise a fresh
                        // browse of that host starts and the copy counter is reset.
                        if (m_DlnaFS.isWaitHostList()) {
                            m_DlnaFS.interruptUpdate(true);
                            UniversalElement tt = (UniversalElement)m_FileWraper.getItem(nItemId);
                            m_DlnaFS.setUpdateDelay(tt);
                        } else {
                            m_DlnaFS.setWaitHostList(true);
                            m_DlnaFS.resetCopyCnt();
                            UniversalElement u = (UniversalElement)m_FileWraper.getItem(nItemId);
                            m_DlnaFS.go(u);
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
                // Both fields start at -1 until the first onScroll call, so an idle event before
                // any scroll passes -1 as the first index.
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
                // The scroll state is handed to the wrapper before the switch, so it knows the
                // current state whether or not the switch acts on it.
                m_FileWraper.setScrollState(scrollState);
                switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    m_gvContentView.getFirstVisiblePosition();
                    int nLastPos = m_gvContentView.getLastVisiblePosition();
                    // Thumbnail loading is paused during touch scroll and fling and resumed on
                    // idle, only for the range now visible. The first index comes from the last
                    // onScroll call, and the last index is read from the grid.
                    m_FileWraper.resumeThumbnail(nFirstItemIdx, nLastPos);
                    updateHistoryPosition(nFirstItemIdx);
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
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
    private void initDropboxFS() {
        if (m_DropboxFS == null) {
            m_DropboxFS = new DropboxFS(m_FileWraper,
                                        mZeroInterface,
                                        mErrorMessage);
            m_DropboxFS.initAsync(m_MessageHandler, 1100, 1100);
            m_DropboxFS.registeDeleteCallback(1025);
        }
        
    }
    public void goHistory(HistoryElement de) {
        UniversalElement element = de.element;
        mCurrentElement = element.duplicate();
        setMultiSelected(false);
        // The account type string selects the mode. "//" is local, and other schemes reuse
        // whatever file system object already exists. These can be null if that mode was never
        // opened this session.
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
                m_DropboxFS.initAsync(m_MessageHandler, 1100, 1100);
                m_DropboxFS.registeDeleteCallback(1025);
                m_DropboxFS.connectInit(element.szAccountUser, element.szAccountPassword);
            }
            // A link is set up only when the existing Dropbox session is not connected. A
            // successful link then forces a reconnect.
            if (!m_DropboxFS.isConnected()) {
                bConnectDropbox = m_DropboxFS.setupDropboxLink(FileExplorerConnectiveActivity.this,
                                                               element.szAccountUser,
                                                               element.szAccountPassword);
                if (bConnectDropbox) {
                    m_DropboxFS.reconnect();
                }
            }
            // With no connection and no new link, the activity falls back to local mode instead of
            // entering Dropbox.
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
     * When not connected, the tapped item's credentials are used only if the Dropbox file system
     * has to be created here. In every not-connected case, authorization is started in a separate
     * activity.
     */
    private void goDropboxItemOnCLick(int nItemId, boolean bHistory) {
        m_TargetFS = m_DropboxFS;
        UniversalElement temp = null;
        if (m_DropboxFS != null && m_DropboxFS.isConnected()) {
            if (!getMultiSelected()) {
                temp = (UniversalElement)m_FileWraper.getItem((int)nItemId);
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
                // In multi-select mode a tap always checks the item rather than toggling it.
                setCheckedItem(nItemId, true);
            }
        } else {
            if (m_DropboxFS == null) {
                m_DropboxFS = new DropboxFS(m_FileWraper,
                                            mZeroInterface,
                                            mErrorMessage);
                m_DropboxFS.initAsync(m_MessageHandler, 1100, 1100);
                m_DropboxFS.registeDeleteCallback(1025);
                temp = (UniversalElement)m_FileWraper.getItem((int)nItemId);
                m_DropboxFS.connectInit(temp.szAccountUser, temp.szAccountPassword);
            }
            launchDropboxAuthActivity();
        }
    }

    HorizontalListView m_gvToolbar = null;
    MySimpleAdapter mToolbarImageAdapter;
    ArrayList<HashMap<String, Object>> mToolbarImageItems;

    UniversalElement mCurrentElement;

    Context m_Context;
}
