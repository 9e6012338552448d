package valrevio.fileexplorer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import valrevio.fileexplorer.db.AccountDB;
import valrevio.fileexplorer.dialog.DeleteDialog;
import valrevio.fileexplorer.dialog.InformationDialog;
import valrevio.fileexplorer.dialog.RenameDialog;
import valrevio.fileexplorer.dialog.SearchDialog;
import valrevio.fileexplorer.dialog.WaitDialog;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.fs.LocalFS;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.view.ftp.EditFTPDialog;
import valrevio.fileexplorer.view.history.HistoryDB;
import valrevio.fileexplorer.view.history.HistoryDialog;
import valrevio.fileexplorer.view.samba.EditSMBDialog;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class FileExplorerConnectiveActivity extends Activity {
	public class LaunchWaitCursorTimer extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1101;
			m_MessageHandler.sendMessage(message);
		}

	}

	public class GoNextTimer extends TimerTask {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1411;
			m_MessageHandler.sendMessage(message);
		}
	}

	public class GoBackTimer extends TimerTask {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1410;
			m_MessageHandler.sendMessage(message);
		}
	}

	public class ResetExitConfirm extends TimerTask {

		@Override
		public void run() {
			mBackKeyPressedCnt = 0;
			mTimerExitConfirm = null;

		}

	}

	enum GoHistoryDirection {
		GO_NEXT, GO_BACK, GO_RESUME
	}

	private ZeroExplorerInterface mZeroInterface;

	EditFTPDialog mFtpAccountDialog;
	EditSMBDialog mSmbAccountDialog;
	RenameDialog mRenameDialog;
	DeleteDialog mDeleteDialog;
	InformationDialog mInfoDialog;
	InformationDialog mAboutDialog;
	WaitDialog mWaitDialog;
	AccountDB mDBAccount;
	Timer m_timerWaitDialog;
	Timer mTimerBackDelay;
	Timer mTimerExitConfirm;

	ZeroErrorMessage mErrorMessage;

	public enum BrowseMode {
		BM_LOCAL, BM_ZIP_VIEWER, BM_RAR_VIEWER, BM_DROPBOX, BM_SAMBA, BM_FTP, BM_FTP_ACCOUNT, BM_SAMBA_ACCOUNT, BM_DROPBOX_ACCOUNT, BM_DLNA, BM_DLNA_HOSTS, BM_WEB_VIEW
	}

	BrowseMode mCurrentBrowseMode;

	LocalFS m_LocalFS;
	DropboxFS m_DropboxFS;
	BaseFS m_TargetFS;

	FileWraper m_FileWraper;
	SearchDialog m_searchAgent;
	HistoryDialog mHistoryDialog;
	ZeroHistory mHistory;
	UniversalElement mCurrentElement;

	Handler m_MessageHandler;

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

	private UniversalElement getCurrentPath() {
		return mCurrentElement.duplicate();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_DropboxFS != null) {
			m_DropboxFS.onActivityResult(requestCode, resultCode, data);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_FileWraper.resumeThumbnail();
		clearCacheDir(null);
		if (m_DropboxFS != null)
			m_DropboxFS.startDropboxApi(this);
	}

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
						getString(R.string.btn_delete), getString(R.string.btn_abort), 1023, 0);
			}
		}
	}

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

	private String duplicateAccount(String szLoadId) {
		String szNewAccount = "";
		switch (mCurrentBrowseMode) {
		case BM_FTP_ACCOUNT:
			mFtpAccountDialog = new EditFTPDialog(this, R.layout.edit_ftp_account_dialog, mZeroInterface);
			mFtpAccountDialog.init(mDBAccount);
			mFtpAccountDialog.setMessage(m_MessageHandler, 1001, 1600);
			if (szLoadId != null && szLoadId.length() > 0) {
				szNewAccount = mFtpAccountDialog.duplicateAccount(szLoadId);
			}
			break;
		case BM_SAMBA_ACCOUNT:
			mSmbAccountDialog = new EditSMBDialog(this, R.layout.edit_samba_account_dialog, mZeroInterface);
			mSmbAccountDialog.init(mDBAccount);
			mSmbAccountDialog.setMessage(m_MessageHandler, 1002, 1600);
			if (szLoadId != null && szLoadId.length() > 0) {
				szNewAccount = mSmbAccountDialog.duplicateAccount(szLoadId);
			}
			break;
		}
		return szNewAccount;

	}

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
		mFtpAccountDialog.setMessage(m_MessageHandler, 1001, 1600);
		if (id != null && id.length() > 0)
			mFtpAccountDialog.load(id);
		mFtpAccountDialog.doDialog();

	}

	private void newSambaAccount(String id) {
		mSmbAccountDialog = new EditSMBDialog(this, R.layout.edit_samba_account_dialog, mZeroInterface);
		mSmbAccountDialog.init(mDBAccount);
		mSmbAccountDialog.setMessage(m_MessageHandler, 1002, 1600);
		if (id != null && id.length() > 0)
			mSmbAccountDialog.load(id);
		mSmbAccountDialog.doDialog();

	}

	private void showAccount() {
	}

	private void renameDialog(BaseFS fs) {
		mRenameDialog = new RenameDialog(this, R.layout.new_folder_dialog);
		if (m_FileWraper.getClipBoardSize() > 0) {
			stopThumbThread();
			UniversalElement source = m_FileWraper.getClipBoardItem(0);
			mRenameDialog.setParam(source, fs);
			mRenameDialog.init(getString(R.string.cm_rename), "", getString(R.string.btn_OK), getString(R.string.btn_Cancel));
			mRenameDialog.registeService(mZeroInterface);
			mRenameDialog.setMessage(m_MessageHandler, 1112, 1600);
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
			mDeleteDialog.setMessage(m_MessageHandler, 1601,
					1601);
			mDeleteDialog.setResponse(1025, 1026);
			mDeleteDialog.initWaitDialog(m_MessageHandler, 1030, 1031);

			mDeleteDialog.registeProgressUpdateMsg(1027, 1028);

			mDeleteDialog.doDialog();
		}
	}

	/******************************************************************************************************
	 * About dialog Handler
	 ******************************************************************************************************/

	private String getHyperLinkStr(String url, String title) {
		String szReturn = "";
		if (url != null && url.length() >= 1 && title != null && title.length() >= 1) {
			szReturn = ("<a href=\"" + url + "\">" + title + "</a>");
		}
		return szReturn;
	}

	private void showAboutDialog(boolean show) {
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

	private void showInfoDialog(int id) {
		mInfoDialog = new InformationDialog(this, R.layout.information_dialog, mErrorMessage);
		mInfoDialog.setParam(m_FileWraper, null);
		mInfoDialog.init(getString(R.string.info_title), "", getString(R.string.info_btn_close), "");
		mInfoDialog.registeService(mZeroInterface);
		mInfoDialog.setMessage(m_MessageHandler, 1601, 1601);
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
				mInfoDialog.updateInfo(name, "", (int) size, (int) count, "", "", null);
			} else {
				mInfoDialog.updateMultiInfos();
			}
		}

		mInfoDialog.doDialog();
	}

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

	private void initFS() {
		if (m_LocalFS == null) {
			m_LocalFS = new LocalFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_LocalFS.initAsync(m_MessageHandler, 1100, 1100);
			if (m_TargetFS == null) {
				m_TargetFS = m_LocalFS;
			}

		}

	}

	private void showSearchBar(boolean show) {

	}

	private void initSearchAgent() {
		if (m_searchAgent == null) {
			m_searchAgent = new SearchDialog(this, R.layout.search_dialog);
			m_searchAgent.init(getString(R.string.om_search), "", getString(R.string.tb_search), "");
			m_searchAgent.registeService(mZeroInterface);
			UniversalElement currentElement = getCurrentPath();
			if (mWaitDialog == null) {
				mWaitDialog = new WaitDialog(this, R.layout.wait_dialog, mZeroInterface, m_MessageHandler);
				mWaitDialog.registeBackKeyCallback(1414);
				mWaitDialog.init("", getString(R.string.wait_cursor_title), "", "");
			}
			m_searchAgent.setParam(currentElement, m_FileWraper, mWaitDialog);
			m_searchAgent.setMessage(m_MessageHandler, 1101, 1206);
		}
		m_searchAgent.doDialog();
	}

	private void showHistoryDialog() {
		if (mCurrentBrowseMode == BrowseMode.BM_DLNA || mCurrentBrowseMode == BrowseMode.BM_DLNA_HOSTS)
			showToastMessage(getString(R.string.alert_msg_unsupported_function), Toast.LENGTH_SHORT);
		else {
			if (mHistoryDialog == null) {
				mHistoryDialog = new HistoryDialog(this, R.layout.history_dialog);
				mHistoryDialog.init(getString(R.string.history_title), "", "", "");
				mHistoryDialog.setMessage(m_MessageHandler, 1111, 0);
				mHistoryDialog.setHistoryList(mHistory);
			}
			mHistoryDialog.update(mCurrentElement);
			mHistoryDialog.doDialog();
		}
	}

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

	private void lunchResetBackExitTimer() {
		if (mTimerExitConfirm == null) {
			mTimerExitConfirm = new Timer(true);
			if (mTimerExitConfirm != null) {
				mTimerExitConfirm.schedule(new ResetExitConfirm(), 3000);
			}
		}

	}

	private void goBackDelay(int delay) {
		if (mTimerBackDelay != null)
			mTimerBackDelay.cancel();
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

	private void showWaitDialog(boolean show) {
		boolean cancelable = true;
		if (mWaitDialog != null)
			cancelable = mWaitDialog.getCancelable();
		showWaitDialog(show, cancelable);
	}

}
