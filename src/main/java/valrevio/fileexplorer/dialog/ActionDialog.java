/*
 * Base class for the app's dialogs. It wraps an Android Dialog that fills the screen width and has
 * a title, a prompt and two buttons: btn_Left acts as OK and btn_Right as Cancel. It reports the
 * user's choice as a Message, whose what field is an id given to setMessage, sent to a Handler.
 * The usual order is: construct with a layout, call init to fill the texts and hook the back key,
 * call setMessage and setResponse, then call doDialog to show the dialog and attach the button
 * listeners. Subclasses override onOK, onCancel and onBackKey. Note that onOK returning true
 * closes the dialog, while onCancel returning false closes it.
 */
package valrevio.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import valrevio.fileexplorer.R;

public class ActionDialog  {
    protected Context mContext = null;
    public Dialog m_Dialog = null;
    /**
     * Message ids default to 0. They are posted only when a handler has been set.
     */
    public int m_nCallbackMessageOK = 0;
    protected int m_nCallbackMessageCancel = 0;
    /**
     * Success and failure ids are only stored here, for subclasses to pass on.
     */
    protected int m_nCallbackSuccess = 0;
    protected int m_nCallbackFailure = 0;
    protected Handler m_hMessageHandler = null;

    Button m_btnOK = null;
    Button m_btnCancel = null;
    /**
     * Controls whether the back key hides the dialog. hide() resets it to true, so a
     * non-cancelable setting lasts for one showing.
     */
    boolean m_bCancelable = true;
    public enum ErrorMsg {
        OK,
        SERVER_NAME_EMPTY,
        SERVER_NOT_AVAILABLE,
    };
    public ErrorMsg m_errMsg = ErrorMsg.OK;
    public ActionDialog(Context context, int layoutId)
    {
        mContext = context;
        m_Dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_Dialog.setContentView(layoutId);
        // The layout is set after setContentView so the window matches the parent's width and
        // wraps its content's height.
        m_Dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Both buttons may be null if the layout lacks them; doDialog checks for this before
        // attaching listeners.
        m_btnOK = (Button) m_Dialog.findViewById(R.id.btn_Left);
        m_btnCancel = (Button) m_Dialog.findViewById(R.id.btn_Right);
    }

    public void setCancelable(boolean enable)
    {
        m_bCancelable = enable;
    }

    public boolean getCancelable()
    {
        return m_bCancelable;
    }

    /**
     * The title view is optional, but tv_Prompt, btn_Left and btn_Right are used without null
     * checks, so the layout must contain them. A null or empty button text hides that button with
     * GONE. For example, init("t", "p", "OK", null) shows only the left button.
     */
    public void init(String szTitle, String szPrompt, String szOKBtn, String szCancelBtn)
    {
        if(m_Dialog != null)
        {
            TextView tvTitle = (TextView) m_Dialog.findViewById(R.id.tv_Title);
            if(tvTitle != null)
            {
                tvTitle.setText(szTitle);
            }
            TextView tvPrompt = (TextView) m_Dialog.findViewById(R.id.tv_Prompt);
            tvPrompt.setText(szPrompt);

            Button btnOK = (Button) m_Dialog.findViewById(R.id.btn_Left);
            if(szOKBtn != null && szOKBtn.length() >= 1)
            {
                btnOK.setVisibility(View.VISIBLE);
                btnOK.setText(szOKBtn);
            }
            else
                btnOK.setVisibility(View.GONE);
            Button btnCancel = (Button) m_Dialog.findViewById(R.id.btn_Right);
            if(szCancelBtn != null && szCancelBtn.length() >= 1)
            {
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setText(szCancelBtn);
            }
            else
                btnCancel.setVisibility(View.GONE);

            // The back key first calls onBackKey. If the dialog is cancelable it then hides it and
            // returns false, leaving the key to the Dialog's own handling. Otherwise it consumes
            // the key so the dialog stays open.
            m_Dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean bIsConsumed = false;
                    switch (keyCode){
                        case KeyEvent.KEYCODE_BACK:
                            onBackKey();
                            if(m_bCancelable)
                                hide();
                            else
                                bIsConsumed = true;
                            break;
                    }
                    return bIsConsumed;
                }
            });
        }
    }

    public void setCancelableByOutSide(boolean bSet){
        if (m_Dialog != null){
            m_Dialog.setCanceledOnTouchOutside(bSet);
        }
    }

    /**
     * This hook does nothing by default. Subclasses override it to react to the back key.
     */
    public void onBackKey() {

    }

    public void setMessage(Handler msgHandler, int messageOK, int messageCancel)
    {
        m_nCallbackMessageOK = messageOK;
        m_nCallbackMessageCancel = messageCancel;
        m_hMessageHandler = msgHandler;
    }

    public void setResponse(int nSuccess, int nFailure){
        m_nCallbackSuccess = nSuccess;
        m_nCallbackFailure = nFailure;
    }

    /**
     * Hiding keeps the Dialog instance, so show can be called on it again.
     */
    public void hide()
    {
        if(m_Dialog != null)
        {
            m_Dialog.hide();
        }
        m_bCancelable = true;
    }

    /**
     * Each call shows the dialog and replaces both click listeners. OK closes the dialog only when
     * onOK returns true, and Cancel only when onCancel returns false. These listeners call
     * m_Dialog.hide() directly, so m_bCancelable is not reset.
     */
    public void doDialog()
    {
        if(m_Dialog != null)
            m_Dialog.show();
        if(m_btnOK != null)
        {
            m_btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onOK())
                    {
                        SendMessage(m_nCallbackMessageOK);
                        m_Dialog.hide();
                    }
                }
            });
        }

        if(m_btnCancel != null)
        {
            m_btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!onCancel())
                    {
                        SendMessage(m_nCallbackMessageCancel);
                        m_Dialog.hide();
                    }
                }
            });
        }

    }

    /**
     * This does nothing when no handler is registered. Otherwise the message is queued to the
     * handler's thread.
     */
    protected void SendMessage(int nMessage)
    {
        if(m_hMessageHandler != null)
        {
            Message message = new Message();
            message.what = nMessage;
            m_hMessageHandler.sendMessage(message);
        }
    }

    /**
     * This variant targets a given handler instead of the one set by setMessage.
     */
    protected void SendMessage(Handler msgHandler, int nMessage)
    {
        if(msgHandler != null)
        {
            Message message = new Message();
            message.what = nMessage;
            msgHandler.sendMessage(message);
        }
    }

    /**
     * By default onOK returns false, so an OK click does nothing until a subclass overrides it.
     */
    public boolean onOK()
    {
        return false;
    }

    /**
     * By default onCancel returns false, so a Cancel click posts the cancel message and closes the
     * dialog.
     */
    public boolean onCancel()
    {
        return false;
    }
}
