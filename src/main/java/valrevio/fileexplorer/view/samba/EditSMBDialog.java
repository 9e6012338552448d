package valrevio.fileexplorer.view.samba;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import valrevio.fileexplorer.R;
import valrevio.fileexplorer.db.AccountDB;
import valrevio.fileexplorer.dialog.AccountConfirmDialog;
import valrevio.fileexplorer.dialog.ActionDialog;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class EditSMBDialog extends ActionDialog implements View.OnClickListener {

    /**
     * Codes that the account confirm dialog posts back to m_MessageHandler for its OK and Cancel
     * buttons.
     */
    static final int MSG_BTN_OK     = 2000;
    static final int MSG_BTN_CANCEL = 2001;

    AccountDB.AccountInfo m_AccountInfo = null;
    AccountDB m_AccountDB = null;
    /**
     * An empty value means the next save creates a new account; load sets it to the edited
     * account's id.
     */
    String    m_loadedID  = "";
    /**
     * Field initializers run after the ActionDialog constructor returns, so m_Dialog already holds
     * the inflated layout when these views are looked up.
     */
    CheckBox chk = (CheckBox)m_Dialog.findViewById(R.id.cb_anonymous);
    EditText etUser = (EditText)m_Dialog.findViewById(R.id.edit_username);
    EditText etPasswd = (EditText)m_Dialog.findViewById(R.id.edit_password);
    EditText etDomain = (EditText)m_Dialog.findViewById(R.id.edit_domain);
    ZeroExplorerInterface m_Service = null;

    public String m_szErrMsg = null;
    boolean m_bResult = false;
    AccountConfirmDialog m_accountConfirmDialog = null;

    /**
     * Runs the save for the confirm-dialog path. OK saves like onOK, hides both dialogs and sends
     * the OK callback; Cancel hides only the confirm dialog, so the edit form stays open.
     */
    Handler m_MessageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_BTN_OK:
                    if (m_loadedID.length() > 0 && m_loadedID.length() > 0)
                    {
                        m_AccountInfo.m_id = String.valueOf(m_loadedID);
                        m_AccountDB.update(m_AccountInfo);
                    }
                    else
                    {
                        // create
                        m_AccountInfo.m_id = String.valueOf(System.currentTimeMillis());
                        m_AccountDB.newAccount(m_AccountInfo);
                    }

                    m_loadedID = "";
                    m_errMsg = ErrorMsg.OK;
                    m_bResult = true;
                    m_accountConfirmDialog.m_Dialog.hide();

                    m_Dialog.hide();
                    SendMessage(m_nCallbackMessageOK);
                    break;
                case MSG_BTN_CANCEL:
                    m_accountConfirmDialog.m_Dialog.hide();
                    m_bResult = false;
                    break;
            }
        }
    };


    public EditSMBDialog(Context context, int nUIResLayoutDef, ZeroExplorerInterface service)
    {
        super(context, nUIResLayoutDef);
        m_Service = service;
    }

    @Override
    public void onClick(View v) {
    }


    public void addListenerOnChk() {
        // Unchecking only enables the fields again; the text that checking erased is not restored.
        chk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //android R.id.cb_anonymous
                if (((CheckBox) v).isChecked()) {
                    etUser.setEnabled(false);
                    etPasswd.setEnabled(false);
                    etDomain.setEnabled(false);
                    etUser.setText("");
                    etPasswd.setText("");
                    etDomain.setText("");
                } else {
                    etUser.setEnabled(true);
                    etPasswd.setEnabled(true);
                    etDomain.setEnabled(true);
                }

            }
        });

    }

    public void init(AccountDB db)
    {
        m_AccountDB = db;

        //change dialog's title
        m_Dialog.setTitle(mContext.getString(R.string.edit_samba_title));

        //set prompt message
        TextView tvTemp = (TextView)m_Dialog.findViewById(R.id.tv_name);
        // The name, address, password and username labels use the FTP form's strings, while the
        // title and domain label have their own SMB strings.
        tvTemp.setText(mContext.getString(R.string.edit_ftp_name));
        TextView tvTemp1 = (TextView)m_Dialog.findViewById(R.id.tv_address);
        tvTemp1.setText(mContext.getString(R.string.edit_ftp_address));
        TextView tvTemp2 = (TextView)m_Dialog.findViewById(R.id.tv_password);
        tvTemp2.setText(mContext.getString(R.string.edit_ftp_password));
        TextView tvTemp3 = (TextView)m_Dialog.findViewById(R.id.tv_domain);
        tvTemp3.setText(mContext.getString(R.string.edit_samba_domain));
        TextView tvTemp4 = (TextView)m_Dialog.findViewById(R.id.tv_username);
        tvTemp4.setText(mContext.getString(R.string.edit_ftp_username));

        //set button's text message
        Button btnOK  = (Button)m_Dialog.findViewById(R.id.btn_Left);
        btnOK.setText(mContext.getString(R.string.edit_ftp_add_btn));
        Button btnCancel  = (Button)m_Dialog.findViewById(R.id.btn_Right);
        btnCancel.setText(mContext.getString(R.string.edit_ftp_cancel_btn));
        this.addListenerOnChk();
        EditText editDomain = (EditText)m_Dialog.findViewById(R.id.edit_domain);
        // New accounts start with the domain WORKGROUP, set after the checkbox listener is
        // attached.
        if (null != editDomain)
            editDomain.setText("WORKGROUP");

        //set smb name here
        EditText editName = (EditText)m_Dialog.findViewById(R.id.edit_name);
        if (null != editName) {
            //check if default name is existed or not
            String szNewAccountName = "NEW_SAMBA";
            // read(name, null) returns null once no account has that name, which ends the loop. If
            // NEW_SAMBA and NEW_SAMBA_1 exist, the probe tries NEW_SAMBA_2 and stops there.
            AccountDB.AccountInfo testAccount = m_AccountDB.read(szNewAccountName, null);
            int nTry = 1;
            while (null != testAccount) {
                szNewAccountName = "NEW_SAMBA_" + nTry;
                testAccount = m_AccountDB.read(szNewAccountName, null);
                nTry++;
            }

            editName.setText(szNewAccountName);
        }
    }

    private boolean checkServer(AccountDB.AccountInfo Account)
    {
        return true;
    }

    @Override
    public boolean onOK()
    {
        boolean result = false;
        if (null != this.m_Dialog) {
            //get account from edit info
            m_AccountInfo = new AccountDB.AccountInfo();
            if (null != this.m_AccountDB) {

                EditText editTemp = (EditText) m_Dialog.findViewById(R.id.edit_name);
                m_AccountInfo.m_name = editTemp.getText().toString();

                EditText editServer = (EditText) m_Dialog.findViewById(R.id.edit_address);
                m_AccountInfo.m_address = editServer.getText().toString();
                // A blank or whitespace-only address stops the save with a toast and
                // SERVER_NAME_EMPTY, and the method returns false so the form stays open.
                if ("".equals(editServer.getText().toString().trim())) {
                    Toast.makeText(mContext, R.string.err_msg_server_empty, Toast.LENGTH_SHORT).show();
                    m_errMsg = ErrorMsg.SERVER_NAME_EMPTY;
                    return result;
                }
                // A blank name falls back to the address: name "  " with address "server1" is
                // saved as "server1". A name that is not blank is stored untrimmed.
                if ("".equals(editTemp.getText().toString().trim())) {
                    m_AccountInfo.m_name = m_AccountInfo.m_address;
                }

                EditText editTemp1 = (EditText) m_Dialog.findViewById(R.id.edit_domain);
                m_AccountInfo.m_domain = editTemp1.getText().toString();

                EditText editTemp2 = (EditText) m_Dialog.findViewById(R.id.edit_username);
                m_AccountInfo.m_username = editTemp2.getText().toString();

                EditText editTemp3 = (EditText) m_Dialog.findViewById(R.id.edit_password);
                m_AccountInfo.m_password = editTemp3.getText().toString();


                m_AccountInfo.m_type = "smb://";

                //check server first
                if (!checkServer(m_AccountInfo)) {
                    m_errMsg = ErrorMsg.SERVER_NOT_AVAILABLE;
                    switch (m_errMsg) {
                        case SERVER_NOT_AVAILABLE:
                            Toast.makeText(mContext, R.string.err_msg_server_cannot_find, Toast.LENGTH_SHORT).show();
                            break;
                    }

                    m_accountConfirmDialog = new AccountConfirmDialog(mContext, R.layout.account_confirmed_dialog);
                    m_accountConfirmDialog.init(mContext.getString(R.string.account_update_confirmed), "", mContext.getString(R.string.btn_OK), mContext.getString(R.string.btn_Cancel));

                    m_accountConfirmDialog.accountInfo(m_AccountInfo);
                    m_accountConfirmDialog.setMessage(m_MessageHandler, MSG_BTN_OK, MSG_BTN_CANCEL);
                    m_accountConfirmDialog.doDialog();
                } else {
                    // This branch saves straight away, without the confirm dialog.
                    m_bResult = true;
                    //save account
                    if (m_loadedID.length() > 0 && m_loadedID.length() > 0) {
                        m_AccountInfo.m_id = String.valueOf(m_loadedID);
                        this.m_AccountDB.update(m_AccountInfo);
                    } else {
                        // create
                        m_AccountInfo.m_id = String.valueOf(System.currentTimeMillis());
                        this.m_AccountDB.newAccount(m_AccountInfo);
                    }

                    // Clearing the id after the save means that another OK without calling load
                    // creates a new account.
                    m_loadedID = "";
                    m_errMsg = ErrorMsg.OK;
                }
            }
        }
        // Returns m_bResult, which this branch sets to true; the confirm path leaves it for
        // m_MessageHandler to set.
        return m_bResult;
    }

    @Override
    public boolean onCancel()
    {
        return false;
    }

    public String duplicateAccount(String szAccountName)
    {
        String szNewAccountName = "";

        // The copy keeps every field of the source except a fresh time-based id and a new name.
        AccountDB.AccountInfo sourceAccount = m_AccountDB.read(szAccountName);
        int nTry =1;
        if (null != sourceAccount) {
            sourceAccount.m_id = String.valueOf(System.currentTimeMillis());
            // Names are tried in the order "X(new)", then "X(new1)", "X(new2)"; with "office(new)"
            // already taken, the copy becomes "office(new1)".
            String szSourceName = sourceAccount.m_name + "(new)";
            AccountDB.AccountInfo testAccount = m_AccountDB.read(szSourceName, null);
            while (null != testAccount) {
                szSourceName =sourceAccount.m_name + "(new" + nTry + ")";
                testAccount = m_AccountDB.read(szSourceName, null);
                nTry++;
            }

            sourceAccount.m_name =szSourceName;
            if (m_AccountDB.newAccount(sourceAccount)) {
                szNewAccountName = szSourceName;
            }
        }

        // Returns the new account's name, or an empty string when the source is missing or
        // newAccount returns false.
        return szNewAccountName;
    }

    public void load(String szAccountId)
    {
        m_AccountInfo=m_AccountDB.read(szAccountId);
        if (m_AccountInfo!=null) {
            EditText tvTemp = (EditText)m_Dialog.findViewById(R.id.edit_name);
            tvTemp.setText(m_AccountInfo.m_name);
            EditText tvTemp1 = (EditText)m_Dialog.findViewById(R.id.edit_address);
            tvTemp1.setText(m_AccountInfo.m_address);
            EditText tvTemp2 = (EditText)m_Dialog.findViewById(R.id.edit_domain);
            tvTemp2.setText(m_AccountInfo.m_domain);
            EditText tvTemp3 = (EditText)m_Dialog.findViewById(R.id.edit_password);
            tvTemp3.setText(m_AccountInfo.m_password);
            EditText tvTemp4 = (EditText)m_Dialog.findViewById(R.id.edit_username);
            tvTemp4.setText(m_AccountInfo.m_username);


            //Let it ready for saving accounts by clicking on button "OK"
            m_loadedID = ""+m_AccountInfo.m_id;

            // An account with an empty username, password and domain is shown as anonymous, with
            // the checkbox set and the credential fields disabled.
            if (m_AccountInfo.m_username.isEmpty()==true &&
                    m_AccountInfo.m_password.isEmpty()==true && m_AccountInfo.m_domain.isEmpty()==true)
            {
                chk.setChecked(true);
                etUser.setEnabled(false);
                etPasswd.setEnabled(false);
                etDomain.setEnabled(false);
            }
            else {
                chk.setChecked(false);
            }
        }
        else {
            // When no account matches, m_loadedID is cleared so OK creates a new record instead of
            // updating.
            m_AccountInfo = m_AccountDB.read("0");
            m_loadedID = "";
        }
        Button btnOK  = (Button)m_Dialog.findViewById(R.id.btn_Left);
        // The OK button is relabelled with the update text on both paths, even when no stored
        // account was found.
        btnOK.setText(mContext.getString(R.string.edit_samba_update_btn));
    }
}
