/*
 * Builds and runs the dialog for adding or editing an FTP account stored in AccountDB. init fills
 * in the labels and defaults: port 21, path "/", and a free default name. load can then fill the
 * form from a stored account and remember its id in m_loadedID. onOK reads the form into a fresh
 * AccountInfo, validates it, and either updates the loaded record or creates a new one. The
 * anonymous checkbox clears and disables the user and password fields. A confirmation sub-dialog
 * replies through m_MessageHandler, whose OK message performs the same save as onOK.
 */
package valrevio.fileexplorer.view.ftp;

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

public class EditFTPDialog extends ActionDialog implements View.OnClickListener
{

    /**
     * Account being edited; replaced by load and by each onOK call, and read by the confirmation
     * handler when it saves.
     */
    AccountDB.AccountInfo m_AccountInfo = null;

    AccountDB m_AccountDB = null;

    public void onClick(View v)
    {

    }


    /**
     * Id of the account loaded for editing. Non-empty means the next save updates that record;
     * empty means it creates a new one. Cleared after every save and on cancel.
     */
    String m_loadedID = "";
    /**
     * Field initializers run after the superclass constructor returns, so these lookups use
     * m_Dialog as ActionDialog left it.
     */
    CheckBox m_chk = (CheckBox) m_Dialog.findViewById(R.id.cb_anonymous);
    EditText m_etUser = (EditText) m_Dialog.findViewById(R.id.edit_username);
    EditText m_etPasswd = (EditText) m_Dialog.findViewById(R.id.edit_password);
    /**
     * Mirrors the anonymous checkbox state; set by the checkbox listener and by load.
     */
    boolean m_bchkflag = false;


    /**
     * Checking the box blanks and disables both credential fields, so an anonymous account saves
     * with an empty username and password. Unchecking only re-enables them and leaves them empty.
     */
    public void addListenerOnChk()
    {
        m_chk.setOnClickListener(new View.OnClickListener()
        {
        public void onClick(View v)
        {
        //cast view to checkbox
        CheckBox check = (CheckBox) v;
        if(check.isChecked())
        {
            m_etUser.setEnabled(false);
            m_etPasswd.setEnabled(false);
            m_etUser.setText("");
            m_etPasswd.setText("");
            m_bchkflag = true;
        }
        else
        {
            m_etUser.setEnabled(true);
            m_etPasswd.setEnabled(true);
            m_bchkflag = false;
        }
        }
        });
    }


    /**
     * Keeps the service interface; the form is not set up until init is called.
     */
    public EditFTPDialog(Context context, int resource, ZeroExplorerInterface zeroInterface)
    {
        super(context, resource);
        m_Service = zeroInterface;
    }

    /**
     * Must run before load and onOK, since both use m_AccountDB. Sets the OK button to the add
     * label; load later relabels it for update.
     */
    public void init(AccountDB db)
    {
        m_AccountDB = db;
        m_Dialog.setTitle(mContext.getString(R.string.edit_ftp_title));
        TextView tvTemp = (TextView) m_Dialog.findViewById(R.id.tv_Prompt);
        tvTemp.setText("");

        tvTemp = (TextView) m_Dialog.findViewById(R.id.tv_name);
        tvTemp.setText(mContext.getString(R.string.edit_ftp_name));

        tvTemp = (TextView) m_Dialog.findViewById(R.id.tv_address);
        tvTemp.setText(mContext.getString(R.string.edit_ftp_address));

        tvTemp = (TextView) m_Dialog.findViewById(R.id.tv_password);
        tvTemp.setText(mContext.getString(R.string.edit_ftp_password));

        tvTemp = (TextView) m_Dialog.findViewById(R.id.tv_port);
        tvTemp.setText(mContext.getString(R.string.edit_ftp_port));

        tvTemp = (TextView) m_Dialog.findViewById(R.id.tv_username);
        tvTemp.setText(mContext.getString(R.string.edit_ftp_username));

        Button btnOK = (Button) m_Dialog.findViewById(R.id.btn_Left);
        btnOK.setText(mContext.getString(R.string.edit_ftp_add_btn));

        Button btnCancel = (Button) m_Dialog.findViewById(R.id.btn_Right);
        btnCancel.setText(mContext.getString(R.string.edit_ftp_cancel_btn));


        // Default FTP port, overwritten by load when an account is loaded.
        tvTemp = (TextView) m_Dialog.findViewById(R.id.edit_port);
        tvTemp.setText("21");
        addListenerOnChk();
        // The domain and path fields are checked for null because the layout may not contain them.
        tvTemp = (TextView) m_Dialog.findViewById(R.id.edit_domain);
        if(tvTemp != null)
            tvTemp.setText("WORKGROUP");

        EditText editName = (EditText) m_Dialog.findViewById(R.id.edit_name);
        if(editName != null)
        {
            String defaultName = "NEW_FTP";
            AccountDB.AccountInfo testAccount = m_AccountDB.read(defaultName,null);
            // Probes names until read finds no match. With NEW_FTP and NEW_FTP_1 taken, the loop
            // tries NEW_FTP_1, then NEW_FTP_2, and shows NEW_FTP_2.
            int nTry = 1;
            while( testAccount != null)
            {
                defaultName = "NEW_FTP_"+nTry;
                testAccount = m_AccountDB.read(defaultName,null);
                nTry++;
            }
            editName.setText(defaultName);
        }

        tvTemp = (TextView) m_Dialog.findViewById(R.id.edit_path);
        if(tvTemp != null)
            tvTemp.setText("/");
    }

    ZeroExplorerInterface m_Service = null;
    public String m_szErrMsg = null;

    AccountConfirmDialog m_accountConfirmDialog = null;

     /**
      * Message codes handed to the confirmation dialog for its two buttons.
      */
     static final int MSG_BTN_OK = 2010;
     static final int MSG_BTN_CANCEL = 2011;
    /**
     * Handles the confirmation dialog's replies. OK saves m_AccountInfo exactly as onOK does,
     * hides both dialogs and sends m_nCallbackMessageOK to the caller. Cancel only hides the
     * confirmation and leaves the edit dialog open.
     */
    Handler m_MessageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                case MSG_BTN_OK:
                {
                    // A non-empty loaded id means an existing record is being edited, so that id
                    // is kept. Otherwise the current millisecond count, as decimal text, becomes
                    // the new id.
                    if(m_loadedID.length()>0 && m_loadedID.length() > 0)
                    {
                        m_AccountInfo.m_id = String.valueOf(m_loadedID);
                        m_AccountDB.update(m_AccountInfo);
                    }
                    else
                    {
                        m_AccountInfo.m_id = String.valueOf(System.currentTimeMillis());
                        m_AccountDB.newAccount(m_AccountInfo);
                    }
                    m_loadedID = "";
                    m_errMsg = ErrorMsg.OK;
                    m_bResult = true;
                    m_accountConfirmDialog.m_Dialog.hide();
                    m_Dialog.hide();
                    SendMessage(m_nCallbackMessageOK);
                }
                break;
                case MSG_BTN_CANCEL:
                {
                    m_accountConfirmDialog.m_Dialog.hide();
                    m_bResult = false;
                }
                break;
            }
        }

    };


    /**
     * Accepts every account, so onOK's bOK stays true after this check.
     */
    private boolean checkServer( AccountDB.AccountInfo account )
    {
        return true;

    }

    /**
     * Result of the last save attempt. onOK returns it, so if m_Dialog or m_AccountDB is null, the
     * previous value comes back.
     */
    boolean m_bResult = false;

    public boolean onOK()
    {
        if(m_Dialog != null)
        {
            boolean bOK = true ;
            // A fresh object on each call, so nothing from a loaded account survives except the id
            // restored from m_loadedID.
            m_AccountInfo = new AccountDB.AccountInfo();

            if ( m_AccountDB != null )
            {
                EditText editTemp = (EditText) m_Dialog.findViewById(R.id.edit_name);
                m_AccountInfo.m_name
                        = editTemp.getText().toString();

                EditText editServer = (EditText) m_Dialog.findViewById(R.id.edit_address);
                m_AccountInfo.m_address = editServer.getText().toString();

                // Checks run in this order, each stopping with a toast and false: address, then
                // path, then port. Values are stored untrimmed; only the emptiness test trims.
                if("".equals(editServer.getText().toString().trim()))
                {
                    Toast.makeText(mContext, R.string.err_msg_server_empty, Toast.LENGTH_SHORT).show();

                    return false;
                }

                // A blank name falls back to the address, so a name of "  " with address myserver
                // gives the name myserver.
                if("".equals(editTemp.getText().toString().trim()))
                {

                    m_AccountInfo.m_name = m_AccountInfo.m_address;
                }

                editTemp = (EditText) m_Dialog.findViewById(R.id.edit_username);
                m_AccountInfo.m_username = editTemp.getText().toString();

                editTemp = (EditText) m_Dialog.findViewById(R.id.edit_password);
                m_AccountInfo.m_password = editTemp.getText().toString();

                editTemp = (EditText) m_Dialog.findViewById(R.id.edit_path);
                m_AccountInfo.m_path = editTemp.getText().toString();
                if("".equals(editTemp.getText().toString().trim()))
                {
                    Toast.makeText(mContext, R.string.err_msg_path_empty, Toast.LENGTH_SHORT).show();
                    return false;
                }

                editTemp = (EditText) m_Dialog.findViewById(R.id.edit_port);
                m_AccountInfo.m_port = editTemp.getText().toString();
                if("".equals(editTemp.getText().toString().trim()))
                {
                    Toast.makeText(mContext, R.string.err_msg_port_empty, Toast.LENGTH_SHORT).show();
                    return false;
                }

                // Type and encoding are fixed; the form has no field for them.
                m_AccountInfo.m_type = "ftp://";
                m_AccountInfo.m_encode = "UTF-8";

                if( ! checkServer(m_AccountInfo)  )
                {
                    bOK = false;
                    m_errMsg = ErrorMsg.SERVER_NOT_AVAILABLE;
                }

                if (bOK)
                {
                    m_bResult = true;
                    // Same update-or-create rule as the handler's OK case. m_loadedID is cleared
                    // afterwards, so a later save without load creates a new account.
                    if(m_loadedID.length()>0 && m_loadedID.length() > 0)
                    {
                        m_AccountInfo.m_id = String.valueOf(m_loadedID);
                        m_AccountDB.update(m_AccountInfo);
                    }
                    else
                    {
                        m_AccountInfo.m_id = String.valueOf(System.currentTimeMillis());
                        m_AccountDB.newAccount(m_AccountInfo);
                    }
                    m_loadedID = "";
                    m_errMsg = ErrorMsg.OK;
                }
                else
                {
                    // Shows the reason, then asks through AccountConfirmDialog whether to save
                    // anyway; the answer arrives in m_MessageHandler.
                    switch (m_errMsg)
                    {
                        case SERVER_NOT_AVAILABLE:
                            Toast.makeText(mContext, R.string.err_msg_server_cannot_find, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    m_accountConfirmDialog = new AccountConfirmDialog(mContext, R.layout.account_confirmed_dialog);
                    m_accountConfirmDialog.init(mContext.getString(R.string.account_update_confirmed),"",mContext.getString(R.string.btn_OK),mContext.getString(R.string.btn_Cancel));
                    m_accountConfirmDialog.accountInfo(m_AccountInfo);
                    m_accountConfirmDialog.setMessage(m_MessageHandler,MSG_BTN_OK,MSG_BTN_CANCEL);
                    m_accountConfirmDialog.doDialog();
                }
            }
        }

        return m_bResult;
    }

    /**
     * Dropping the loaded id makes the next save create a record rather than update one.
     */
    public boolean onCancel()
    {
        m_loadedID = "";
        return false;
    }


    /**
     * Copies the account read by id under a new id and a free name, and returns that name. Returns
     * an empty string if the source is missing or newAccount reports failure. Names go Foo(new),
     * then Foo(new1), Foo(new2) and so on until read finds no match.
     */
    public String duplicateAccount( String from)
    {
        String szNewAccountName = "";
        AccountDB.AccountInfo sourceAccount = m_AccountDB.read(from);
        if( sourceAccount != null)
        {
            sourceAccount.m_id = String.valueOf(System.currentTimeMillis());
            String szSourceName = sourceAccount.m_name + "(new)";
            AccountDB.AccountInfo testAccount = m_AccountDB.read(szSourceName,null);
            int nTry = 1;
            while( testAccount != null)
            {
                szSourceName = sourceAccount.m_name + "(new"+nTry+")";
                testAccount = m_AccountDB.read(szSourceName,null);
                nTry++;
            }
            sourceAccount.m_name = szSourceName;
            if( m_AccountDB.newAccount(sourceAccount) )
            {
                szNewAccountName = szSourceName;
            }
        }
        return szNewAccountName;
    }


    /**
     * Fills the form from the stored account and relabels OK as update; call after init so the OK
     * label is not overwritten.
     */
    public void load(String id)
    {
        m_AccountInfo = m_AccountDB.read(id);
        if( m_AccountInfo != null)
        {
            EditText tvTemp = (EditText) m_Dialog.findViewById(R.id.edit_name);
            tvTemp.setText(m_AccountInfo.m_name);

            tvTemp = (EditText) m_Dialog.findViewById(R.id.edit_address);
            tvTemp.setText( m_AccountInfo.m_address );

            tvTemp = (EditText) m_Dialog.findViewById(R.id.edit_path);
            tvTemp.setText(m_AccountInfo.m_path);

            tvTemp = (EditText) m_Dialog.findViewById(R.id.edit_password);
            tvTemp.setText(m_AccountInfo.m_password);

            tvTemp = (EditText) m_Dialog.findViewById(R.id.edit_port);
            tvTemp.setText(m_AccountInfo.m_port);

            tvTemp = (EditText) m_Dialog.findViewById(R.id.edit_username);
            tvTemp.setText(m_AccountInfo.m_username);
            // Remembering the id makes onOK update this record instead of creating one.
            m_loadedID = ""+m_AccountInfo.m_id;

            // An empty username and password together mean anonymous, so the box is checked and
            // the fields are disabled to match.
            if(m_AccountInfo.m_username.isEmpty() && m_AccountInfo.m_password.isEmpty() ) {
                m_chk.setChecked(true);
                m_etUser.setEnabled(false);
                m_etPasswd.setEnabled(false);
                m_bchkflag = true;
            }
            else {
                m_chk.setChecked(false);
                m_bchkflag = false;
            }
        }
        else
        {
            // For an unknown id, falls back to the record with id "0" and clears m_loadedID, so a
            // save creates a new account.
            m_AccountInfo = m_AccountDB.read("0");
            m_loadedID = "";
        }
        Button btnOK = (Button) m_Dialog.findViewById(R.id.btn_Left);
        btnOK.setText(mContext.getString(R.string.edit_ftp_update_btn));
    }


}
