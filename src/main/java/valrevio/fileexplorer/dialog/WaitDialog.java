package valrevio.fileexplorer.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import valrevio.fileexplorer.R;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

/**
 * Wait Dialog
 * it is invoked when execute a certain work.
 * it is displayed certain progress information. 
 */
public class WaitDialog extends ActionDialog {
	ZeroExplorerInterface m_Service = null; // provide service.
	
	// back key callback message.
	int mMsgBackKeyCallback = 0;
	
	/**
	 * The handler argument is not stored, so replies go through the m_hMessageHandler inherited
	 * from ActionDialog.
	 */
	public WaitDialog(Context context, int layoutId, ZeroExplorerInterface service, Handler message) {
		super(context, layoutId);
		m_Service = service;
	}		
	
	/** 
	 * Message callback 
	 */
	public void registeBackKeyCallback(int nMessage){
		mMsgBackKeyCallback = nMessage;
	}
	
	/**
	 * Registe service.
	 */
	public void registePluginService(ZeroExplorerInterface service){
		m_Service = service;
	}
		
	// not use
	public boolean onOK(){
		return true;
	}
	
	/* back key.
	 * interrupt copy and send the back key callback message.
	 */
	public void onBackKey(){
		// set interrupt flag.
		if (null != m_Service) {
			// Copying is interrupted only when both the service and a handler are present; if
			// either is missing the back key does nothing here.
			if (null != m_hMessageHandler) {
				m_Service.interruptCopy(true);
				Message msg = new Message();
				msg.what = mMsgBackKeyCallback;
				m_hMessageHandler.sendMessage(msg);
			}
		}
	}
	public boolean onCancel(){	
		return false;
	}
	
	public void setMax(int nMax){
		// This assumes m_Dialog has been created and its layout contains pb_Progress; otherwise it
		// throws a NullPointerException.
		ProgressBar pb_Progress = (ProgressBar) m_Dialog.findViewById(R.id.pb_Progress);
		
		pb_Progress.setMax(nMax); // set max of progress bar.
	}
	
	public void hide(){
		if ( m_Dialog != null ){
			m_Dialog.hide();
		}
	}
	
	/**
	 * Update status
	 */
	public void setStatus(String szStatus){
		// m_Dialog must not be null here, because findViewById is called before any null check.
		TextView tvStatus = (TextView) m_Dialog.findViewById(R.id.tv_Status); // status
		
		if ( szStatus != null && tvStatus != null){
			tvStatus.setText(szStatus);
		}		
	}
}
