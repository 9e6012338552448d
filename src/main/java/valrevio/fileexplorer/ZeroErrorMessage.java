/*
 * Turns a CommonError status into a localized message from string resources and shows messages as
 * short toasts. getMessage picks the resource for each status and getResString formats it with any
 * extra arguments. showErrMsg and showErrMsgArgs prefer the error's own message text and fall back
 * to that mapping only when it is null or empty.
 */
package valrevio.fileexplorer;

import android.content.Context;
import android.widget.Toast;

import valrevio.fileexplorer.zeroservice.CommonError;

public class ZeroErrorMessage
{
	Context mContext	= null;
	CommonError mError	= null;
	
	public ZeroErrorMessage(Context appContext)
	{
		mContext = appContext;
	}
	
	/**
	 * STATUS_OK, any status not listed and a missing context all give an empty string.
	 */
	public String getMessage(CommonError.Status status, String... args)
	{
		String strMsg = "";
		if (mContext != null)
		{
			switch (status)
			{
				case STATUS_OK:
					strMsg = "";
					break;
				
				case STATUS_OPEN_FAILURE:
					strMsg = getResString(R.string.error_msg_open_failed, args);
					break;
					
				case STATUS_AUTH_REQUIRE:
					strMsg = getResString(R.string.error_msg_auth_require, args);
					break;
					
				case STATUS_AUTH_FAILURE:
					strMsg = getResString(R.string.alert_msg_auth_failure, args);
					break;
					
				case STATUS_SOCKET_EXCEPTION:
					strMsg = getResString(R.string.error_msg_socket_exception, args);
					break;
					
				case STATUS_IO_EXCEPTION:
					strMsg = getResString(R.string.error_msg_io_exception, args);
					break;
					
				case STATUS_ERROR_UNKNOW:
					strMsg = getResString(R.string.err_msg_unknown_error, args);
					break;
					
				case STATUS_CONNECTION_EXCEPTION:
					strMsg = getResString(R.string.error_msg_connection_exception, args);
					break;
					
				case STATUS_CREATE_FOLDER_FAILURE:
					strMsg = getResString(R.string.error_msg_create_folder_failure, args);
					break;
					
				case STATUS_FILE_NOT_FOUND:
					strMsg = getResString(R.string.error_msg_file_not_found, args);
					break;

				case STATUS_FTP_PATH_FAILURE:
					strMsg = getResString(R.string.error_msg_ftp_wrong_path, args);
					break;

				case STATUS_ACCESS_DEINED:
					strMsg = getResString(R.string.error_msg_access_denied, args);
					break;
					
				case STATUS_FOLDER_EXIST:
					strMsg = getResString(R.string.error_msg_folder_exist, args);
					break;
					
				case STATUS_FTP_CONN_ERROR:
					strMsg = getResString(R.string.error_msg_ftp_connection_failure, args);
					break;
					
				case STATUS_FTP_OP_ERROR:
					strMsg = getResString(R.string.error_msg_ftp_op_error, args);
					break;
					
				case STATUS_FTP_SERVICE_NOT_AVAILABLE:
					strMsg = getResString(R.string.error_msg_ftp_service_not_available, args);
					break;
					
				case STATUS_FOLDER_ILLEGAL_CHAR:
					strMsg = getResString(R.string.error_msg_folder_illegal_char, args);
					break;
					
				case STATUS_FOLDER_EMPTY:
					strMsg = getResString(R.string.error_msg_folder_empty, args);
					break;
					
				case STATUS_FTP_CONN_CLOSED:
					strMsg = getResString(R.string.error_msg_ftp_conn_closed, args);
					break;
					
				case STATUS_UNKNOWN_HOST:
					strMsg = getResString(R.string.error_msg_unknow_host, args);
					break;
					
				// Only the second argument is used for this message, so it needs at least two
				// arguments; with fewer, the resource is read without formatting.
				case STATUS_RECURSIVE_OVER:
					if (args != null && args.length > 1)
						strMsg = getResString(R.string.error_msg_recursive_over, args[1]);
					else
						strMsg = getResString(R.string.error_msg_recursive_over);
					break;
					
				case STATUS_DEST_EXIST:
					strMsg = getResString(R.string.error_msg_dest_exist, args);
					break;
					
				// These four read-only statuses share one message resource.
				case STATUS_RDONLY_DEL:
					strMsg = getResString(R.string.error_msg_read_only, args);
					break;
					
				case STATUS_RDONLY_ADD:
					strMsg = getResString(R.string.error_msg_read_only, args);
					break;
					
				case STATUS_RDONLY_RENAME:
					strMsg = getResString(R.string.error_msg_read_only, args);
					break;
					
				case STATUS_RDONLY_COPY:
					strMsg = getResString(R.string.error_msg_read_only, args);
					break;
					
				case STATUS_INTERRUPT_COPY:
					strMsg = getResString(R.string.error_msg_interrupted_copy, args);
					break;
					
				case STATUS_DLNA_ENUMLATE_TIMEOUT:
					strMsg = getResString(R.string.error_msg_dlna_enumlate_timeout, args);
					break;
					
				default:
					break;
			}
		}
		return strMsg;
	}
	
	/**
	 * With at least one argument, the array is passed as format arguments to Context.getString, so
	 * args[0] fills the first placeholder, args[1] the second, and so on; otherwise the raw
	 * resource text is returned.
	 */
	private String getResString(int nResID, String... args)
	{
		String strMsg = "";
		if (mContext != null)
		{
			if (args != null && args.length >= 1)
				strMsg = mContext.getString(nResID, args);
			else
				strMsg = mContext.getString(nResID);
		}
		return strMsg;
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	public void showErrorMessage(String strMsg)
	{
		if (strMsg != null && strMsg.length() > 0)
		{
			if (mContext != null)
			{
				Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * The status fallback passes no arguments, so the mapped resource is not formatted. The toast
	 * is shown whatever the resulting text, including an empty one.
	 */
	public void showErrMsg(CommonError error)
	{
		if (mContext != null && error != null)
		{
			String strMsg = error.getMessage();
			if (strMsg == null || strMsg.length() < 1)
				strMsg = this.getMessage(error.getStatus());
			
			Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Works like showErrMsg, but the arguments reach the status mapping; for example,
	 * STATUS_RECURSIVE_OVER with two arguments formats its message with the second one.
	 */
	public void showErrMsgArgs(CommonError error, String... args)
	{
		if (mContext != null && error != null)
		{
			String strMsg = error.getMessage();
			if (strMsg == null || strMsg.length() < 1)
				strMsg = this.getMessage(error.getStatus(), args);
			
			Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
		}
	}
}
