package valrevio.fileexplorer;

import android.app.Activity;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import valrevio.fileexplorer.ZeroToolbarDispatch.TB_FUNC;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.fs.DlnaFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.fs.FtpFS;
import valrevio.fileexplorer.fs.LocalFS;
import valrevio.fileexplorer.fs.SambaFS;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.view.history.HistoryDB;
import valrevio.fileexplorer.zeroservice.UniversalElement;

public class FileExplorerConnectiveActivity extends Activity {

	FileWraper m_FileWraper;

	LocalFS m_LocalFS;
	FtpFS m_ftpFS;
	DropboxFS m_DropboxFS;
	SambaFS m_SambaFS;
	DlnaFS m_DlnaFS;
	BaseFS m_TargetFS;

	private TextView m_tvPathBar = null;

	enum GoHistoryDirection {
		GO_NEXT, GO_BACK, GO_RESUME
	}

	enum ToolBarStyle {
		TB_NORMAL, TB_VIEW_ARCHIVE, TB_ACCOUNT, TB_DROPBOX_CONNECTED, TB_DROPBOX_NOT_CONNECTED
	}

	public enum BrowseMode {
		BM_LOCAL, BM_ZIP_VIEWER, BM_RAR_VIEWER, BM_DROPBOX, BM_SAMBA, BM_FTP, BM_FTP_ACCOUNT,
		BM_SAMBA_ACCOUNT, BM_DROPBOX_ACCOUNT, BM_DLNA, BM_DLNA_HOSTS, BM_WEB_VIEW
	}

	enum CopyStyle {
		STYLE_COPY, STYLE_MOVE, STYLE_CACHE, STYLE_NONE
	}

	enum ViewStyle {
		STYLE_ICON, STYLE_LIST
	}

	ViewStyle m_ViewStyle;
	CopyStyle m_PasteStyle;
	BrowseMode mCurrentBrowseMode;
	ToolBarStyle m_CurrentTBStyle;

	ZeroHistory mHistory;
	UniversalElement mCurrentElement;

	MySimpleAdapter mToolbarImageAdapter;
	ArrayList<HashMap<String, Object>> mToolbarImageItems;

    /**
     * The target FS is switched to Dropbox even when the click is ignored because Dropbox is
     * disconnected or multi-select is on. The element is duplicated so later edits to
     * mCurrentElement do not change the caller's element.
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

	private void goHistory(GoHistoryDirection direction) {
		setMultiSelected(false);

		// Thumbnail loading is stopped first. Navigation is then abandoned while any FTP, Samba,
		// local or Dropbox listing is still updating.
		stopThumbThread();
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
	 * Checks stop at the first FS reporting a running update. Null filesystems count as idle.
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

	private void goParent() {
		String accountType = "";
		// Going up is ignored while the list is still scrolling or flinging.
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

			// mCurrentElement must be non-null here. Its path is overwritten before the root
			// check, so at the root it already holds the parent value returned below.
			szParentPath = getParentPath(element.path);
			mCurrentElement.path = szParentPath;

			// A null parent, or a parent equal to the current path, means the top is reached and
			// nothing is browsed.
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

					// A running listing is interrupted before the parent is asked for, so its
					// results do not land on the new location.
					if (m_DlnaFS.isUpdateRunning()) {
						m_DlnaFS.interruptUpdate(true);
					}

					szParentPath = m_DlnaFS.getParentPath(null);
					// Going up from a server's top folder returns to the host list. The path bar
					// then shows an info string instead of a path.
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
	 * The list is cleared first so repeated calls do not duplicate icons. This does not notify the
	 * adapter.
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
	 * The layout and multi-select icons reflect the current state. Every icon here passes through
	 * the support check, so some may be omitted.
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
	 * Returns false for a path that does not exist, not only for one that is read-only.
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
	 * Icon order is fixed: style-specific icons, then the mode-switch icons, then logout if
	 * allowed, then the option icons. The adapter is refreshed only after the list is rebuilt.
	 */
	private void resetToolbar(ToolBarStyle Style) {
		boolean bPasteIcon = false;

		// Paste and cancel appear only for a pending copy or move with a non-empty clipboard. In
		// local mode the current folder must also exist and be writable.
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
			
		// Falls through: both Dropbox styles build the same toolbar.
		case TB_DROPBOX_CONNECTED:
			
		case TB_DROPBOX_NOT_CONNECTED:
			
			// Logout is offered only while Dropbox is connected and the browse mode is Dropbox or
			// its account list.
			if (m_DropboxFS != null) {
				bLogout = m_DropboxFS.isConnected();
				if (mCurrentBrowseMode != BrowseMode.BM_DROPBOX && mCurrentBrowseMode != BrowseMode.BM_DROPBOX_ACCOUNT) {
					bLogout = false;
				}
			}
			
			addToolBarIcon(R.drawable.ic_new_folder, TB_FUNC.ADD, getString(R.string.tb_create));
			
			// Refresh is offered in every mode except local.
			if (mCurrentBrowseMode != BrowseMode.BM_LOCAL)
				addToolBarIcon(R.drawable.ic_refresh, TB_FUNC.REFRESH, getString(R.string.tb_refresh));
			
			if (bPasteIcon) {
					addToolBarIcon(R.drawable.ic_paste, TB_FUNC.PASTE, getString(R.string.tb_paste));
					addToolBarIcon(R.drawable.ic_cancel, TB_FUNC.CANCEL, getString(R.string.tb_cancel));
			}
			
			addToolBarIcon(R.drawable.ic_history, TB_FUNC.HISTORY, getString(R.string.tb_history));
			break;
		case TB_NORMAL:
			// DLNA modes get no create icon.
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

		mToolbarImageAdapter.notifyDataSetChanged();
	}

	/**
	 * The active mode's icon is added with NO_OP so tapping it does nothing. The other modes get
	 * their disabled icon with the switch action. The zip and web views show the local icon
	 * enabled but keep the LOCAL action, so tapping it returns to local browsing.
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

	/**
	 * Null text is ignored and the previous text stays. An empty string is shown as is.
	 */
	private void showPathBar(String szPathItem) {
		if (m_tvPathBar != null && szPathItem != null) {
			m_tvPathBar.setText(szPathItem);
		}
	}

	/**
	 * A null element leaves the bar unchanged. A null or empty display URL clears it.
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
	 * Returns the shown text, which in DLNA host mode is the info string rather than a path.
	 * Returns "" when there is no path bar.
	 */
	private String getPathBar() {
		String currentPath = "";
		if (m_tvPathBar != null) {
			currentPath = m_tvPathBar.getText().toString();
		}

		return currentPath;
	}

	/**
	 * Icons whose function fails checkToolbarFuncSupported are silently left out.
	 */
	private void addLicenceToolbarIcon(int iconID, TB_FUNC Func, String title) {
		if (checkToolbarFuncSupported(Func)) {
			addToolBarIcon(iconID, Func, title);
		}
	}

	/**
	 * The keys "PIC", "FUNC" and "TITLE" must match what the toolbar adapter and click handling
	 * read.
	 */
	private void addToolBarIcon(int iconID, TB_FUNC Func, String title) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("PIC", iconID);

		map.put("FUNC", Func);
		map.put("TITLE", title);
		mToolbarImageItems.add(map);
	}
}
