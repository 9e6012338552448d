/*
 * Shows a saved FTP or Samba account as text in the prompt view of an ActionDialog so the user can
 * confirm it. Each non-empty account field becomes one labelled line. Both buttons close the
 * dialog, and each sends the handler message that setMessage registered for it.
 */
package valrevio.fileexplorer.dialog;

import android.content.Context;
import android.widget.TextView;

import valrevio.fileexplorer.R;
import valrevio.fileexplorer.db.AccountDB;

public class AccountConfirmDialog extends ActionDialog {
    public AccountConfirmDialog(Context context, int layoutId)
    {
        super(context, layoutId);
    }

    /**
     * Replaces the prompt with free text. If the layout has no tv_Prompt view, nothing happens.
     */
    public void alertInfo(String text)
    {
        TextView tvPrompt = (TextView) m_Dialog.findViewById(R.id.tv_Prompt);
        if(tvPrompt != null)
            tvPrompt.setText(text);
    }

    /**
     * Each non-empty field becomes its label string, then the value, then a newline, and empty
     * fields are skipped. For example, an FTP account with address "nas" and port "21" and all
     * other fields empty gives two lines, the address label then "nas", and the port label then
     * "21". The type and every field read must be non-null, because equals and isEmpty are called
     * on them.
     */
    public void accountInfo(AccountDB.AccountInfo info){
        TextView tvPrompt = (TextView) m_Dialog.findViewById(R.id.tv_Prompt);
        if(tvPrompt != null){
            String szInfo = "";
            String szAddress = "";
            String szUsername = "";
            String szPassword = "";
            if(info.m_type.equals("ftp://")){
                String szPath = "";
                String szPort = "";
                if (!info.m_address.isEmpty()) {
                    szAddress = mContext.getString(R.string.edit_ftp_address) + info.m_address + "\n";
                }
                if (!info.m_path.isEmpty()) {
                    szPath = mContext.getString(R.string.edit_ftp_path) + info.m_path + "\n";
                }
                if (!info.m_username.isEmpty()) {
                    szUsername = mContext.getString(R.string.edit_ftp_username) + info.m_username + "\n";
                }
                if (!info.m_password.isEmpty()) {
                    szPassword = mContext.getString(R.string.edit_ftp_password) + info.m_password + "\n";
                }
                if (!info.m_port.isEmpty()) {
                    szPort = mContext.getString(R.string.edit_ftp_port) + info.m_port + "\n";
                }
                // FTP lines come out in the order address, path, username, password, port.
                szInfo = szAddress + szPath + szUsername + szPassword + szPort;
            }
            // Samba shows a domain line in place of FTP's path and port lines, and it uses the
            // Samba label strings.
            if(info.m_type.equals("smb://")){
                String szDomain = "";
                if (!info.m_address.isEmpty()) {
                    szAddress = mContext.getString(R.string.edit_samba_address) + info.m_address + "\n";
                }
                if (!info.m_domain.isEmpty()) {
                    szDomain = mContext.getString(R.string.edit_samba_domain) + info.m_domain + "\n";
                }
                if (!info.m_username.isEmpty()) {
                    szUsername = mContext.getString(R.string.edit_samba_username) + info.m_username + "\n";
                }
                if (!info.m_password.isEmpty()) {
                    szPassword = mContext.getString(R.string.edit_samba_password) + info.m_password + "\n";
                }
                szInfo = szAddress + szDomain + szUsername + szPassword;
            }

            tvPrompt.setText(szInfo);
        }
    }

    /**
     * Returning true makes ActionDialog's OK listener post the OK message and hide the dialog.
     */
    @Override
    public boolean onOK() {
        return true;
    }

    /**
     * Returning false makes ActionDialog's Cancel listener post the cancel message and hide the
     * dialog.
     */
    @Override
    public boolean onCancel() {
        return false;
    }

}
