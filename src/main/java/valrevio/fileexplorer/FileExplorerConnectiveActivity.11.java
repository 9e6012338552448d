package valrevio.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import valrevio.fileexplorer.dialog.ConfirmDialog;
import valrevio.fileexplorer.fs.DlnaFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.fs.FtpFS;
import valrevio.fileexplorer.fs.LocalFS;
import valrevio.fileexplorer.fs.SambaFS;
import valrevio.fileexplorer.thread.CopyThread;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.DropboxAgent;
import valrevio.fileexplorer.zeroservice.IZeroLicenceServiceQuery;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;
import valrevio.fileexplorer.zeroservice.ZeroLicenceObject;

public class FileExplorerConnectiveActivity extends Activity {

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

	ZeroErrorMessage mErrorMessage;
	
	FileWraper m_FileWraper;
	LocalFS  m_LocalFS;

	FtpFS    m_ftpFS;
	DropboxFS m_DropboxFS;
	Context m_Context;
	
	SambaFS m_SambaFS;
	DlnaFS m_DlnaFS;

	CopyThread	mCopyThread;
	
	ConfirmDialog mConfirmDialog;
	
	FileServiceWebView mFileWebService;
	
	Timer mTimerLaunchAD;

	BrowseMode mCurrentBrowseMode;
	
	EditText mEditKeywords;
	
	ArrayList<Integer> mSupportedFuncs;
	
	AdManager m_AdManager;
	
	SingleMediaScanner mMediaScanner;

    Handler m_MessageHandler;

	private ZeroExplorerInterface mZeroInterface;

	private IZeroLicenceServiceQuery mKeyLicenceService;

	/**
	 * Runs on the Timer's background thread, so it never touches views itself; it posts 1420 (show
	 * ad) or 1421 (hide ad) to the UI handler.
	 */
	public class LauchADTimer extends TimerTask
	{
		@Override
		public void run(){
			if (mConfig != null){
				boolean bLaunchAD = mConfig.checkADPeriodOvertime();

				// A message is sent only when the wanted state differs from the current one, so
				// repeated ticks do not re-post.
				if (bLaunchAD)
				{
					if (!m_AdManager.isShow()){

						Message message = new Message();

						message.what = 1420;

						m_MessageHandler.sendMessage(message);
					}
				}
				else
				{
					if (m_AdManager.isShow()){
						//self hide
						Message message = new Message();

						message.what = 1421;

						m_MessageHandler.sendMessage(message);
					}
				}
			}
		}
	}

	private boolean setMimeIntent(Intent intent,Uri remoteURI){

		boolean result;

		result = false;

		String path = remoteURI.getPath();

		int nExtensionPos = path.lastIndexOf(".");

		// A position of 0 means a name like ".hidden", which is treated as having no extension.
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
	 * Dropbox disconnect also clears the clipboard and refreshes the listing, so items from that
	 * account are not pasted or shown afterwards.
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
	 * Thumbnails stop before services disconnect, then the cache is emptied before the activity
	 * finishes.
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
	 * An empty button label hides that button. The dialog reports the two choices through codes
	 * 1008 and 1007.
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
						1008,
						1007 );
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
	 * A missing version name leaves the plain app name as the title.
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
	 * Deletes files only, recursing into subdirectories; the directories themselves are left in
	 * place.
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
	 * Returns true once a scan has been started for an existing file in local browse mode; it does
	 * not wait for the scan to finish.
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
		
		if (path != null)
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
				updateMediaStore(m_Context, localPath);
		}
	}
		
	/**
	 * The Dropbox file system is created once and reused; API preparation runs on every call.
	 */
	private void launchDropboxAuthActivity(){
		
		if ( m_DropboxFS == null )
		{
			m_DropboxFS = new DropboxFS(m_FileWraper,mZeroInterface, mErrorMessage);
			m_DropboxFS.initAsync(m_MessageHandler, 1100, 1100);
			m_DropboxFS.registeDeleteCallback(1025);
		}

		m_DropboxFS.prepareDropboxApi(this);
	}
		
	private String[] getKeys()
	{
		String[] ret = null;

		return ret;
	}
	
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
		
		PackageManager pm = getPackageManager();
		if (pm.queryIntentActivities(testIntent, 0).isEmpty()) {
			showToastMessage("URL scheme in your app's " +"manifest is not set up correctly. You should have a com.dropbox.client2.android.AuthActivity with the scheme: " + scheme, Toast.LENGTH_SHORT);
			finish();
		}
	}
	
    /**
     * Keeps the last scanner in a field; each call replaces the previous one.
     */
    private void updateMediaStore(Context context, String path){
    
		File fdScan = new File( path );
		mMediaScanner = new SingleMediaScanner(context, fdScan);
    }

	/**
	 * Showing stores the current mode and path in the web view before the mode switches, so hiding
	 * can restore both.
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
				// The mode is changed only after show() has been given the previous mode.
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
	 * A null argument means the app's own cache path. A missing directory is created instead of
	 * emptied.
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
	 * Scrolling is asked for only when the path does not fit.
	 */
	private void runPathAutoScroll( boolean isOverSize ){

		if ( isOverSize ){

			sendMessage(1801, 0);
		}

	}

	private void launchADTimer(){

		// Any earlier timer is cancelled first so that two timers never post ad messages at once.
		if (mTimerLaunchAD != null){
			mTimerLaunchAD.cancel();
		}

		mTimerLaunchAD = new Timer(true);
		// The first check runs after 5 s, then every 60 s. Timer(true) uses a daemon thread, so it
		// does not keep the process alive.
		mTimerLaunchAD.schedule(new LauchADTimer(), 5000, 60000);
	}
	
	private void resizeForAD(){
	}

	private String getDeviceID(){
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private void loadLicenceInfo(){

		// The list is cleared first, so with no licence service, or a failed query, no functions
		// remain supported.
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

				// The code must be longer than 151 characters so that substring(23, 151) can take
				// a 128-character frame; a shorter or null code leaves the function count at zero.
				if ((licenceItem.mCode != null) && (licenceItem.mCode.length() > 151)){

					szFrame = licenceItem.mCode.substring(23, 151);

					String szNumFuncs = reader.decryptStringFrame(szFrame);

					// The decrypted frame must contain this device's ID; the text after it is read
					// as the count, so a frame for another device yields no functions.
					int nBegin = szNumFuncs.indexOf( szDeviceID );

					if ( nBegin >= 0 ){

						szNumFuncs = szNumFuncs.substring(nBegin + szDeviceID.length());

						if ( szNumFuncs.length() > 0 ){
							// Integer.valueOf throws NumberFormatException if the text after the
							// device ID is not a plain integer.
							nNumFunc = Integer.valueOf(szNumFuncs).intValue();
						}
					}
				}

				ZeroLicenceObject readPacket = null;

				// Each function package is read by index from 0 to count - 1; a RemoteException on
				// one index is only logged.
				for (int i = 0; i < nNumFunc; ++i) {
					try {
						readPacket = mKeyLicenceService.getFunctionPackage(i);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					// readPacket is not reset between iterations, so after a failed call the
					// previous packet is read again.
					if ((readPacket != null) && (readPacket.mCode != null) && (readPacket.mCode.length() > 151)){

						readPacket.mCode.substring(23, 151);

						szFrame = readPacket.mCode.substring(23, 151);

						String szFuncID = reader.decryptStringFrame(szFrame);

						int nBegin = szFuncID.indexOf( szDeviceID );
						
						if ( nBegin >= 0 ){
							
							int nFuncID = 0;

							szFuncID = szFuncID.substring(nBegin + szDeviceID.length());
							
							if ( szFuncID.length() > 0 ){
								// A function ID that is not a plain integer throws
								// NumberFormatException, as above.
								nFuncID = Integer.valueOf(szFuncID).intValue();
							}

							// Only positive IDs are recorded; an ID of zero or one that cannot be
							// parsed never reaches the list.
							if ( nFuncID > 0 ){
								
								mSupportedFuncs.add( nFuncID );
							}
						}
					}
				}

				// Message 1700 is sent only when a licence object was returned, even if no
				// functions were added.
				sendMessage(1700, 0);
			}
		}
	}

	/**
	 * The ad is always detached before it is shown or hidden, and the click stamp check restarts
	 * afterwards.
	 */
	private void showAD( boolean bShow ){

		LinearLayout layoutAD = (LinearLayout) findViewById(R.id.adLayout);

		if ( layoutAD != null ){

			m_AdManager.init(this, layoutAD, null, "ca-app-pub-0000000000000000/0000000000");

			m_AdManager.startAD(m_MessageHandler, 1423);
			
			m_AdManager.registeReceivedAD(m_MessageHandler, 1424);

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
	 * When shown, the grid height is the screen height minus its top and the ad height; for
	 * example 1280 - 200 - 100 = 980. Hiding restores FILL_PARENT.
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
	 * The same destination element is reused for each case, so fields not set again, such as port
	 * and encoding, carry over from the FTP case.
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
	
}
