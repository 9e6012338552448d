package valrevio.fileexplorer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.fs.FtpFS;
import valrevio.fileexplorer.fs.LocalFS;
import valrevio.fileexplorer.fs.SambaFS;
import valrevio.fileexplorer.thread.ZeroThread;
import valrevio.fileexplorer.view.dropbox.DropboxAccountDB;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.CommonFile;
import valrevio.fileexplorer.zeroservice.ElementInfo;
import valrevio.fileexplorer.zeroservice.IZeroLicenceServiceQuery;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class FileExplorerConnectiveActivity extends Activity{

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

	private boolean testCase(BaseFS fs, UniversalElement from, UniversalElement to) {
		boolean bResult = false;
		if(fs != null) {
			m_FileWraper.cleanClipBoard();
			CopyStyle style = CopyStyle.STYLE_COPY;

			UniversalElement dest = to.duplicate();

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

				mZeroInterface.deleteFile(emptyElement, m_MessageHandler, 1027,null);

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

			fs.copy(dest, mBreaker, false, 0, m_MessageHandler, 1003);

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

	public void scrollingPathBar() {
		HorizontalScrollView scrollview = (HorizontalScrollView)findViewById(R.id.scrollview_PathBar);
		int textWidth=HorizontalScroller.calculateTextWidth(m_tvPathBar, m_tvPathBar.getText().toString());
		scrollview.scrollTo(textWidth, 0);
	}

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

	private class ExplorerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null) return;
			String action = intent.getAction();
			if (action == null || action.length() <= 0) return;

			if (action.equals( "valrevio.fileexplorer.gui.broadcast.dlna.update" )) {
				sendMessage(1300, 0);
			}
			else if(action.equals( "valrevio.fileexplorer.gui.broadcast.dropbox_auth.success")){

				if(mDropboxLinkTask != null){ return; }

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
				sendMessage(1012, 0);
			}
		}
	}

	DropboxLinkTask mDropboxLinkTask;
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

				sendMessage(1017, 0);
			}
			return true;
		}
	}

	enum GoHistoryDirection { GO_NEXT, GO_BACK, GO_RESUME }
	UniversalElement mCurrentElement;
	FileWraper m_FileWraper;
	LocalFS m_LocalFS;
	SambaFS m_SambaFS;
	DropboxFS m_DropboxFS;
	FtpFS    m_ftpFS;
	private ZeroExplorerInterface mZeroInterface = null;
	private IZeroLicenceServiceQuery mKeyLicenceService;

	ZeroErrorMessage mErrorMessage = null;
	Handler m_MessageHandler;

	private String ACTION_PARAM_NAME;
	private String ACTION_PARAM_VALUE_UPDATE_MEDIA_STORE;

	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mMs;
		private File mFile;

		public SingleMediaScanner(Context _context, File _file) {
			this.mFile = _file;
			mMs = new MediaScannerConnection(_context, this);
			mMs.connect();
		}

		public void onMediaScannerConnected() {
			scanMediaFile(this.mMs, this.mFile);
		}

		public void onScanCompleted(String path, Uri uri) {
			this.mMs.disconnect();
		}

		// Walks directories recursively and submits every regular file to the scanner
		private void scanMediaFile(MediaScannerConnection ms, File fdFile) {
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
				ms.scanFile(fdFile.getAbsolutePath(), null);
			}
		}
	}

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

	FileExplorerConfig 	mConfig	;

	private TextView 			m_tvPathBar = null;

	enum ViewStyle				{ STYLE_ICON, STYLE_LIST };

	public class LaunchWaitCursorTimer extends TimerTask{
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1101;
			m_MessageHandler.sendMessage(message);
		}
	}

	public class GoBackTimer extends TimerTask{
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1410;
			m_MessageHandler.sendMessage(message);
		}
	}

	public class GoNextTimer extends TimerTask{
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1411;
			m_MessageHandler.sendMessage(message);
		}
	}

	Timer mTimerExitConfirm;
	public class ResetExitConfirm extends TimerTask{
		@Override
		public void run() {
			mBackKeyPressedCnt = 0;
			mTimerExitConfirm = null;
		}
	}

	public class LauchADTimer extends TimerTask {
		@Override
		public void run() {
			if(mConfig != null) {
				boolean bLaunchAD = mConfig.checkADPeriodOvertime();
				if(bLaunchAD) {
					if(!m_AdManager.isShow()) {
						Message message = new Message();
						message.what = 1420;

						m_MessageHandler.sendMessage(message);
					}
				}
				else {
					if(m_AdManager.isShow()) {
						Message message = new Message();
						message.what = 1421;

						m_MessageHandler.sendMessage(message);
					}
				}
			}
		}
	}

	class ZeroKeyLicenceConn implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mKeyLicenceService = IZeroLicenceServiceQuery.Stub.asInterface(service);
			sendMessage(1701, 0);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mKeyLicenceService = null;
		}
	}

	int mBackKeyPressedCnt;

	AdManager m_AdManager;

	ZeroThread.OperationBreaker mBreaker;
	Context m_Context;

	public enum MediaType {
		MEDIA_UNKONW, MEDIA_AUDIO,		// music
		MEDIA_VIDEO, 	MEDIA_PHOTO, 		MEDIA_ZIP, 				MEDIA_RAR,		//archive
		MEDIA_PDF,	MEDIA_APK
	}

	enum ToolBarStyle {
		TB_NORMAL,
		TB_VIEW_ARCHIVE,
		TB_ACCOUNT,
		TB_DROPBOX_CONNECTED,
		TB_DROPBOX_NOT_CONNECTED
	}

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

	enum CopyStyle {
		STYLE_COPY,
		STYLE_MOVE,
		STYLE_CACHE,
		STYLE_NONE
	}

	enum ContextMenuStyle {
		STYLE_NORMAL,
		STYLE_READ_ONLY,
		STYLE_ACCOUNT,
		STYLE_CLOUD,
		STYLE_SYSTEM_FOLDER,
		STYLE_MORE,
		STYLE_NONE
	}
}
