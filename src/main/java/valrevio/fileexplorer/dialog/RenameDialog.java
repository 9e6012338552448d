/*
 * Renames one element within its folder. setParam stores the element and file system and prefills
 * the input with the element's name. onOK checks the new name and builds a destination in the same
 * parent folder. rename then dispatches to LocalFS, SambaFS, FtpFS or DropboxFS by account type,
 * and failures with a non-OK status appear as toasts.
 */
package valrevio.fileexplorer.dialog;

import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import valrevio.fileexplorer.ErrorMessage;
import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.R;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.fs.FtpFS;
import valrevio.fileexplorer.fs.LocalFS;
import valrevio.fileexplorer.fs.SambaFS;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class RenameDialog extends ActionDialog
{
	ZeroExplorerInterface m_Service = null;

	UniversalElement m_CurrentElement = null;
	BaseFS m_FS = null;
	
	public RenameDialog(FileExplorerConnectiveActivity context, int layoutId)
	{
		super(context, layoutId);
	}
	
	public void registeService(ZeroExplorerInterface mZeroInterface)
	{
		m_Service = mZeroInterface;
	}
	
	@Override
	public boolean onOK()
	{
		if(m_Dialog != null && m_CurrentElement != null)
		{
			EditText edit = (EditText) m_Dialog.findViewById(R.id.edit_Input);
			if(edit != null)
			{
				String szNewName = edit.getText().toString();
				if(szNewName.isEmpty())
                {
                	Toast.makeText(mContext, mContext.getString(R.string.alert_msg_folder_name_empty), Toast.LENGTH_SHORT).show();
                }
				else if(BaseFS.checkInvalidChar(szNewName) >= 0)
				{
					Toast.makeText(mContext, mContext.getString(R.string.alert_msg_folder_illegal_char), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The destination keeps the source's parent, so renaming an element at
					// a/b/old.txt to new.txt targets new.txt inside the parent path that
					// getParentPath returns for a/b/old.txt.
					String szDestination = m_FS.getParentPath(m_CurrentElement.path);
					szDestination = BaseFS.appendSubFolder(szDestination, szNewName);
					
					rename(m_CurrentElement.path, szDestination);
				}
			}
		}
		// true is returned in every case, including an empty or invalid name after its toast.
		return true;
	}
		
	@Override
	public boolean onCancel()
	{
		return false;
	}
	

	public void setParam(UniversalElement element, BaseFS fs)
	{
		m_CurrentElement = element;
		m_FS = fs;
		
		 // java.io.File.getName takes the text after the last separator, so a path ending in
		 // /docs/report.txt prefills report.txt.
		 File file = new File(element.path);
		 String szName = file.getName();
		
		EditText edit = (EditText) m_Dialog.findViewById(R.id.edit_Input);
		edit.setText(szName);
	}

	private boolean rename(String szSource, String szDestination)
	{
		boolean bResult = false;
		
		UniversalElement source = new UniversalElement();
		// A copy of the file system's current element supplies connection details. Its path and
		// account type are then overwritten with the renamed element's, so the switch and any
		// error message refer to that element.
		if(m_FS.mCurrentElement != null)
		{
			source = m_FS.mCurrentElement.duplicate();
		}
		
		source.path = szSource;
		
		if(m_CurrentElement != null)
		{
			source.szAccountType = m_CurrentElement.szAccountType;
		}
		
		
		// Account types not matched here leave bResult false.
		switch(source.getAccountType())
		{
			case ACCOUNT_LOCAL:
			{
				LocalFS localFS = (LocalFS)m_FS;
				if(localFS != null)
				{
					bResult = localFS.rename(szSource, szDestination);
					if(!bResult)
					{
						CommonError err = localFS.getError();
						if(err.getStatus() != CommonError.Status.STATUS_OK)
			        	{
							String strErrMsg = ErrorMessage.getErrorMsg(err, mContext,source);
							Toast.makeText(mContext, strErrMsg, Toast.LENGTH_SHORT).show();
			        	}
					}
				}
			}
			break;
			case ACCOUNT_SAMBA:
			{
				SambaFS smbFS = (SambaFS)m_FS;
				if(smbFS != null)
				{
					bResult = smbFS.rename(szSource, szDestination);
					if(!bResult)
					{
						CommonError err = smbFS.getError();
						if(err.getStatus() != CommonError.Status.STATUS_OK)
						{
							String strErrMsg = ErrorMessage.getErrorMsg(err, mContext,source);
							Toast.makeText(mContext, strErrMsg, Toast.LENGTH_SHORT).show();
			        	}
					}
				}
			}
			break;
			case ACCOUNT_FTP:
			{	
				FtpFS ftpFS = (FtpFS)m_FS;
				if(ftpFS != null)
				{
					// FTP logs in with the source element's details before renaming.
					ftpFS.login(source);
					bResult = ftpFS.rename(szSource, szDestination);
					if(!bResult)
					{
						CommonError err = ftpFS.getError();
						if(err.getStatus() != CommonError.Status.STATUS_OK)
						{
							String strErrMsg = ErrorMessage.getErrorMsg(err, mContext,source);
							Toast.makeText(mContext, strErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			break;
			case ACCOUNT_DROPBOX:
			{
				DropboxFS dropboxFS = (DropboxFS)m_FS;
				if(dropboxFS != null)
				{
					// A Dropbox failure returns false without showing any toast.
					bResult = dropboxFS.rename(szSource, szDestination);
				}
			}
		}
		
		return bResult;
	}
}
