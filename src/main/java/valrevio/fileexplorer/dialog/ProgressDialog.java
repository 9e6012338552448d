/*
 * Shows a progress bar and status text for work run by a ZeroThread, scaling any long progress
 * value onto a fixed 0 to 1000 bar. Cancel interrupts the thread attached through init, and the
 * back key sends the cancel callback message.
 */
package valrevio.fileexplorer.dialog;

import android.widget.ProgressBar;
import android.widget.TextView;

import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.R;
import valrevio.fileexplorer.thread.ZeroThread;

public class ProgressDialog extends ActionDialog
{
	
	long m_lMax = 0;
	long m_lProgress = 0;

	/**
	 * Fixed bar resolution; m_lMax starts at this value until setMax supplies the real total.
	 */
	final int m_nPorgressMax = 1000;
	
	ZeroThread m_Thread = null;
	
	public ProgressDialog(FileExplorerConnectiveActivity context, int layoutId)
	{
		super(context, layoutId);
				
		m_Thread = null;
		
		m_lMax = m_nPorgressMax;
		
		ProgressBar pb = (ProgressBar)m_Dialog.findViewById(R.id.pb_Progress);
		if(pb != null)
		{
			pb.setMax(m_nPorgressMax);
		}
	}
	
	
	public void init(ZeroThread thread)
	{
		m_Thread = thread;
	}
	
	
	@Override
	public void onBackKey()
	{
		
		if(m_Thread != null && !m_Thread.isInterrupt())
		{
			waitInterrupted();
		}
		
		SendMessage(m_nCallbackMessageCancel);
	}
	
	private void waitInterrupted()
	{
	}
	
	@Override
	public boolean onCancel()
	{
		// If init was never called, no thread is attached and cancel interrupts nothing.
		if(m_Thread != null)
			m_Thread.interrupt(true);
		return false;
	}
	
	@Override
	public boolean onOK()
	{
		return true;
	}
	
	public void setMax(long lSize)
	{
		m_lMax = lSize;
	}
	
	public long getMax()
	{
		return m_lMax;
	}
	
	public void setProgress(long lProgress, String szMsg)
	{
		
		int nProgress = calculateProgress(lProgress);
		
		ProgressBar pb = (ProgressBar)m_Dialog.findViewById(R.id.pb_Progress);
		if(pb != null)
		{
			pb.setProgress(nProgress);
		}
		
		TextView tv = (TextView)m_Dialog.findViewById(R.id.tv_Status);
	    if(tv != null)
		{
	    	// A null message keeps the previous status text.
	    	if(szMsg != null)
	    		tv.setText(szMsg);
		}
	}
	
	@Override
	public void hide()
	{
		if(m_Dialog != null)
		{
			m_Dialog.hide();
		}
	}
	
	/**
	 * Maps progress onto 0 to 1000. With max 2000 and progress 500, 500/2000 = 0.25, and 0.25 ×
	 * 1000 gives 250. Progress at or above max gives 1000, so a max of 0 shows a full bar for any
	 * non-negative progress.
	 */
	private int calculateProgress(long lProgress)
	{
		int nProgress = m_nPorgressMax;
		
		if(lProgress >= m_lMax)
		{
			nProgress = m_nPorgressMax;
		}
		else
		{
			double dProgress = (double)lProgress / (double)m_lMax;
			dProgress *= m_nPorgressMax;
			if(dProgress > m_nPorgressMax)
			{
				nProgress = m_nPorgressMax;
			}
			else
			{
				nProgress = (int)dProgress;
			}
		}

		return nProgress;
	}	
	
}
