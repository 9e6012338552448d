package valrevio.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import valrevio.fileexplorer.archive.RarPackager;
import valrevio.fileexplorer.archive.ZipPackager;
import valrevio.fileexplorer.db.AccountDB;
import valrevio.fileexplorer.dialog.ProgressDialog;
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
import valrevio.fileexplorer.view.filecontent.FileContentAdapter;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.view.history.HistoryDB;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class FileExplorerConnectiveActivity extends Activity {
    FileWraper m_FileWraper;
    FileContentAdapter m_FileContentImageAdapter;

    BrowseMode mCurrentBrowseMode;
    ToolBarStyle m_CurrentTBStyle;

    ExplorerReceiver mExplorerReceiver;
    ZeroErrorMessage mErrorMessage;

    FtpFS m_ftpFS;
    public enum BrowseMode {
        BM_LOCAL,				//0
        BM_ZIP_VIEWER,
        BM_RAR_VIEWER,
        BM_DROPBOX,
        BM_SAMBA,

        BM_FTP,					//5
        BM_FTP_ACCOUNT,
        BM_SAMBA_ACCOUNT,
        BM_DROPBOX_ACCOUNT,
        BM_DLNA,

        BM_DLNA_HOSTS,     //10
        BM_WEB_VIEW
    }

    enum CopyStyle{
        STYLE_COPY, STYLE_MOVE, STYLE_CACHE, STYLE_NONE
    }
    enum ToolBarStyle{
        TB_NORMAL
        , TB_VIEW_ARCHIVE
        , TB_ACCOUNT
        , TB_DROPBOX_CONNECTED
        , TB_DROPBOX_NOT_CONNECTED
    }
    CopyThread mCopyThread;

    LocalFS m_LocalFS;
    DropboxFS m_DropboxFS;
    SambaFS m_SambaFS;

    DlnaFS m_DlnaFS;

    RarFS m_RarFS;

    ZipFS m_ZipFS;

    ZipPackager m_ZipPackager;
    RarPackager m_RarPackager;

    AccountDB mDBAccount;
    FileExplorerConfig mConfig;
    ZeroThread.OperationBreaker mBreaker;

    protected PowerManager.WakeLock mWakeLock;

    ZeroHistory mHistory;

    Handler m_MessageHandler;

    UniversalElement mCurrentElement;
    private ZeroExplorerInterface mZeroInterface;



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
            // Loading runs in the background; message 1303 or 1304 is posted to m_MessageHandler
            // when it finishes.
            m_ZipFS.initAsync(m_MessageHandler, 1303, 1304);

            AccountDB.AccountInfo zipAccount = new AccountDB.AccountInfo();
            zipAccount.m_type = "zip://";
            UniversalElement element = zipAccount.toUniversalElement();
            browse(element, false);
        } else {
            showToastMessage(this.getString(R.string.err_msg_decompress_zip_failure)
                    , Toast.LENGTH_SHORT);
        }
    }

    private void goRarMode() {

        if (m_RarFS == null) {
            m_RarFS = new RarFS(m_FileWraper, mZeroInterface, m_RarPackager, mErrorMessage);
        }

        if (m_RarFS != null) {
            // Message ids 1305/1306 mirror the zip ones so the handler can tell the archive types
            // apart.
            m_RarFS.initAsync(m_MessageHandler, 1305, 1306);

            AccountDB.AccountInfo rarAccount = new AccountDB.AccountInfo();
            rarAccount.m_type = "rar://";
            UniversalElement element = rarAccount.toUniversalElement();
            browse(element, false);
        } else {
            showToastMessage(this.getString(R.string.err_msg_decompress_rar_failure)
                    , Toast.LENGTH_SHORT);
        }
    }

    private boolean browse(UniversalElement element, boolean bHistory) {
        boolean result = false;
        stopThumbThread();

        if (element.szAccountType.equalsIgnoreCase("//")) {
            initFS();
            showSearchBar(true);

            // A navigation request is ignored while a listing is still running, so mCurrentElement
            // and the shown path stay on the previous folder.
            if ((m_LocalFS != null) && !m_LocalFS.isUpdateRunning()) {
                // A duplicate is stored so that later edits by the filesystem do not change the
                // caller's element, such as a history entry.
                mCurrentElement = element.duplicate();
                m_LocalFS.go(mCurrentElement);
                setCurrentPath(mCurrentElement);
            }
        } else if (element.szAccountType.equalsIgnoreCase("smb://")) {
            showSearchBar(false);

            if ((m_SambaFS != null) && !m_SambaFS.isUpdateRunning()) {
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
                // FTP logs in again on every browse before listing.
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
            showSearchBar(false);
            // Archive modes pass the element on without storing it, so mCurrentElement still
            // points at the folder the archive was opened from.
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

        // Always returns false; callers cannot use the result to tell whether navigation happened.
        return result;
    }

    private void addHistory(UniversalElement element) {
        HistoryDB.HistoryElement history = new HistoryDB.HistoryElement();
        history.element = element;
        // Elapsed realtime gives a distinct id for each push within one boot, but it restarts on
        // reboot.
        history._id = ("" + SystemClock.elapsedRealtime());
        mHistory.push(history, true);
    }

    private void removeHistoryByPathType(UniversalElement element) {
        mHistory.remove(element);
    }

    private void updateHistory(ArrayList<UniversalElement> deleteList) {
        if (deleteList != null && deleteList.size() > 0) {
            for(int i=0; i<deleteList.size(); i++) {
                removeHistoryByPathType(deleteList.get(i));
            }
        }
    }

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
                    // A paste is refused when the destination is inside a copied item or equals
                    // it. Pasting back into an item's own parent is refused only when source and
                    // destination are on the same account type, since that would copy onto itself.
                    if (checkParent(source, path)) {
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

    private boolean checkParent(String parent,String child) {

        boolean bResult = false;

        // Trailing slashes are stripped so "/a/b/" and "/a/b" compare the same. Only the direct
        // parent is tested: "/a" is a parent of "/a/b" but not of "/a/b/c".
        if(parent.lastIndexOf("/") == parent.length()-1) {
            parent = parent.substring(0,parent.lastIndexOf("/"));
        }

        if(child.lastIndexOf("/") == child.length()-1) {
            child = child.substring(0,child.lastIndexOf("/"));
        }
        String child_parent = "";
        // A child directly under root, such as "/x", has its separator at index 0 and keeps an
        // empty parent, so checkParent("/", "/x") is false because "/" becomes "".
        if(child.lastIndexOf("/") > 0)
            child_parent = child.substring(0,child.lastIndexOf("/"));

        if(parent.equals(child_parent))
            bResult = true;

        return bResult;
    }

    public boolean checkPasteValid() {
        boolean result = false;
        String szFromType = "";
        String szDestType = "";
        UniversalElement fromElement = null;

        // Account list screens have no folder to paste into. Without a current element there is no
        // destination, so the result stays false.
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

            // Only the first clipboard item's type decides the result, so a clipboard is assumed
            // to hold items from a single account type.
            if (szDestType.equals("dropbox://")) {
                if (szFromType.equals("//") || szFromType.equals("dropbox://")) {
                    result = true;
                }

            } else if (szDestType.equals("smb://")) {
                if (szFromType.equals("//") || szFromType.equals("ftp://") || szFromType.equals("smb://")) {
                    if (szFromType.equals("//")) {
                        // Local items with attribute 0 or 1, or sitting directly under root
                        // (separator at index 0), cannot be copied to a remote or local
                        // destination.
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

            // The path check runs only when something is on the clipboard; an empty clipboard goes
            // on to start a copy thread with no sources.
            if (m_FileWraper.getClipBoardSize() > 0 && !checkCopyPath(currentElement.path)) {
                showToastMessage(this.getString(R.string.alert_msg_invalid_path), Toast.LENGTH_SHORT);
            } else {

                CopyStyle eStyle = checkCopyStyle();
                UniversalElement dest = currentElement.duplicate();

                // A path starting with "/" and no account type counts as local. Because && binds
                // tighter than ||, an explicit "//" type is enough on its own. A local destination
                // with a Dropbox source is handled by Dropbox, which downloads the items.
                if (currentElement.path.indexOf("/") == 0 && type.length() < 1 || type.equalsIgnoreCase("//")) {
                    if (m_FileWraper.getClipBoardSize() > 0 && m_FileWraper.getClipBoardItem(0).path.indexOf("dropbox://") == 0) {
                        m_DropboxFS.initCopyCallback(m_MessageHandler, 1003, 1005, 1006);
                        beginCopyThread(m_DropboxFS, eStyle, dest);
                    } else {
                        initFS();
                        beginCopyThread(m_LocalFS, eStyle, dest);
                    }
                } else if ((currentElement.path.indexOf("smb://") == 0) || (type.equalsIgnoreCase("smb://"))) {
                    beginCopyThread(m_SambaFS, eStyle, dest);
                } else if ((currentElement.path.indexOf("dropbox://") == 0) || type.equalsIgnoreCase("dropbox://")) {
                    m_DropboxFS.initCopyCallback(m_MessageHandler, 1003, 1005, 1006);
                    beginCopyThread(m_DropboxFS, eStyle, dest);

                } else if ((currentElement.path.indexOf("ftp://") == 0) || (type.equalsIgnoreCase("ftp://"))) {
                    beginCopyThread(m_ftpFS, eStyle, dest);
                }
            }
        }
    }

    ProgressDialog mProgressDialog;
    private void showProgressDialog(boolean show, long max, String szTitle
            , ZeroThread thread, Handler handler, int msgFinished, int msgCancel, String btnStr) {
        if (show) {

            // A new dialog is built for every show; hiding only affects the most recent one.
            mProgressDialog = new ProgressDialog(this, R.layout.progress_dialog);
            mProgressDialog.init(thread);
            mProgressDialog.init(szTitle, szTitle, "", btnStr);
            mProgressDialog.setMessage(handler, msgFinished, msgCancel);
            // Max is cast to int, so a size above Integer.MAX_VALUE wraps around; the copy path
            // always passes 0 here.
            mProgressDialog.setMax((int) max);

            mProgressDialog.doDialog();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.hide();
            }
        }
    }

    private void beginCopyThread(BaseFS fs, CopyStyle style, UniversalElement dest) {
        mCopyThread = new CopyThread(this);
        // The filesystem's clipboard is copied before the thread starts, so the user can change
        // the selection without changing the running copy.
        fs.duplicateClipBoard();


        if (style == CopyStyle.STYLE_MOVE) {
            mCopyThread.init(mZeroInterface, fs, true);
        } else {
            mCopyThread.init(mZeroInterface, fs, false);
        }
        // The cache style and the normal style differ only in the progress and finished message
        // ids passed to the notification (1009/1010 versus 1005/1006).
        if (style == CopyStyle.STYLE_CACHE) {
            showProgressDialog(true, 0, this.getString(R.string.title_copy_progress), mCopyThread
                    , m_MessageHandler, 1000, 1004
                    , this.getString(R.string.btn_Cancel));
            mCopyThread.initNotification(m_MessageHandler
                    , 1003
                    , 1009
                    , 1010
                    , 1029
                    , 1415
                    , 1416
                    , mWakeLock);
        } else {
            showProgressDialog(true, 0, this.getString(R.string.title_copy_progress), mCopyThread
                    , m_MessageHandler, 1000, 1004
                    , this.getString(R.string.btn_Cancel));
            mCopyThread.initNotification(m_MessageHandler
                    , 1003
                    , 1005
                    , 1006
                    , 1029
                    , 1415
                    , 1416
                    , mWakeLock);
        }
        mCopyThread.resetSelectList();
        mCopyThread.addSource(m_FileWraper);
        // The shared breaker is reset before it is handed over, so a cancel left from an earlier
        // operation does not stop this copy at once.
        mBreaker.reset();
        mCopyThread.initBreaker(mBreaker);
        mCopyThread.copy(dest);
    }


    private void initWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen on but dimmed during long
            // transfers.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ZeroExplorerWakeLock_Tag");
        }
    }

    private void setWakeLock(boolean wake) {
        if (mWakeLock != null) {
            if (wake) {
                // acquire is not reference-counted against isHeld here, so repeated wake calls
                // need as many releases, while one unwake call releases only once.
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
            // Sorting only groups files before folders; two files or two folders compare equal, so
            // names are not ordered and the order within each group follows what listFiles
            // returned, since Arrays.sort on objects is stable.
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
                // Every local entry gets attribute 3, which keeps it clear of the 0/1 values that
                // checkPasteValid rejects.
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
                // With no saved home, the resume path is used, and after that external storage or
                // "/". When mConfig is null an empty string is returned instead.
                result = getResumeLocalPath();
            }
        }

        return result;
    }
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
    public String getRealPath(String path) {
        File canon = null;
        File canonDir;

        String result = path;

        if (path != null && path.length() >= 1) {
            File file = new File(path);

            // A bare name with no parent is canonicalized as is; otherwise only the parent
            // directory is resolved first so the last component is kept by name.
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
                    // The absolute path is used only when canonical and absolute forms match,
                    // meaning the final path component is not a symlink; otherwise the caller's
                    // path is returned unchanged.
                    boolean bSymlink = fdCanonical.equals(fdAbsolute);

                    if (bSymlink) {
                        result = fdAbsolute.getPath();
                    }
                }
            }
        }

        return result;
    }

    private String getStoragePath(String path) {
        String result = "";
        String realPath = getRealPath(path);

        File fdStorage = Environment.getExternalStorageDirectory();
        File fdStorageRoot = null;

        if (fdStorage != null && fdStorage.exists()) {
            String szExternalStorageDirectory = fdStorage.getPath();

            // This test looks for the storage path anywhere in the unresolved path, not only at
            // its start, and returns before any sibling storage is checked.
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

                // Matching is by prefix on the resolved path, so the first sibling of external
                // storage whose path starts the target wins; "/storage/emulated" would also match
                // "/storage/emulated0/x".
                if (realPath.indexOf(szStoragePath) == 0) {
                    result = szStoragePath;
                    break;
                }
            }
        }

        return result;
    }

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

                    if (szResult.equals("smb:")) {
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
}
