/*
 * Confirms deletion of the clipboard items taken from a FileWraper and, on OK, hands them to a new
 * DeleteThread working against the given BaseFS and service. Call registeService, setParam,
 * initWaitDialog, registeProgressUpdateMsg, setMessage and setResponse before the user presses OK.
 * The thread is started with whatever ids are set at that moment. After that, the progress and
 * error getters forward to the thread, and before a thread exists they return defaults.
 */
package valrevio.fileexplorer.dialog;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.R;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.thread.DeleteThread;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class DeleteDialog extends ActionDialog {
    ZeroExplorerInterface m_Service = null;
    String m_CurrentPath = "";
    BaseFS m_FS = null;
    String m_szErr = "";

    /**
     * setParam fills both lists with the same element objects. The first list is handed to the
     * thread, and the second is what getDeleteList returns.
     */
    ArrayList<UniversalElement> m_lstDeleteFiles = new ArrayList<UniversalElement>();
    ArrayList<UniversalElement> m_lstBackupDeleteItems = new ArrayList<UniversalElement>();
    DeleteThread m_DelThread = null;

    Handler m_WaitMsgHandler = null;
    int m_nShowWaitDialog = 0;
    int m_nHideWaitDialog = 0;

    int m_nProgressUpdateMsg = 0;
    int m_nProgressCountingMsg = 0;
    long mProgressMax = 0;

    public DeleteDialog(FileExplorerConnectiveActivity context, int layoutId) {
        super(context, layoutId);
    }

    public void registeService(ZeroExplorerInterface mZeroInterface) {
        m_Service = mZeroInterface;
    }

    /**
     * This works only after onOK has started a thread; before that m_DelThread is null.
     */
    public CommonError getErrorStatus() {
        return m_DelThread.getError();
    }

    public void setIcon(int nIconId) {
        ImageView ivIcon = (ImageView) m_Dialog.findViewById(R.id.image_icon);
        if (ivIcon != null) {
            // An id of 0 or below hides the icon with INVISIBLE, which keeps its space in the
            // layout.
            if (nIconId > 0)
                ivIcon.setImageResource(nIconId);
            else
                ivIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps the last non-empty thread error, so a later empty message does not erase an earlier
     * one.
     */
    public String getErrorMsg() {
        if (m_DelThread != null) {
            String err = m_DelThread.getErrorMessage();
            if (err != null && err.length() > 0) {
                m_szErr = err;
            }
        }
        return m_szErr;
    }

    /**
     * With items to delete, it starts the thread, hides the dialog itself, and returns false, so
     * ActionDialog posts no OK message. The outcome then arrives through the thread's messages.
     * With an empty list it returns true, so the base posts OK and hides.
     */
    @Override
    public boolean onOK() {
        boolean bIsConsumed = true;
        if (m_Dialog != null && m_lstDeleteFiles.size() > 0) {
            beginDeleteThread(m_FS);
            m_Dialog.hide();
            bIsConsumed = false;
        }
        return bIsConsumed;
    }

    /**
     * Before a thread exists it falls back to mProgressMax, which the shown code only ever sets to
     * 0.
     */
    public long getProgressMax() {
        long lMax = 0;
        if (m_DelThread != null) {
            lMax = m_DelThread.getProgressMax();
        } else {
            lMax = mProgressMax;
        }
        return lMax;
    }

    /**
     * Uses the same mProgressMax fallback as getProgressMax.
     */
    public long getCountingMax() {
        long lMax = 0;
        if (m_DelThread != null) {
            lMax = m_DelThread.getCountingMax();
        } else {
            lMax = mProgressMax;
        }
        return lMax;

    }

    public String getProgressPath() {
        String szResult = "";
        if (m_DelThread != null) {
            szResult = m_DelThread.getProgressPath();
        }
        return szResult;
    }

    public long getProgress() {
        long lProgress = 0;
        if (m_DelThread != null) {
            lProgress = m_DelThread.getProgress();
        }
        return lProgress;
    }

    private String getName(String szPath) {
        String sResult = "";
        File fd = new File(szPath);
        if (fd != null) {
            sResult = fd.getName();
        }
        return sResult;
    }

    @Override
    public boolean onCancel() {
        return false;
    }

    /**
     * Both lists are cleared first. Then every non-null clipboard item is wrapped in a new
     * UniversalElement built from it, and null items are skipped.
     */
    public void setParam(FileWraper wraper, BaseFS fs) {
        m_lstDeleteFiles.clear();
        resetDeleteList();

        int nNum = wraper.getClipBoardSize();
        for (int i = 0; i < nNum; ++i) {
            UniversalElement temp = wraper.getClipBoardItem(i);
            if (temp != null) {
                UniversalElement newItem = new UniversalElement(temp);
                if (newItem != null) {
                    m_lstDeleteFiles.add(newItem);
                    m_lstBackupDeleteItems.add(newItem);
                }
            }
        }
        m_FS = fs;
    }

    public ArrayList<UniversalElement> getDeleteList() {
        return m_lstBackupDeleteItems;
    }

    /**
     * Clears only the list returned by getDeleteList; the list handed to the thread is kept.
     */
    public void resetDeleteList() {
        m_lstBackupDeleteItems.clear();
    }

    public void initWaitDialog(Handler msgHandler, int showMessage, int hideMessage) {
        m_WaitMsgHandler = msgHandler;
        m_nShowWaitDialog = showMessage;
        m_nHideWaitDialog = hideMessage;
    }

    /**
     * Does nothing before a thread has been started.
     */
    public void interrupt() {
        if (m_DelThread != null) {
            m_DelThread.interruptDelete();
        }
    }

    public void registeProgressUpdateMsg(int nUpdateMsg, int nCountingMsg) {
        m_nProgressUpdateMsg = nUpdateMsg;
        m_nProgressCountingMsg = nCountingMsg;
    }

    /**
     * Returns silently if registeService was not called or no file system was given. In that case
     * onOK still hides the dialog.
     */
    private void beginDeleteThread(BaseFS fs) {
        if (m_Service == null || fs == null)
            return;
        mProgressMax = 0;
        if (m_lstDeleteFiles != null && m_lstDeleteFiles.size() > 0) {
            // The wait dialog is signalled through its own handler, separate from the one set by
            // setMessage.
            SendMessage(m_WaitMsgHandler, m_nShowWaitDialog);
            m_DelThread = new DeleteThread(mContext);
            m_DelThread.init(m_Service, fs);
            // The thread gets the cancel, success and failure ids plus the two progress ids, so it
            // reports to the handler set by setMessage.
            m_DelThread.initNotification(m_hMessageHandler, m_nCallbackMessageCancel, m_nCallbackSuccess, m_nCallbackFailure, m_nProgressUpdateMsg, m_nProgressCountingMsg);
            m_DelThread.del(m_lstDeleteFiles.get(0));
        }
    }
}
