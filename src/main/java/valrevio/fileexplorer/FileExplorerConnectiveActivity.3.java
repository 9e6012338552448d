package valrevio.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;

import valrevio.fileexplorer.archive.RarPackager;
import valrevio.fileexplorer.archive.ZipPackager;
import valrevio.fileexplorer.db.AccountDB;
import valrevio.fileexplorer.db.CacheDB;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.fs.DlnaFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.fs.LocalFS;
import valrevio.fileexplorer.view.filecontent.FileContentAdapter;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.IZeroLicenceServiceQuery;
import valrevio.fileexplorer.zeroservice.UniversalElement;

public class FileExplorerConnectiveActivity extends Activity {
	UniversalElement mCurrentElement;

    enum ViewStyle {
        STYLE_ICON, STYLE_LIST
    };

    public enum BrowseMode {
        BM_LOCAL, BM_ZIP_VIEWER, BM_RAR_VIEWER, BM_DROPBOX, BM_SAMBA, BM_FTP, BM_FTP_ACCOUNT,
        BM_SAMBA_ACCOUNT, BM_DROPBOX_ACCOUNT, BM_DLNA, BM_DLNA_HOSTS, BM_WEB_VIEW
    }

    FileContentAdapter m_FileContentImageAdapter;
    ArrayList<HashMap<String, Object>> mToolbarImageItems;

    private TextView m_tvPathBar = null;
    HorizontalListView m_gvToolbar = null;
    GridView m_gvContentView = null;

    boolean m_ToolbarMultiSelected;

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

    enum ToolBarStyle {
        TB_NORMAL, TB_VIEW_ARCHIVE, TB_ACCOUNT, TB_DROPBOX_CONNECTED, TB_DROPBOX_NOT_CONNECTED
    }

    ViewStyle m_ViewStyle;
    BrowseMode mCurrentBrowseMode;
    AdManager m_AdManager;
    FileWraper m_FileWraper;
    private IZeroLicenceServiceQuery mKeyLicenceService;
    LocalFS m_LocalFS;
    DropboxFS m_DropboxFS;
    Context m_Context;
    DlnaFS m_DlnaFS;
    BaseFS m_TargetFS;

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

    private void changeBrowseMode(BrowseMode mode) {

        if (mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW && mode != BrowseMode.BM_WEB_VIEW)
            goBuffaloNasWebView(false);

        // Moving between the DLNA host list and DLNA browsing keeps the DLNA session and only
        // resets its listener; any other target mode leaves DLNA entirely.
        if (mCurrentBrowseMode == BrowseMode.BM_DLNA_HOSTS) {

            if (mode == BrowseMode.BM_DLNA_HOSTS || mode == BrowseMode.BM_DLNA)
                m_DlnaFS.resetListener();
            else
                leaveDLNAMode();
        }

        switch (mode) {
            // BM_SAMBA, BM_FTP and BM_DLNA only adjust the web view here; they never update
            // mCurrentBrowseMode, m_TargetFS or the toolbar.
            case BM_SAMBA:

                showWebView(false);
                break;
            case BM_SAMBA_ACCOUNT:

                showWebView(false);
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

                // Dropbox browsing is the only mode shown with the web view layout visible and the
                // file content layout hidden.
                showWebView(true);

                // Re-entering Dropbox from Dropbox disconnects the old session and clears the
                // clipboard first, so no entry copied under the previous session carries over.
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

                // The path bar is only refreshed when the packager exists; onCreate always creates
                // both packagers, so this is null only if the mode is switched before onCreate
                // reaches them.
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

    CustomContextMenu mContextMenu;
    AccountDB mDBAccount;
    FileExplorerConfig mConfig;
    int mBackKeyPressedCnt;
    ZeroHistory mHistory;
    CacheDB m_ThumbnailCache;
    Handler m_MessageHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // The receiver, views and toolbar listeners are set up before the licence binding and the
        // databases, so the toolbar listener sees the views created by initGUI.
        initExplorerReceiver();
        initGUI();
        setToolBarListener();

        // A failed bind to the licence interface only shows an alert; startup continues
        // regardless.
        if (!bindZeroInterface()) {

            showAlertDialog();
        }

        m_Context = this;

        mDBAccount = new AccountDB(this);

        // m_FileWraper must already be assigned here, since onCreate never creates it before
        // registering the cache dir and the adapter.
        m_FileWraper.registeExternalCacheDir(this);

        m_ThumbnailCache = new CacheDB(this);

        mConfig = new FileExplorerConfig(this);

        // Reads the saved icon or list layout and applies it over the icon adapter that initGUI
        // bound.
        loadConfiguration(mConfig);

        mHistory = new ZeroHistory(this);

        mContextMenu = new CustomContextMenu(this, m_MessageHandler);

        showSearchBar(true);

        m_FileWraper.initAdapter(m_FileContentImageAdapter);

        sendMessage(1012, 0);

        autotest();

        launchADTimer();

        // The packagers are created only when absent, and both report toast text to
        // m_MessageHandler under message id 1802.
        if (m_ZipPackager == null) {

            m_ZipPackager = new ZipPackager();

            m_ZipPackager.registeToastMessageIdentify(m_MessageHandler, 1802);
        }

        if (m_RarPackager == null) {

            m_RarPackager = new RarPackager();

            m_RarPackager.registeToastMessageIdentify(m_MessageHandler, 1802);
        }

        initWakeLock();
    }

    /**
     * After a rotation or other configuration change the ad banner is laid out again, keeping its
     * current shown state.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (m_AdManager != null)
            relayoutAdBanner(m_AdManager.isShow());
    }

    private void loadConfiguration(FileExplorerConfig config) {

        if (config != null) {

            // The Icon default is overwritten right away by readLayout; if that returns neither
            // Icon nor List, m_ViewStyle keeps its previous value.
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

    public void onDestroy() {

        // The wake lock is released before the activity is destroyed, then the service is
        // disconnected.
        setWakeLock(false);
        super.onDestroy();

        disconnectService();
        unbindZeroInterface();
    }

    private void setToolBarListener() {

        m_gvToolbar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked position indexes mToolbarImageItems, so that list has to stay in the
                // same order as the items the toolbar shows.
                HashMap<String, Object> map = mToolbarImageItems.get(position);

                if (map != null) {
                    // Each toolbar item map carries its function under the "FUNC" key as a
                    // ZeroToolbarDispatch.TB_FUNC.
                    ZeroToolbarDispatch.TB_FUNC function = (ZeroToolbarDispatch.TB_FUNC) map.get("FUNC");
                    goToolbarClick(function);
                }
            }
        });

        mBtnGoParent.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Going to the parent folder is refused in web view and in both archive viewers;
                // every other mode posts message 1409.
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

                sendMessage(1409, 0);
            }
        });

        mBtnHistory.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW) {
                    showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode),
                            Toast.LENGTH_SHORT);
                    return;
                }

                // History back and forward are delayed by 500 ms and are refused only in web view.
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

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean res = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In web view, Back only closes the web view and does not count toward the exit
                // presses.
                if (mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW) {

                    goBuffaloNasWebView(false);

                    break;
                }

                // repeated back presses: the third one warns, the fourth one exits
                mBackKeyPressedCnt++;
                // The timer started here is expected to reset mBackKeyPressedCnt, so only back
                // presses close together lead to the exit.
                lunchResetBackExitTimer();

                // The counter is incremented before these checks: presses 1 and 2 navigate back,
                // press 3 only shows the warning, and press 4 exits.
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

                // The options menu opens and the search input is hidden; in web view the key is
                // consumed with only a toast.
                super.openOptionsMenu();
                showSearchInput(false);

                return res;
        }
        // Only keys other than Back and Menu reach the default handling.
        res = super.onKeyDown(keyCode, event);
        return res;
    }

    private void initLicenceService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getDeviceId needs the phone-state permission and can return null, for example on devices
        // without telephony; the value is passed on to ZeroToolbarDispatch unchanged.
        String szDeviceID = telephonyManager.getDeviceId();
        mToolbarDispatch = new ZeroToolbarDispatch(mKeyLicenceService, szDeviceID);
    }

    ZipPackager m_ZipPackager;
    RarPackager m_RarPackager;
    ZeroToolbarDispatch mToolbarDispatch;
    ArrayList<Integer> mSupportedFuncs;

    private boolean checkToolbarFuncSupported(ZeroToolbarDispatch.TB_FUNC func_id) {

        // Only DLNA and FTP are gated by licence; every other function is always reported as
        // supported.
        if (func_id == ZeroToolbarDispatch.TB_FUNC.DLNA || func_id == ZeroToolbarDispatch.TB_FUNC.FTP) {

            ZeroToolbarDispatch.TB_FUNC[] mFuncValues = ZeroToolbarDispatch.TB_FUNC.values();

            // mSupportedFuncs holds TB_FUNC ordinal positions, so reordering TB_FUNC changes which
            // functions count as supported. Indices at or beyond the enum size are skipped.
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

    private int calculatePixels(int dps) {

        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel; for example, 10 dp at
        // density 1.5 gives 15.5, which truncates to 15.
        int pixels = (int) (dps * scale + 0.5f);

        return pixels;
    }

    Button mBtnGoParent;
    Button mBtnHistory;
    Button mBtnHistoryNext;
    private void initGUI() {

        m_gvToolbar = (HorizontalListView) findViewById(R.id.gridView_Toolbar);
        m_gvContentView = (GridView) findViewById(R.id.gridView_Content);
        m_tvPathBar = (TextView) findViewById(R.id.tv_PathBar);

        mBtnGoParent = (Button) findViewById(R.id.btn_back);
        mBtnHistory = (Button) findViewById(R.id.btn_history);
        mBtnHistoryNext = (Button) findViewById(R.id.btn_history_next);

        // The icon adapter is bound first; loadConfiguration later switches to the saved layout.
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

                // Every change to the path bar text restarts its auto-scroll, so a long path is
                // scrolled into view.
                runPathAutoScroll(true);
            }
        });
    }
}
