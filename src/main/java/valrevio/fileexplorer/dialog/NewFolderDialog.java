/*
 * Asks for a folder name and creates that folder through the file system given to setParam. The
 * concrete LocalFS, SambaFS, FtpFS or DropboxFS cast is chosen from the account type of the
 * current element. onOK checks the typed name and passes it to newFolder, and failures with a
 * non-OK status appear as a toast.
 */
package valrevio.fileexplorer.dialog;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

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

public class NewFolderDialog extends ActionDialog
{
	ZeroExplorerInterface m_Service = null;

	String m_CurrentPath = "";
	BaseFS m_FS = null;
	
	private String m_szErrMsg = null;
	/**
	 * Static, so every instance uses the context of the most recently constructed dialog for its
	 * error messages.
	 */
	static Context context;
	
	public NewFolderDialog(FileExplorerConnectiveActivity context, int layoutId)
	{
		super(context, layoutId);
		NewFolderDialog.context = context;
	}
	
	public void registeService(ZeroExplorerInterface mZeroInterface)
	{
		m_Service = mZeroInterface;
	}
	
	@Override
	public boolean onOK()
	{
		boolean bRet = true;
		if(m_Dialog != null)
		{
			EditText edit = (EditText) m_Dialog.findViewById(R.id.edit_Input);
			if(edit != null)
			{
				String szName = edit.getText().toString();
				// Only an empty name returns false. A name with an illegal character shows a toast
				// but still returns true, and so does any create attempt, whether it succeeds or
				// fails.
				if(szName != null && szName.length() >= 1)
				{	
					// A non-negative result is treated as meaning the name contains an invalid
					// character.
					long pos = BaseFS.checkInvalidChar(szName);
					if(pos >= 0)
					{
						Toast.makeText(mContext, mContext.getString(R.string.alert_msg_folder_illegal_char), Toast.LENGTH_SHORT).show();
					}
					else
					{
						newFolder(szName);
					}
				}
				else
				{
					bRet = false;
				}
			}
		}
		return bRet;
	}
		
	@Override
	public boolean onCancel()
	{
		return false;
	}
	

	public void setParam(String path, BaseFS fs)
	{
		m_CurrentPath = path;
		m_FS = fs;
	}

	private boolean newFolder(String name)
	{
		
		boolean bResult = false;
		UniversalElement element = new UniversalElement();
		// When the file system has a current element, a copy of it supplies the account type and
		// base path. Otherwise a bare element is built whose path is the typed name itself.
		if(m_FS.mCurrentElement != null)
		{
			element = m_FS.mCurrentElement.duplicate();
		}
		else
		{
			element.path = name;
			// Dropbox folders are created under the current path
			if(m_CurrentPath.indexOf("dropbox://") == 0)
			{
				element.szAccountType = "dropbox://";
				element.path = m_CurrentPath;
			}
		}
		
		// Account types not listed here leave bResult false and create nothing.
		switch(element.getAccountType())
		{
			case ACCOUNT_LOCAL:
			{
				LocalFS localFS = (LocalFS)m_FS;
				if(localFS != null)
				{
					// Local folders go under m_CurrentPath, while the other account types use the
					// element's path as the parent.
					String strNewFolder = BaseFS.appendSubFolder(m_CurrentPath, name);
					bResult = localFS.create(strNewFolder);
					if(!bResult)
					{
						CommonError err = localFS.getError();
						if(err.getStatus() != CommonError.Status.STATUS_OK)
			        	{
							m_szErrMsg = ErrorMessage.getErrorMsg(err, context,element);
							Toast.makeText(NewFolderDialog.context, m_szErrMsg, Toast.LENGTH_SHORT).show();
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
					String strNewFolder = BaseFS.appendSubFolder(element.path, name);
					bResult = smbFS.create(strNewFolder);
					if(!bResult)
					{
						CommonError err = smbFS.getError();
						if(err.getStatus() != CommonError.Status.STATUS_OK)
			        	{
							m_szErrMsg = ErrorMessage.getErrorMsg(err, context,element);
							Toast.makeText(NewFolderDialog.context, m_szErrMsg, Toast.LENGTH_SHORT).show();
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
					String strNewFolder = BaseFS.appendSubFolder(element.path, name);
					bResult = ftpFS.create(strNewFolder);
					if(!bResult)
					{
						CommonError err = ftpFS.getError();
						if(err.getStatus() != CommonError.Status.STATUS_OK)
			        	{
							m_szErrMsg = ErrorMessage.getErrorMsg(err, context,element);
							Toast.makeText(NewFolderDialog.context, m_szErrMsg, Toast.LENGTH_SHORT).show();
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
					String strNewFolder = BaseFS.appendSubFolder(element.path, name);
					bResult = dropboxFS.create(strNewFolder);
				}
			}
			break;
		}
		
		return bResult;
	}
	

}
