/*
 * Runs a file search through the service on a background thread and shows what it finds. Both
 * onOK, which reads the key from the dialog's input field, and asyncSearch, which takes a key and
 * a recursion depth, build a new SearchThread, give it the service and file list, and start it.
 * The thread calls the service's search on the path stored by setParam, then posts the dialog's
 * cancel message id to its handler. updateResult and getStatus read the results and their count
 * back from the service, and onCancel asks the service to stop.
 */
package valrevio.fileexplorer.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.R;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

/**
 * Search Dialog.
 * Search file in specified directory.
 */
public class SearchDialog extends ActionDialog {
	/** components of application*/
	ZeroExplorerInterface 	m_Service 			= null;
	UniversalElement 		m_CurrentPath 		= new UniversalElement(); // search path.
	FileWraper 				m_FileWraper 		= null;
	WaitDialog				m_WaitDialog		= null;
	
	SearchThread m_Thread = null; // search  thread.
	/**
	 * Static, so every instance shares the activity of the most recently constructed dialog;
	 * getStatus reads its string resource from here.
	 */
	static Context context = null;
	
	
	public SearchDialog(FileExplorerConnectiveActivity activity, int layoutId) {
		super(activity, layoutId);
		context = activity;
	}
	
	// service registe.
	public void registeService(ZeroExplorerInterface service){
		m_Service = service;
	}
	
	// update file list.
	// update result after searching.
	public void updateResult(FileWraper fw){
		// Rebuilds the list from scratch: it clears fw, then copies service results 0 to count-1
		// and skips null entries. The service's search progress serves as the number of results
		// found.
		fw.cleanAll();
		
		int cnt = m_Service.getSearchProgress();
		
		for ( int i = 0; i < cnt; i ++ ){
			UniversalElement temp = m_Service.getSearchResult(i);
			
			if ( temp != null ){
				if ( fw != null ){
					fw.addItem(temp);
				}
			}
		}		
	}

	/// on ok
	public boolean onOK() {
		boolean result = true;
		if (null != m_Dialog) {
			EditText searchBar = (EditText) m_Dialog.findViewById(R.id.edit_Input);
			
			if (null != searchBar) {
				String key = searchBar.getText().toString();
	
				if (key.length() > 0) {
					// A new thread is made for every search because a Thread can be started only
					// once.
					m_Thread = new SearchThread();
					
					if (null != m_Thread) {
						
						m_Thread.init(m_Service, m_FileWraper);
							
						// Both ids are the dialog's cancel callback, so the handler gets that id
						// when the search finishes.
						m_Thread.setMessage(m_hMessageHandler, m_nCallbackMessageCancel,
								m_nCallbackMessageCancel);
						
						// Searches started from the dialog pass a recursion limit of 0 to the
						// service.
						m_Thread.setKey(key, 0);
						m_Thread.start();
					}
				}
			}
		}
	
		// Returns true even when the key is empty and no search starts.
		return result;
	}

	// on cancel
	public boolean onCancel() {
		boolean result = false;
		if ( m_Thread != null ){
			// Stops the search through the service's interrupt flag, not Thread.interrupt, so the
			// thread ends once the service's search call returns.
			m_Thread.interrupt(true);
		}
		return result;
	}
	
	// quick search
	public void asyncSearch(String key, int nRecursive){
		// A length is never negative, so unlike onOK an empty key still starts a search here; only
		// the ignore flag blocks it.
		if ( key.length() >= 0 ){
			if ( isIgnoreSearch() != true){
				m_Thread = new SearchThread();
				
				if (null != m_Thread) {
					m_Thread.init(m_Service, m_FileWraper);
					m_Thread.setMessage(m_hMessageHandler, m_nCallbackMessageCancel, m_nCallbackMessageCancel);
					m_Thread.setKey(key, nRecursive);
					m_Thread.start();
				}
			}
		}
	}
	
	// set data
	public void setParam(UniversalElement path, FileWraper fw, WaitDialog wd){
		m_CurrentPath = path;
		m_FileWraper = fw;
		m_WaitDialog = wd;
	}
	
	public String getStatus(){
		String result = "";
		
		if ((null != context) && (null != m_Service)) {
			String szFounded = context.getString(R.string.searching_founded);
			
			int nFounded = m_Service.getSearchProgress();
			// For example, 12 results give "12 " followed by the searching_founded string.
			result = nFounded + " " + szFounded;
		}
		
		return result;
	}
	
	private boolean m_bIgnoreSearch = false;
	public void setIgnoreSearch(boolean bIgnore) {
		m_bIgnoreSearch = bIgnore;
	}
	public boolean isIgnoreSearch() {
		return m_bIgnoreSearch;
	}
	
	
    /**
     * Search Thread
     * Search file in current path destination.*/
    class SearchThread extends Thread{
    	String 	m_Key 					= ""; // search key
		ZeroExplorerInterface 	m_Service 				= null;
		FileWraper	m_FileWraper 		= null; // file list of current directory.
		
		boolean	m_bIterrupt 	= false; // flag interrupt search
		boolean m_bRunning 		= false;
		
		// message handling
		Handler  m_MessageHandler 		= null;
		int		m_nMessageSuccess 		= 0;
		int		m_nMessageFailure 		= 0;
		int m_nRecursiveMax	              =0;
		/**Initilize thread.*/
		public void init(ZeroExplorerInterface service, FileWraper fw){
			m_Service = service;
			m_FileWraper = fw;
		}
		
		public void setKey(String key, int nRecursive){
			m_Key = key;
			m_nRecursiveMax = nRecursive;
		}
		
		// set reply data
		public void setMessage(Handler handle, int nOKMsg, int nFailMsg){
			m_nMessageSuccess = nOKMsg;
			m_nMessageFailure = nFailMsg;
			
			m_MessageHandler = handle;
		}
		    	
    	/** Search thread entry*/
    	public void run(){
    		if ( m_Key != null){
    			if ( m_Key.length() >= 0 ){
    				search(m_Key, m_nRecursiveMax);
    			}
    		}
    	}
    	
	    public void interrupt(boolean bInterrupt) {
	    	if ( m_Service != null ){
		        m_Service.interruptSearch(bInterrupt);
	    	}
	    }

    	
    	// search with key.
		private boolean search(String key, int nRecursive) {
			boolean bResult = false;
			
			if ( m_Service != null ){
				// Blocks on the outer dialog's m_CurrentPath, so setParam must be called before
				// the thread starts.
				m_Service.search(m_CurrentPath, key, "", nRecursive);
			}
				
			// The success id is sent whether or not the service was present, and the returned
			// value is always false.
			if ( m_MessageHandler != null ) {
				Message msg = new Message();
			
				msg.what = m_nMessageSuccess;
				m_MessageHandler.sendMessage(msg);
			}
			
			return bResult;
		}    	
    }
}
