/*
 * Turns a CommonError status into the text shown to the user, mostly taken from string resources.
 * For the recursion, existing-destination and read-only cases it inserts the affected element's
 * name. A null element gives an empty name, and an OK status gives an empty string.
 */
package valrevio.fileexplorer;

import android.content.Context;

import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.UniversalElement;

public class ErrorMessage {
    public static String getErrorMsg(CommonError error, Context context, UniversalElement element) {
        String szTargetName = "";
        if (element != null) {
            szTargetName = element.name;
        }
        String result;
        switch (error.getStatus()) {
            case STATUS_OK:
                result = "";
                break;
            case STATUS_FOLDER_ILLEGAL_CHAR:
                result = context.getString(R.string.alert_msg_folder_illegal_char);
                break;
            case STATUS_FOLDER_EXIST:
                result = context.getString(R.string.alert_msg_folder_exist);
                break;
            case STATUS_FOLDER_EMPTY:
                result = context.getString(R.string.alert_msg_folder_name_empty);
                break;
            case STATUS_FTP_CONN_ERROR:
                result = context.getString(R.string.error_msg_ftp_connection_failure);
                break;
            case STATUS_ERROR_UNKNOW:
                result = context.getString(R.string.err_msg_unknown_error);
                break;
            // The only message here not taken from resources.
            case STATUS_FTP_CONN_CLOSED:
                result = "Exception : FTP Connection Closed.";
                break;
            // Both connection statuses share one message, as do the four read-only statuses below,
            // which all report a permission error.
            case STATUS_SOCKET_EXCEPTION:
            case STATUS_UNKNOWN_HOST:
                result = context.getString(R.string.err_msg_server_connect_failure);
                break;
            case STATUS_AUTH_FAILURE:
                result = context.getString(R.string.alert_msg_auth_failure);
                break;
            case STATUS_RECURSIVE_OVER:
                result = context.getString(R.string.alert_msg_recursive_over, szTargetName);
                break;
            case STATUS_DEST_EXIST:
                result = context.getString(R.string.alert_msg_dest_exist, szTargetName);
                break;
            case STATUS_RDONLY_ADD:
            case STATUS_RDONLY_RENAME:
            case STATUS_RDONLY_DEL:
            case STATUS_RDONLY_COPY:
                result = context.getString(R.string.error_msg_premission_denied, szTargetName);
                break;
            // Uses the same text as the unknown-error case.
            case STATUS_IO_EXCEPTION:
                result = context.getString(R.string.err_msg_unknown_error);
                break;
            default:
                // Statuses without a case get the unknown-error text plus the status value, so the
                // log or dialog still tells them apart.
                result = context.getString(R.string.err_msg_unknown_error) + " err_id:" + error.getStatus();
                break;
        }
        return result;
    }
}
