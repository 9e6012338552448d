/*
 * Base thread for a long file job that reports its progress to a UI Handler. initNotification
 * stores the handler and four message codes; sendMessage posts a bare message carrying one of
 * those codes, and NotifyProgressTimer, once scheduled on a Timer, posts the progress code on each
 * tick. run clears the interrupt flag, calls the empty tasks hook, then clears the flag again, so
 * a flag set before start is lost and the flag reads false once run returns.
 */
package valrevio.fileexplorer.thread;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.R;
import valrevio.fileexplorer.dialog.ProgressDialog;

public class ZeroProgressThread extends Thread
{
	FileExplorerConnectiveActivity m_Activity = null;
	Handler m_Handler = null;
	
	//+++message defined by user
	int	m_nMessageProgress 		= 0;
	int	m_nMessageFailure 		= 0;
	int	m_nMessageFinished 		= 0;
	int	m_nMessageMaxCalculate 	= 0;
	
	Timer m_ProgressTimer 		= null;
	long m_lMaxProgress 		= 0;
	long m_lBPS 				= 0;

	long m_lLastProgress 		= 0;
	long m_lLastProgressTime 	= 0;
	
	boolean	m_bInterrupt 			= false;
	/**
	 * Starts as TASK_WAIT_CONFIRM; see ThreadStyle for what each style means.
	 */
	ThreadStyle	m_CopyStyle 		= ThreadStyle.TASK_WAIT_CONFIRM;
	String m_ConfirmMessage 		= "";
	String m_szErr 					= null;
	
	ProgressDialog m_ProgressDialog = null;
	
	public ZeroProgressThread(FileExplorerConnectiveActivity Activity)
	{
		m_Activity = Activity;
	}

	//==================================================
	// Attribute
	//==================================================
	public boolean isInterrupt()
	{
		return m_bInterrupt;
	}
	
	/**
	 * getCopyCount, getErrorMessage, getProgress and getProgressPath return fixed values here (0
	 * or an empty string), not anything tracked by this class.
	 */
	public int getCopyCount()
	{
		return 0;
	}
	
	public long getProgressMax()
	{
		return m_lMaxProgress;
	}
	
	public String getErrorMessage()
	{
		return "";
	}
	public void sendMessage( int nMessage )
	{
		// A handler is required and codes of zero or less are dropped, so passing 0 to
		// initNotification for a code switches that notification off.
		if( m_Handler == null || nMessage <= 0)
			return;
		
		//+++send copy event
		Message message = new Message();
		message.what = nMessage;
		m_Handler.sendMessage( message );
	}	
	
	public long getProgress()
	{
		return 0;
	}
	public long getBPS()
	{
		return m_lBPS;
	}
	public String getProgressPath()
	{
		return "";
	}
	/**
	 * Sets only this object's own flag read by isInterrupt; it does not call Thread.interrupt, so
	 * a thread blocked in wait or sleep is not woken by it.
	 */
	public void interrupt( boolean bInterrupt )
	{
		m_bInterrupt = bInterrupt;
	}
	public void initNotification( Handler oHandler, int nMessageProgress, int nMessageFinished, int nMessageFailure, int nMessageMaxCalculate )
	{
		m_Handler = oHandler;
		m_nMessageProgress 		= nMessageProgress;
		m_nMessageFinished 		= nMessageFinished;
		m_nMessageFailure 		= nMessageFailure; 
		m_nMessageMaxCalculate 	= nMessageMaxCalculate; 
	}
	/**
	 * Each tick sends m_nMessageProgress through sendMessage, so it stays silent until
	 * initNotification has set a handler and a positive progress code.
	 */
	public class NotifyProgressTimer extends TimerTask
	{
		@Override
		public void run() 
		{
			sendMessage( m_nMessageProgress );
		}
	}
	
	public void startProgress()
	{
		// Only builds and initializes the dialog with the copy title and OK and Cancel labels;
		// nothing here shows it or schedules m_ProgressTimer.
		m_ProgressDialog = new ProgressDialog(m_Activity, R.layout.progress_dialog);
		
		m_ProgressDialog.init( null );
		m_ProgressDialog.init(m_Activity.getString(R.string.title_copy_progress),
					        "                         ",
					        m_Activity.getString(R.string.btn_OK),
					        m_Activity.getString(R.string.btn_Cancel));
	}
	
	public String getConfirmMsg()
	{
		return m_ConfirmMessage;
	}
	public void run()
	{
		//+++run copy job
		m_bInterrupt = false;		
		tasks();
		m_bInterrupt = false;
	}
	
	public void tasks()
	{
		
	}
	
	enum ThreadStyle
	{
		TASK_WAIT_CONFIRM,		//must confirm overwrite or not
		TASK_FORCE,				//ignore all confirmation
		TASK_ABORT 				//never overwrite
	}
}
