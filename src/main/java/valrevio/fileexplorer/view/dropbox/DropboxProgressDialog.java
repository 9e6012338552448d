/*
 * Shows copy progress for Dropbox transfers in the dialog held by ActionDialog. The progress bar
 * runs from 0 to 100, and setProgress updates it together with an optional status line. Cancelling
 * asks the DropboxFS to interrupt its copy.
 */
package valrevio.fileexplorer.view.dropbox;

import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.R;
import valrevio.fileexplorer.dialog.ActionDialog;
import valrevio.fileexplorer.fs.DropboxFS;

public class DropboxProgressDialog extends ActionDialog
{
	DropboxFS m_DropboxFS = null;

	public DropboxProgressDialog(FileExplorerConnectiveActivity context, int nLayoutID, DropboxFS dropboxFS)
	{
		super(context, nLayoutID);
		
		m_DropboxFS = dropboxFS;
		// With a maximum of 100, callers pass percentages to setProgress.
		setMax(100);
	}
	
	@Override
	public boolean onCancel()
	{
		Log.e("DropboxProgressDialog","onCancel()");
		interruptDropboxCopy();
		return false;
	}

	@Override
	public boolean onOK()
	{
		Log.e("DropboxProgressDialog","onOK()");
		return false;
	}
	
	public void setMax(int nMax)
	{
		ProgressBar pbProgress = (ProgressBar) m_Dialog.findViewById(R.id.pb_Progress);
		pbProgress.setMax(nMax);
	}
	
	public int getMax()
	{
		int nResult = 0;
		
		ProgressBar pbProgress = (ProgressBar) m_Dialog.findViewById(R.id.pb_Progress);
		if ( pbProgress != null )
		{
			nResult = pbProgress.getMax();
		}
		return nResult;
	}
	
	public void setProgress(int nCur, String szStatus)
	{
		ProgressBar pbProgress = (ProgressBar) m_Dialog.findViewById(R.id.pb_Progress);
		if ( pbProgress != null )
		{
			pbProgress.setProgress(nCur);
		}
		
		TextView tvStatus  = (TextView) m_Dialog.findViewById(R.id.tv_Status);
		// A null status leaves the previous text in place.
		if ( (tvStatus != null) && (szStatus != null) )
		{
			tvStatus.setText(szStatus);
		}
	}

	@Override
	public void hide()
	{
		if ( m_Dialog != null )
		{
			m_Dialog.hide();
		}
	}

	public void show()
	{
		if ( m_Dialog != null )
		{
			m_Dialog.show();
		}
	}

	private void interruptDropboxCopy()
	{
		m_DropboxFS.interruptCopy();
	}
}
