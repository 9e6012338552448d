package valrevio.fileexplorer.zeroservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.io.IOException;
import java.util.ArrayList;

import valrevio.fileexplorer.thread.ZeroThread;

public class DropboxAgent {

    private final String TAG = "Valrevio-DropboxAgent";
    /**
     * Name of the SharedPreferences file used by storeSession, clearSession and the Context-taking
     * getters; clearSession empties this whole file, not just the two token entries.
     */
    private final String ACCOUNT_PREFS_NAME = "prefs";
    private final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

 
    final static public String APP_KEY = "YOUR_APP_KEY";
    final static public String APP_SECRET = "YOUR_APP_SECRET";
	
	/**
	 * Both buildSession overloads create every session with this access type.
	 */
	final static public Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    
    /**
     * The upload and download tasks are kept so interruptCopy can cancel them; finishTask, or a
     * cancel that takes effect, drops them.
     */
    private DropboxFileTransmit m_Upload = null;    
    private DropboxFileTransmit m_Download = null;
    /**
     * Supplied by the caller and handed to every transfer task; getProgress adds the current
     * file's count to it.
     */
    private UniversalElement mProgressTotal = null;
    /**
     * Reset to 0 before each transfer, so it only ever counts the file being moved now.
     */
    private UniversalElement mProgressCurrent= new UniversalElement();
    
    /**
     * Folder metadata from the last enumlate; null after a failed listing or when the URL named a
     * file.
     */
    private DropboxAPI.Entry mEntries = null;
    /**
     * Cached token halves; an empty string means unknown, and the getters then ask the session
     * instead.
     */
    private String mSessionKey = "";   
    private String mSessionSecret = ""; 
    
	public Handler m_MessageHandler; 
	DropboxAPI<AndroidAuthSession> mApi;
    private boolean mLoggedIn;
	
	/**
	 * The session is built at once from the given token; a null or empty key or secret yields an
	 * unlinked session that needs authentication first.
	 */
	public DropboxAgent(Handler pMessageHandler,UniversalElement TotalProgress,String sessionkey,String sessionsecret) {
		m_MessageHandler = pMessageHandler;
		mProgressTotal = TotalProgress;
		mSessionKey = sessionkey;
		mSessionSecret = sessionsecret;
	    AndroidAuthSession session = buildSession(sessionkey,  sessionsecret);
	    mApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	/**
	 * Records the session's linked state in mLoggedIn; when not linked it empties the cached token
	 * so the getters fall back to the session.
	 */
	public boolean connect(){
      AndroidAuthSession session = mApi.getSession();
      if(session != null)
      {
          boolean bConnect = session.isLinked();
          setLoggedIn(bConnect);
          if(bConnect)
          {
    		  return true;
          }
      }
      mSessionKey = "";
      mSessionSecret = "";
      return false;
	}

	/**
	 * Returns an empty string when mApi is null, no authentication has succeeded, or finishing it
	 * throws IllegalStateException.
	 */
	public String getSessionKey(){
		String SessionKey = "";
		if(null != mApi)
		{
			// The cached key wins. The session is asked only when no key was supplied at
			// construction or logIn, or the cache was cleared by a failed connect().
			if(mSessionKey != null && mSessionKey.length() > 0)
			{
				SessionKey = mSessionKey;
				return SessionKey;
			}
			
			AndroidAuthSession session = mApi.getSession();			
			if(session != null && session.authenticationSuccessful() == true)
			{
				try
				{
					// The handshake must be finished before the access token pair can be read;
					// getSessionSecret repeats the same call.
					session.finishAuthentication();
				    TokenPair tokens = session.getAccessTokenPair();
				    SessionKey = tokens.key;
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}						
			}
		}
		return SessionKey; 
	}

	/**
	 * Works like getSessionKey but returns the secret half of the token pair.
	 */
	public String getSessionSecret(){
		String SessionSecret = "";
		if(null != mApi)
		{
			if(mSessionSecret != null && mSessionSecret.length() > 0)
			{
				SessionSecret = mSessionSecret;
				return SessionSecret;
			}
			
			AndroidAuthSession session = mApi.getSession();			
			if(session != null && session.authenticationSuccessful() == true)
			{
				try
				{
					session.finishAuthentication();
					TokenPair tokens = session.getAccessTokenPair();
					SessionSecret = tokens.secret;
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}						
			}
		}
		return SessionSecret; 
	}

	/**
	 * Completes a pending authentication and marks the agent logged in; returns false when none
	 * succeeded or finishing throws. Unlike connect, the cached token is left as it is.
	 */
	public boolean reconnect(){

		AndroidAuthSession session = mApi.getSession();							
		if(session.authenticationSuccessful() == true)
		{
			try
			{
				session.finishAuthentication();
				session.getAccessTokenPair();					
				setLoggedIn(true);
				return true;							
			}
			catch (IllegalStateException e)
			{							
				
			}
		}
		return false;
	}
			
	/**
	 * Returns 0 for a null entry and for an entry without a children list, such as a file.
	 */
	public int getEntriesNum(DropboxAPI.Entry mRootEntry) {
		if(null != mRootEntry && null != mRootEntry.contents){
			return mRootEntry.contents.size();
		}
		
		return 0;
	}

	/**
	 * The index must lie in [0, size) of the last enumlate result, otherwise null; after a listing
	 * of 3 children, indices 0 to 2 give elements and 3 gives null.
	 */
	public UniversalElement getElement(int nIndex){
		UniversalElement We = null;
		
		int nSize = getEntriesNum(mEntries);
		if(0 < nSize && nIndex < nSize && 0 <= nIndex){

			DropboxAPI.Entry ent = mEntries.contents.get(nIndex);
			if(null != ent)
			{
				// The display name is the text after the last slash: "/Photos/a.jpg" gives
				// "a.jpg".
				String pl_name = ent.path.substring((ent.path.lastIndexOf("/") + 1),ent.path.length());
				String pl_path = makeURL(ent.path,"");
				String pl_modified = ent.modified;
				int pl_attribute = 3;
				long pl_size = ent.bytes;
				String pl_type = ent.isDir?"TYPE_FOLDER":"TYPE_FILE";
				We = new UniversalElement(pl_name, pl_path, pl_modified, pl_attribute, pl_size, pl_type,"dropbox://");
				// Each element carries the current token key and secret in its account fields.
				We.szAccountUser = getSessionKey();
				We.szAccountPassword = getSessionSecret();
			}
		}
		
		return We;
	}
	
	/**
	 * Returns the child count of the folder, or 0 when the URL is a file or the request throws;
	 * mEntries is cleared first so a failure leaves no earlier listing behind.
	 */
	public int enumlate(String FolderURL){
		int nMaxItems = 0;
		String fullPath = StripeURL(FolderURL);
		
		mEntries = null;
	    // Get the metadata for a directory
	    DropboxAPI.Entry dirent;
		try {
			// Asks for at most 1000 children, with no hash and no revision, and with the child
			// list included.
			dirent = mApi.metadata(fullPath, 1000, null, true, null);
	    
		    if(true == dirent.isDir && null != dirent.contents){
		    	mEntries = dirent;
		    	nMaxItems = dirent.contents.size();
		    }				
			
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return nMaxItems;
	}
	
	/**
	 * Requests a 64x64 JPEG icon of the entry and decodes the stream into a Bitmap; returns null
	 * when uEntry is null or the request or read fails.
	 */
	public Bitmap getThumb(UniversalElement uEntry,final int ThumbW,final int ThumbH){
		Bitmap thumbBMP = null;
		if(uEntry != null){
			String fullPath = StripeURL(uEntry.path);
			DropboxAPI.DropboxInputStream thumbInputStream;
			try {
				thumbInputStream = mApi.getThumbnailStream(fullPath, DropboxAPI.ThumbSize.ICON_64x64, DropboxAPI.ThumbFormat.JPEG);
				
			       final BitmapFactory.Options opt = new BitmapFactory.Options();
			       opt.inJustDecodeBounds = true;
				   opt.inSampleSize = 1;
				   
				   thumbBMP = BitmapFactory.decodeStream(thumbInputStream);
		           thumbInputStream.close();
				      
			} catch (DropboxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return thumbBMP;
	}

	/**
	 * Returns the metadata's byte count, or 0 when the request fails; for the summed size of a
	 * folder's contents use getEntrySize.
	 */
	public long getSize(String FullURL){
		long nSize = 0;
	    String fullPath = StripeURL(FullURL);
	    // Get the metadata for a directory
	    DropboxAPI.Entry dirent = null;
		try {
			dirent = mApi.metadata(fullPath, 1000, null, true, null);
	        	nSize = dirent.bytes;
		} catch (DropboxException e) {
			e.printStackTrace();
		}
	    
		return nSize;
	}
	
	/**
	 * A failed request also yields false, so an error cannot be told apart from a file.
	 */
	public boolean isDirectory(String FullURL){
		boolean bIsDirectory = false;
	    String fullPath = StripeURL(FullURL);
	    // Get the metadata for a directory
	    DropboxAPI.Entry dirent = null;
		try {
			dirent = mApi.metadata(fullPath, 1000, null, true, null);
	        	bIsDirectory = dirent.isDir;
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return bIsDirectory;
	}
	
	/**
	 * The metadata call can still return an entry flagged as deleted; such entries count as
	 * missing, as does any DropboxException, for example a path that is not found.
	 */
	public boolean checkEntryExist(String path)
	{
		boolean bEntryExist = false;
		String fullPath = StripeURL(path);
	    DropboxAPI.Entry dirent = null;
	    try {
			dirent = mApi.metadata(fullPath, 1000, null, true, null);
			if(dirent.isDeleted)
			{
				Log.e("checkEntryExist","Item is deleted");
				bEntryExist = false;
			}else
			{
				bEntryExist = true;
			}
	    } catch (DropboxException e) {
	    	Log.e("checkEntryExist","Error="+e.toString());
	    	bEntryExist = false;
	    }		    		    		    		    
	    
	    return bEntryExist;
	}
	
	/**
	 * Collects the files of a folder and of its subfolders into FolderTree, going down to
	 * nMaxDepth levels. With depth 0 and max 2, the root and its direct subfolders are listed, and
	 * calls for deeper folders return at once. The result only reflects this folder's own listing;
	 * results of the recursive calls are not checked.
	 */
	public boolean expandFolder(String FolderURL,ArrayList<UniversalElement> FolderTree,int nCurrentDepth,int nMaxDepth){
		boolean bEnum = false;
		
		// Depth guard that ends the recursion; it also makes any call with nCurrentDepth at or
		// above nMaxDepth return false with no request.
		if(nCurrentDepth >= nMaxDepth){
			return bEnum;
		}
		
		String fullPath = StripeURL(FolderURL);

	    DropboxAPI.Entry dirent = null;
		try {
			dirent = mApi.metadata(fullPath, 1000, null, true, null);
			if(true == dirent.isDir && null != dirent.contents)
			{
				for (DropboxAPI.Entry ent : dirent.contents) 
				{
					String pl_name = ent.path.substring((ent.path.lastIndexOf("/") + 1),ent.path.length());
					String pl_path = makeURL(ent.path,"");
					
				
					String pl_modified = ent.modified;
					int pl_attribute = 3;
					long pl_size = ent.bytes;
					String pl_type = ent.isDir?"TYPE_FOLDER":"TYPE_FILE";
					showToast("enumEntry:ent.path=" + pl_path);
					if(ent.isDir)
					{
						// Folders are not added themselves, only their files are collected
						UniversalElement ThisEntry = new UniversalElement(pl_name, pl_path, pl_modified, pl_attribute, pl_size, pl_type,"dropbox://");
					    expandFolder(pl_path,FolderTree,nCurrentDepth + 1,nMaxDepth);
					}else
					{
						UniversalElement ThisEntry = new UniversalElement(pl_name, pl_path, pl_modified, pl_attribute, pl_size, pl_type,"dropbox://");
					    FolderTree.add(ThisEntry);
					}
			}

			bEnum = true;
		}
	    
        } catch (DropboxException e) {
			e.printStackTrace();
		}
		
		return bEnum;
	}
	
	public String copyFile(String sourceURL, String destURL,String Mode){
		String result = "";		
    	Boolean bSource = TestDropboxURL(sourceURL);
		Boolean bDest = TestDropboxURL(destURL);
		
		if((bSource && !bDest) || (!bSource && bDest))
		{
			//cross account copy
		}else if(bSource && bDest)
		{
			//internal copy
			result = copyEntry(sourceURL,destURL,Mode);
		}
		
		return result;
	}
	
	public String makeURL(String path,String name){
		String result = "";
		String temppath;
		String tempname;
		temppath = path;
		tempname = name;
		
		temppath = removePrefix(temppath);		
		tempname = removePrefix(tempname);
		tempname = removeTail(tempname);
		
		if(tempname.length() > 0)
		{
		    result = temppath + "/" + tempname;
		}else
		{
			result = temppath;
		}
		
		// Collapses the doubled slash that appears when the path already ends with one.
		result = result.replace("//", "/");
		
		result = "dropbox://" + result;
		
		return result;
	}
	
	/**
	 * Strips every leading slash, so "//a/b" becomes "a/b"; null is returned unchanged.
	 */
	public String removePrefix(String Path){
		if(Path != null){
			while(Path.length() > 0 && Path.indexOf("/")==0)
			{
				Path = Path.substring(1);
			}				
		}
		
		return Path;
	}
	
	/**
	 * Drops a single trailing slash, so "a/b/" becomes "a/b"; a lone "/" is kept because its last
	 * index is 0, and null gives an empty string.
	 */
	public String removeTail(String Path){
		String result = "";
		
		if(Path != null){
			result = Path;
			int nLastIdx = Path.length() - 1;
			if(nLastIdx > 0){
				if(Path.lastIndexOf("/") == nLastIdx){
					result = Path.substring(0, nLastIdx);
				}
			}				
		}
		
		return result;
	}
	
	/**
	 * Rewrites both elements' paths in place into Dropbox form, with dest losing a trailing slash,
	 * then runs a DropboxFileTransmit task and blocks until it reports finished, returning that
	 * result.
	 */
	public long download(final UniversalElement source,final UniversalElement dest, ZeroThread.OperationBreaker breaker,int Index,int nOp,int nProgressMsg,int nFinishedMsg,int nServerErrMsg){
		Log.e("DownloadFile","DownloadFile: source=" + source + " dest=" + dest);
	    source.path = StripeURL(source.path);
	
	    String path = StripeURL(dest.path);
	    if(path != null && path.length() > 0)
	    {
	        int nLastIdx = path.lastIndexOf("/");
	    	if(nLastIdx == path.length() - 1)
	    	{
	    		path = path.substring(0, (path.length() - 1));
	    	}
	    }
	    
	    // The breaker gets the normalised destination path.
	    if(breaker != null)
	    {
	       breaker.mPath  = path;
	    }
	    
	    dest.path = path;
	    
	    // The per-file counter is zeroed before the task starts so getProgress reads as earlier
	    // files plus this one.
	    mProgressCurrent.nSize = 0;
	    m_Download = new DropboxFileTransmit(mApi,mProgressTotal,mProgressCurrent,source, dest, breaker,nOp,Index);
		m_Download.setMessageHandler(m_MessageHandler, nProgressMsg, nFinishedMsg, nServerErrMsg);
		m_Download.execute();
		return m_Download.waitForTransmitFinished();
	}
	
	/**
	 * Example: with 5000 bytes from finished files and 1200 of the current one, it returns 6200.
	 */
	public long getProgress(){
		long Progress = 0;
		
		if(mProgressTotal != null)
		{
			Progress = mProgressTotal.nSize;
		}
		
		if(mProgressCurrent != null)
		{
			Progress = Progress + mProgressCurrent.nSize;
		}
		
		return Progress;
	}
	
	/**
	 * Same flow as download, except that the source path is passed on without being converted.
	 */
	public long upload(UniversalElement source,final UniversalElement dest, ZeroThread.OperationBreaker breaker,int Index,int nOp,int nProgressMsg,int nFinishedMsg,int nServerErrMsg){
    
	    String path = StripeURL(dest.path);
	    if(path != null && path.length() > 0)
	    {
	        int nLastIdx = path.lastIndexOf("/");
	        if(nLastIdx == path.length() - 1)
	        {
		        path = path.substring(0, (path.length() - 1));
	        }
	    }
	    
	    if(breaker != null)
	    {
	       breaker.mPath  = path;
	    }
	    
	    dest.path = path;
	    
	    mProgressCurrent.nSize = 0;
		m_Upload = new DropboxFileTransmit(mApi,mProgressTotal,mProgressCurrent,source, dest, breaker,nOp,Index);
		m_Upload.setMessageHandler(m_MessageHandler, nProgressMsg, nFinishedMsg, nServerErrMsg);
		m_Upload.execute();
		return m_Upload.waitForTransmitFinished();
	}
	
	/**
	 * Mode "copy" or "move" picks the SDK call; it returns a message naming the new path, or one
	 * that embeds the DropboxException.
	 */
	public String copyEntry(String source, String target,String Mode){
		//source must cantain full path
	    String message = "";
	    
		String fullSourcePath = StripeURL(source);
		String fullTargetPath = StripeURL(target);

		DropboxAPI.Entry result = null;
		// A target ending in '/' means "into this folder": source "/a/b.txt" and target "/c/" give
		// "/c/b.txt".
		if (fullTargetPath.charAt(fullTargetPath.length() - 1) == '/') {
			fullTargetPath += fullSourcePath.substring(fullSourcePath.lastIndexOf
	            ("/"), fullSourcePath.length());
		}
		
		try {
			if(Mode.equals("copy"))
			{
			   result = mApi.copy(fullSourcePath, fullTargetPath);
		    }else if(Mode.equals("move"))
		    {
		    	result = mApi.move(fullSourcePath, fullTargetPath);
		    }

		} catch (DropboxException e) {
			message = "Dropbox internal copy failed:" + e;
		    return message;
		}
		
		message = "Dropbox internal copy to:" + result.path;
		return message;
	}
	
	/**
	 * Expects a path already in Dropbox form; the same call removes files and folders.
	 */
	private boolean deleteEntry(String path){
		boolean result = false;
		try {
			mApi.delete(path);
			result = true;
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Unlike copyEntry it does not add the source name to a target ending in '/'; returns false
	 * when mApi is null or the call throws.
	 */
	public boolean move(String src, String Dst){
		boolean bSuccess = false;
		if(null != mApi){
			String Src = StripeURL(src);
			String Dest = StripeURL(Dst);
			try {
				mApi.move(Src, Dest);
				bSuccess = true;
			} catch (DropboxException e) {
				e.printStackTrace();
				bSuccess = false;
			}
		}
		return bSuccess;
	}
	
	/**
	 * Checks the entry type first, so a file path returns false and is left in place.
	 */
	public boolean deleteFolder(String path){
		boolean result = false;
		String fullPath = StripeURL(path);
	    // Get the metadata for a directory
		DropboxAPI.Entry dirent;
	    try {
			dirent = mApi.metadata(fullPath, 1000, null, true, null);
			if(dirent.isDir)
			{
				result = deleteEntry(fullPath);
			}
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The counterpart of deleteFolder: a folder path returns false and nothing is deleted.
	 */
	public boolean deleteFile(String path){
		boolean result = false;
		String fullPath = StripeURL(path);
	    // Get the metadata for a directory
		DropboxAPI.Entry dirent;
	    try {
			dirent = mApi.metadata(fullPath, 1000, null, true, null);
			if(!dirent.isDir)
			{
				result = deleteEntry(fullPath);
			}
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes with no type check and no metadata request.
	 */
	public boolean deleteWhatever(String path){
		boolean result = false;
		String fullPath = StripeURL(path);
		result = deleteEntry(fullPath);	
		
		return result;
	}
		
	public boolean createFolder(String folderURL){
		boolean result = false;
		String fullPath = StripeURL(folderURL);
		try {
		   mApi.createFolder(fullPath);
	       result = true;
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds a readable multi-line summary; the "size" line uses the SDK's size text rather than
	 * bytes, and the revision is shown under "ID".
	 */
	public String getEntryInfo(String url){
		String info = "";
		String fullPath = StripeURL(url);
		try {
			 // Get the metadata for a directory
			DropboxAPI.Entry existingEntry = mApi.metadata(fullPath, 1000, null, true, null);
			info = "Dropbox entry:\n --path:" + existingEntry.path +
					                  "\n --type:" + (existingEntry.isDir ? "Folder" : "File") +
	                                  "\n --size:" + existingEntry.size +
	                                  "\n --mimeType:" + existingEntry.mimeType + 
	                                  "\n --ID:" + existingEntry.rev + 
	                                  "\n --last modified:" + existingEntry.modified + "\n";
		} catch (DropboxException e) {
			info = "Dropbox get entry info failed:" + e;
		}
		return info;
	}
	
	/**
	 * Sums sizes recursively, making one metadata request for each child, files included; an empty
	 * folder or a file gives its own byte count, and a child whose request fails adds 0.
	 */
	public long getEntrySize(String path){
		long size = 0;
		String fullPath = StripeURL(path);
		try {
			 // Get the metadata for a directory
			DropboxAPI.Entry existingEntry = mApi.metadata(fullPath, 1000, null, true, null);
			
			if(existingEntry.isDir && existingEntry.contents.size() > 0){
				
			    int subitem_num = existingEntry.contents.size();
				
				for(int i = 0;i < subitem_num;i++){				
					DropboxAPI.Entry subentry = existingEntry.contents.get(i);
					size = size + getEntrySize(subentry.path);
				}	
				
			}else{				
				size = existingEntry.bytes;
			}
			
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		
		return size;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		
	}

	public void setMessageHandler(Handler MessageHandler) {
		m_MessageHandler = MessageHandler;
	}

	/**
	 * Replaces mApi with a session built from the given token and caches the token, calls
	 * reconnect, then returns connect's answer about whether the session is linked.
	 */
	public boolean logIn(Context context,String sessionkey,String sessionsecret) {
		boolean bSuccess = false;
		AndroidAuthSession session = buildSession(sessionkey,sessionsecret);
        mApi = new DropboxAPI<AndroidAuthSession>(session);
		mSessionKey = sessionkey;
		mSessionSecret = sessionsecret;
		reconnect();
		if(!bSuccess)
		{
			bSuccess = connect();
		}
		return bSuccess;
	}

	/**
	 * Unlinks the session and clears the logged-in flag; the stored preferences stay until
	 * clearSession is called.
	 */
	public void logOut() {
		if(null != mApi)
		{
			mApi.getSession().unlink();
		}
		setLoggedIn(false);
	}
	
	/**
	 * A blocking account request; returns "Dropbox" when it fails.
	 */
	public String getCurrentUserName() {
	      String username  = "Dropbox";
	      	try {
	      		mApi.getSession().isLinked();
	      		DropboxAPI.Account tempAccount = mApi.accountInfo();
	      		username = tempAccount.displayName;
				
	      	} catch (DropboxException e) {
	    		e.printStackTrace();
	    	}
	      return username;
	}

    /**
     * Only point where mLoggedIn is written; getLoggedIn reads it.
     */
    private void setLoggedIn(boolean loggedIn) {
    	showToast("session conection=" + loggedIn);
    	mLoggedIn = loggedIn;
    }
    
    public boolean getLoggedIn(){
    	return mLoggedIn;
    }

    /**
     * False when either key starts with "CHANGE" or no activity handles the "db-" plus app key URL
     * scheme that the authentication flow returns through.
     */
    private boolean checkAppKeySetup(Context ac) {
        // Check to make sure that we have a valid app key
        if (APP_KEY.startsWith("CHANGE") ||
        		APP_SECRET.startsWith("CHANGE")) {
            return false;
        }

        // Check if the app has set up its manifest properly.
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        String scheme = "db-" + APP_KEY;
        String uri = scheme + "://" + "valrevio.fileexplorer";
        Uri uUri = Uri.parse(uri);
        testIntent.setData(uUri);
        PackageManager pm = ac.getPackageManager();
        if (pm.queryIntentActivities(testIntent, 0).size() == 0) {
            return false;
        }

        return true;
    }

    private void showToast(String msg) {
        // Toasts are disabled
    }

    /**
     * Sends the text as obj and MsgType as what to m_MessageHandler, which must not be null.
     */
    private void showError(String msg,int MsgType) {
        Message message = new Message();
        message.arg1 = 0;
        message.obj = msg;
        message.what = MsgType;
        
        m_MessageHandler.sendMessage(message);
    }
    
    private String[] getKeys() {
        return null;
    }

    /**
     * With getKeys returning null as shown, this builds a session without an access token, ready
     * for startAuthentication.
     */
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;

        String[] stored = getKeys();
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }

        return session;
    }
    
    /**
     * A null or empty key or secret gives a fresh unlinked session; otherwise the pair is attached
     * as an existing access token.
     */
    private AndroidAuthSession buildSession(String keyname,String secret) {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;
        
        if(keyname == null || secret == null || keyname.length() <= 0 || secret.length() <= 0)
        {
            showToast("build new session");
           session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }else
        {
	      showToast("build old session");
	      AccessTokenPair accessToken = new AccessTokenPair(keyname, secret);
		  session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
	    }

        return session;
    }

	private String StripeURL(String url) {
		String temp = url;
		if(temp.indexOf("dropbox://") == 0 )
		{					
		    temp = temp.replaceFirst("dropbox://", "/");
		}		
		return temp;
	}
	
	public Boolean TestDropboxURL(UniversalElement testElement){
		 if(testElement.szAccountType.equals("dropbox://"))
		 {
			 return true;
		 }
		 return false;
	 }
	
	 public Boolean TestDropboxURL(String source) {
		 if(source.indexOf("dropbox://") == 0 )
		 {
			 return true;
		 }
		 return false;
	  }
	 
	 /**
	  * cancel(true) is tried on each task, and a reference is only dropped when the task reports
	  * it was cancelled.
	  */
	 public void interruptCopy(){
	  if(m_Upload != null)
	  {
		  m_Upload.cancel(true);
		  if(m_Upload.isCancelled())
		  {
			  m_Upload = null;
		  }
      }
	  
	  if(m_Download != null)
	  {
		  m_Download.cancel(true);
		  if(m_Download.isCancelled())
		  {
			  m_Download = null;
		  }
      }
	}
	 
     public void finishTask(){
     	m_Upload = null;
     	m_Download = null;
     }

     /**
      * Writes both token halves with a synchronous commit.
      */
     public void storeSession(Context context,String keyname,String secret) {
 		if(context != null)
 		{
 	      SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
 	      if(prefs != null)
 	      {
 	          SharedPreferences.Editor edit = prefs.edit();
 	          if(edit != null)
 	          {
 	             edit.putString(ACCESS_KEY_NAME, keyname);
 	             edit.putString(ACCESS_SECRET_NAME, secret);
 	             edit.commit();
 	          }
 	      }
 		}
     }

	public void clearSession(Context context) {
		if(context != null)
		{
		      SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		      SharedPreferences.Editor edit = prefs.edit();
		      edit.clear();
		      edit.commit();
	    }
	}

	/**
	 * Returns null when nothing is stored, because null is the default passed to getString, and an
	 * empty string when context is null.
	 */
	public String getSessionSecret(Context context) {
		String secret = "";
 		if(context != null)
 		{
 	        SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
 	        if(prefs != null)
 	        {
 	        	secret = prefs.getString(ACCESS_SECRET_NAME, null);
 	        }
 		}
		return secret;
	}
	
	/**
	 * Same contract as the Context form of getSessionSecret, for the key half.
	 */
	public String getSessionKey(Context context) {
		String KeyName = "";
 		if(context != null)
 		{
	       	SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
 	        if(prefs != null)
 	        {
 	       	    KeyName = prefs.getString(ACCESS_KEY_NAME, null);
 	        }
 		}
       	return KeyName;
	}

	/**
	 * Starts a new authentication with a tokenless session; startSession must run after the user
	 * comes back to read the resulting token.
	 */
	public void prepareSession(Context context) {
        AndroidAuthSession session = buildSession();
        mApi = new DropboxAPI<AndroidAuthSession>(session);
        checkAppKeySetup(context);
        mApi.getSession().startAuthentication(context);		
	}

	/**
	 * When authentication succeeded, it finishes it and sends the token pair in a broadcast whose
	 * package is set to this app, so only this package receives it.
	 */
	public void startSession(Context context) {
		if(null != mApi)
		{
			AndroidAuthSession session = mApi.getSession();
			
			TokenPair tokens = null;
			if(session.authenticationSuccessful() == true)
			{
				try
				{
				    session.finishAuthentication();
				    tokens = session.getAccessTokenPair();
				}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
				}
		    }
			
			if(tokens != null && context != null)
			{
				Intent intent = new Intent();
				intent.setAction("valrevio.fileexplorer.gui.broadcast.dropbox_auth.success");
				intent.setPackage(context.getPackageName());
				intent.putExtra("ACCESS_SECRET",tokens.secret);
				intent.putExtra("ACCESS_KEY",tokens.key);
				context.sendBroadcast(intent);
			}
		}
	}
}
