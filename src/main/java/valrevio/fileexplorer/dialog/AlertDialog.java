/*
 * Alert dialog shown by the connective activity. OK posts its message and closes the dialog.
 * Cancel logs and then ends the whole process with System.exit(0), so the cancel message and hide
 * that would follow are never reached.
 */
package valrevio.fileexplorer.dialog;

import android.util.Log;
import android.widget.TextView;

import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.R;

public class AlertDialog extends ActionDialog {
    public AlertDialog(FileExplorerConnectiveActivity context, int layoutId)
    {
        super(context, layoutId);
    }

    public void alertInfo(String info)
    {
        TextView tvPrompt = (TextView) m_Dialog.findViewById(R.id.tv_Prompt);
        if(tvPrompt != null)
            tvPrompt.setText(info);
    }

    @Override
    public boolean onOK() {
        Log.i("AlertDialog","clickk onOK()");
        return true;
    }

    @Override
    public boolean onCancel() {
        Log.i("AlertDialog","clickk onCancel()");
        System.exit(0);
        return false;
    }
}
