/*
 * Yes/no confirmation dialog with the ic_alert icon by default and a settable prompt. Both buttons
 * post their message and close the dialog.
 */
package valrevio.fileexplorer.dialog;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import valrevio.fileexplorer.R;

public class ConfirmDialog extends ActionDialog {
    public ConfirmDialog(Context context, int layoutId)
    {
        super(context, layoutId);
        ImageView imgIcon = (ImageView) m_Dialog.findViewById(R.id.image_icon);
        if (null != imgIcon) {
            imgIcon.setImageResource(R.drawable.ic_alert);
        }
    }

    public void setPromptMessage(String message)
    {
        TextView tvPrompt = (TextView) m_Dialog.findViewById(R.id.tv_Prompt);
        if(tvPrompt != null)
            tvPrompt.setText(message);
    }

    public void setIcon(int nIconId) {
        ImageView vIcon = (ImageView) m_Dialog.findViewById(R.id.image_icon);
        if (null != vIcon) {
            vIcon.setImageResource(nIconId);
        }
    }

    /**
     * Posts the cancel message before ActionDialog's key listener decides whether to hide. To the
     * receiving handler, the back key then looks the same as Cancel.
     */
    @Override
    public void onBackKey() {
        SendMessage(m_nCallbackMessageCancel);
    }

    @Override
    public boolean onOK() {
        return true;
    }

    @Override
    public boolean onCancel() {
        return false;
    }
}
