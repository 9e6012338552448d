package valrevio.fileexplorer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;

import valrevio.fileexplorer.archive.RarPackager;
import valrevio.fileexplorer.archive.ZeroArchiveThread;
import valrevio.fileexplorer.archive.ZipPackager;
import valrevio.fileexplorer.dialog.AlertDialog;
import valrevio.fileexplorer.dialog.ConfirmDialog;
import valrevio.fileexplorer.dialog.WaitDialog;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.view.filecontent.FileContentAdapter;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class FileExplorerConnectiveActivity extends Activity{
	
	public static enum MediaType {
		MEDIA_UNKONW,
		MEDIA_AUDIO,
		MEDIA_VIDEO,
		MEDIA_PHOTO,
		MEDIA_ZIP,
		MEDIA_RAR,
		MEDIA_PDF,
		MEDIA_APK
	}
	
	enum CopyStyle {
		STYLE_COPY,
		STYLE_MOVE,
		STYLE_CACHE,
		STYLE_NONE
	}
	
 	WaitDialog mWaitDialog;
	AlertDialog mAlertDialog;
	ConfirmDialog mConfirmDialog;
	Timer m_timerWaitDialog;
	private ZeroExplorerInterface mZeroInterface;
    Handler m_MessageHandler;
	
    FileWraper m_FileWraper;
	FileContentAdapter m_FileContentImageAdapter;
    CopyStyle m_PasteStyle;
    ZeroErrorMessage mErrorMessage;
    
	/**
	 * bX_Y shows the dialog when true and hides it when false; any pending delayed timer is
	 * cancelled first so it cannot change the dialog afterwards.
	 */
	private void showWaitDialog(boolean bX_Y, boolean bcancelable) 
	{
		if (mWaitDialog == null)
		{
			mWaitDialog = new WaitDialog(this, R.layout.wait_dialog, mZeroInterface, m_MessageHandler);
			// The back key on the wait dialog is routed to m_MessageHandler as message 1414.
			mWaitDialog.registeBackKeyCallback(1414);
			mWaitDialog.init("", getString(R.string.wait_cursor_title), "", "");
		}
		
		if (mWaitDialog != null)
		{
			// The plugin service is registered again on every call so the dialog follows the
			// current mZeroInterface.
			mWaitDialog.registePluginService(mZeroInterface);
			
			if (m_timerWaitDialog != null)
			{
				m_timerWaitDialog.cancel();
				m_timerWaitDialog = null;
			}
			
			if (bX_Y) {
				mWaitDialog.doDialog();
			}
			else {
				mWaitDialog.hide();
			}
			mWaitDialog.setCancelable(bcancelable);
		}
	}
	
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
		// Falls back to STYLE_COPY for any value other than STYLE_MOVE, so STYLE_CACHE, STYLE_NONE
		// and a null m_PasteStyle are all treated as a plain copy.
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
	
	private void showExitConfirmDialog()
	{
		mConfirmDialog = new ConfirmDialog(this, R.layout.confirm_dialog_black);
		mConfirmDialog.init(getString(R.string.alert_dialog_title), "", getString(R.string.om_exit), getString(R.string.btn_Cancel));
		// Choosing exit sends message 500 to the handler; cancel sends 0.
		mConfirmDialog.setMessage(m_MessageHandler, 500, 0);
		mConfirmDialog.setPromptMessage(getString(R.string.exit_confirm_title, getString(R.string.app_name)));
		mConfirmDialog.doDialog();
	}
	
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
			// The resized toast above is never shown; the text is displayed through a separate
			// makeText toast.
			Toast.makeText(FileExplorerConnectiveActivity.this, msg, LENGTH).show();
		}
    }
    
    private void updateFileContent() {
		if (m_FileContentImageAdapter != null) {
			m_FileContentImageAdapter.resetIconViewList();
		}
		
		// Called before the null check below, so m_FileWraper must already be set.
		m_FileWraper.getFirstVisiblePos();
		if (m_FileWraper != null) {
			m_FileWraper.updateWidget();
			m_FileWraper.setClipBoardIndex(m_FileWraper.getClickedItem());
		}
		m_FileWraper.updateFileContent();
		
		// Message 1412 is posted before the wait dialog is hidden.
		sendMessage(1412, 0);
		showWaitDialogDelay(false, true);
	}
    
    private int getAPILevel()
    {    	
    	// Build.VERSION.SDK is a string, so a non-numeric value would throw NumberFormatException.
    	return Integer.valueOf(Build.VERSION.SDK).intValue();
    }
    
    private void updateFileContentThumb()
	{
		
		{			
			m_FileWraper.updateFileContent();
			showWaitDialogDelay(false, true);
		}
	}
    
    DropboxFS m_DropboxFS;
    BaseFS m_TargetFS;
	File m_fdCached;
	
	// Copies the remote file into the cache directory; the cached copy is remembered in m_fdCached.
    private void openRemoteIntent(UniversalElement element)
    {
		if (GlobalUtilities.getMediaType(element) != MediaType.MEDIA_UNKONW)
		{
			String szCacheDir = getCachePath();
			// The cache directory is emptied before every copy, so only the most recently opened
			// remote file is kept in it.
			clearCacheDir(szCacheDir);
			
			UniversalElement dest = new UniversalElement();
			dest.szAccountType = "//";
			dest.path = szCacheDir;
			m_FileWraper.selectedClipBoard(m_FileWraper.getClipBoardIndex(), element);
			beginCopyThread(m_TargetFS, CopyStyle.STYLE_CACHE, dest);
			
			// The cached path is built by plain concatenation, so getCachePath() must return a
			// directory ending in a separator; the File is created right after the copy thread
			// starts, not after it finishes, so it may not exist yet when m_fdCached is set.
			String szCachedPath = szCacheDir + GlobalUtilities.getFilename(element.path);
			m_fdCached = new File(szCachedPath);
		}
    }
    
    private void openDropboxRemoteIntent(UniversalElement element)
    {
		if (GlobalUtilities.getMediaType(element) != MediaType.MEDIA_UNKONW)
		{
			String szCacheDir = getCachePath();
			clearCacheDir(szCacheDir);
			
			// Unlike openRemoteIntent, the destination here is a duplicate of the source element
			// rather than an element pointing at the cache directory.
			UniversalElement dest = element.duplicate();
			m_FileWraper.selectedClipBoard(m_FileWraper.getClipBoardIndex(), element);
			
			// m_PasteStyle is forced to STYLE_COPY and the Dropbox copy callbacks are registered
			// before the thread starts, so progress and completion reach m_MessageHandler as
			// messages 1003, 1005 and 1006.
			m_PasteStyle = CopyStyle.STYLE_COPY;
			m_DropboxFS.initCopyCallback(m_MessageHandler, 1003, 1005, 1006);
			beginCopyThread(m_DropboxFS, CopyStyle.STYLE_CACHE, dest);
			
			String szCachedPath = szCacheDir + GlobalUtilities.getFilename(element.path);
			m_fdCached = new File(szCachedPath);
		}
    }
    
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

    public void openIntent(UniversalElement element)
	{			
		if (element != null)
		{
			m_FileWraper.pauseThumbnail();
			// Throws NullPointerException if szAccountType is null; the comparison ignores case.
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
	
	ZipPackager m_ZipPackager;
	RarPackager m_RarPackager;
	ZeroArchiveThread m_ArchiveThread;
	
	private void compressZip(UniversalElement element)
	{
		if (m_ZipPackager != null)
		{
			boolean bAddZip = false; 
			int nSourceNum = m_FileWraper.getClipBoardSize();
			// With an empty clipboard only the given element is packed; otherwise every clipboard
			// item is added and the loop stops at the first failed add.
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
				m_ZipPackager.registeNotifyIdentify(m_MessageHandler, 1505, 1506);
				m_ArchiveThread = new ZeroArchiveThread(m_ZipPackager);
				// The progress dialog is shown before write() is called, so it is already visible
				// when the packager starts reporting 1505 and 1506.
				showProgressDialog(true, 0, getString(R.string.title_zip_compressing), m_ArchiveThread, m_MessageHandler, 1000, 0, getString(R.string.btn_Cancel));
				// The archive is named after the given element with ".zip" appended, even when
				// several clipboard items are packed, and element must then be non-null.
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
	
	private void decompressZip(UniversalElement element)
	{
		if (m_ZipPackager != null)
		{
			// An empty or null decompress path is treated as an unsupported mode rather than an
			// error.
			String decompressPath = m_ZipPackager.generageDecompressPath(element.path);
			if (decompressPath != null && decompressPath.length() > 0)
			{
				// Notify identifiers must be registered before decompress() so its progress
				// messages reach the handler.
				m_ZipPackager.registeDecompressNotifyIdentify(m_MessageHandler, 1501, 1502);
				boolean bOpenZip = m_ZipPackager.decompress(element.path, decompressPath);
				if (bOpenZip)
				{
					m_ArchiveThread = new ZeroArchiveThread(m_ZipPackager);
					showProgressDialog(true, 0, getString(R.string.title_zip_decompressing), m_ArchiveThread, m_MessageHandler, 1000, 1503, getString(R.string.btn_Cancel));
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
	
	private void decompressRar(UniversalElement element)
	{
		if (m_RarPackager != null)
		{
			String decompressPath = m_RarPackager.generageDecompressPath(element.path);
			if (decompressPath != null && decompressPath.length() > 0)
			{
				m_RarPackager.registeDecompressNotifyIdentify(m_MessageHandler, 1511, 1512);
				boolean bOpenRar = m_RarPackager.decompress(element.path, decompressPath);
				if (bOpenRar)
				{
					m_ArchiveThread = new ZeroArchiveThread(m_RarPackager);
					showProgressDialog(true, 0, getString(R.string.title_rar_decompressing), m_ArchiveThread, m_MessageHandler, 1000, 1513, getString(R.string.btn_Cancel));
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
	
	private void openLocalZip(UniversalElement element)
	{
		if (m_ZipPackager != null)
		{
			boolean bOpenZip = m_ZipPackager.setTraversalArchiveFile(element.path, m_MessageHandler, 1501, 1504);
			if (bOpenZip)
			{
				m_ArchiveThread = new ZeroArchiveThread(m_ZipPackager);
				// Opening a zip for browsing reuses the compressing title; the dialog uses cancel
				// message 1000 and completion message 1503.
				showProgressDialog(true, 0, getString(R.string.title_zip_compressing), m_ArchiveThread, m_MessageHandler, 1000, 1503, getString(R.string.btn_Cancel));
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
	
	private void openLocalRar(UniversalElement element)
	{
		if (m_RarPackager != null)
		{
			boolean bOpenZip = m_RarPackager.setTraversalArchiveFile(element.path, m_MessageHandler, 1511, 1514);
			if (bOpenZip)
			{
				m_ArchiveThread = new ZeroArchiveThread(m_RarPackager);
				showProgressDialog(true, 0, getString(R.string.title_rar_decompressing), m_ArchiveThread, m_MessageHandler, 1000, 1513, getString(R.string.btn_Cancel));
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
	
	private void openLocalPhotosIntent(String path)
	{
		ContentResolver cr = getContentResolver(); 
	    Uri imageUri = MediaStore.Images.Media.getContentUri("external"); 
	    String[] projection2 = { MediaStore.Images.Media._ID }; 
	    // The path is passed as a LIKE pattern, so '%' or '_' in a file name act as wildcards and
	    // may match other rows.
	    Cursor cursor = cr.query(imageUri, projection2, "_data LIKE ?", new String[] { path }, null); 
	    // When no MediaStore row matches, the photo is opened through a file URI instead of a
	    // content URI; the cursor is closed only on the matching branch.
	    if (cursor.getCount() > 0) 
	    { 
	        cursor.moveToFirst(); 
	        int columnIndex = cursor.getColumnIndex(projection2[0]); 
	        long imageId = cursor.getLong(columnIndex);
	        cursor.close();
	        // Builds a content URI from the row id, e.g. id 42 gives EXTERNAL_CONTENT_URI followed
	        // by "/42".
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
	
	private void openDLNAPlaylistIntent()
	{
		// Collects every photo in the current list into one newline-separated playlist, e.g. two
		// photos give "a.jpg\nb.jpg\n"; nothing is launched when the list holds no photos.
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
	
	private boolean setMimeIntent(Intent intent, UniversalElement element)
	{
		boolean result = false;
		// A dot at position 0 is not treated as an extension, so hidden files such as ".jpg" get
		// no MIME type.
		int nExtensionPos = element.path.lastIndexOf(".");
		if (nExtensionPos > 0)
		{
			String extension = element.path.substring(nExtensionPos);
			if (extension.length() > 0)
			{
				result = true;
				File fdOpen = new File(element.path);
				// Matching is case-insensitive; ".png" and ".jpeg" are sent with "image/jpg" as
				// well.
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
					// Unknown extensions return false, and callers then skip startActivity.
					result = false;
				}
			}
		}
		return result;
	}
}
