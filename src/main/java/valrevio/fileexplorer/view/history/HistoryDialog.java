/*
 * Shows the entries of a ZeroHistory as a grid of icon and path rows, newest first, and highlights
 * the row whose element matches the current location. Callers pass the history with
 * setHistoryList, rebuild the rows with update, then call doDialog, which shows the Clear button
 * only when update produced rows. A tap stores the matching history element for getClickedElement,
 * sends the OK callback message and hides the dialog. The Clear button opens a yes/no
 * ConfirmDialog whose answer comes back through mHandler; a yes empties both the history and the
 * grid.
 */
package valrevio.fileexplorer.view.history;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;

import valrevio.fileexplorer.MySimpleAdapter;
import valrevio.fileexplorer.R;
import valrevio.fileexplorer.ZeroHistory;
import valrevio.fileexplorer.dialog.ActionDialog;
import valrevio.fileexplorer.dialog.ConfirmDialog;
import valrevio.fileexplorer.thread.ZeroDBQueryThread;
import valrevio.fileexplorer.zeroservice.UniversalElement;

public class HistoryDialog extends ActionDialog {
    private Context mContext = null;
    private MySimpleAdapter m_HistoryAdapter = null;
    private GridView m_gvHistory = null;
    /**
     * The adapter is built over this exact list instance, so rows are always changed in place and
     * followed by notifyDataSetChanged; assigning a new list here would leave the grid showing the
     * old rows.
     */
    private ArrayList<HashMap<String, Object>> m_lstImageItem = new ArrayList<HashMap<String, Object>>();
    private ZeroHistory mHistory = null;
    private HistoryDB.HistoryElement m_ClickedItem = null;
    private Handler mHandler = null;
    private HistoryDBQuery mHistoryQuery = null;
    /**
     * These five values are the distinct message codes that mHandler switches on, shared with the
     * query object and the confirm dialog.
     */
    private final int MSG_HISTORY_QUERY_SUCCESS = 1001;
    private final int MSG_HISTORY_QUERY_FAILURE = 1002;
    private final int MSG_HISTORY_QUERY_PROGRESS = 1003;

    private final int MSG_HISTORY_CLEAR_FORCE = 1004;
    private final int MSG_HISTORY_CLEAR_ABORT = 1005;

    public HistoryDialog(Context context, int nUIResLayoutDef) {
        super(context, nUIResLayoutDef);
        mContext = context;
        this.init();

        // The query object is created before the handler exists; it only needs mHandler once
        // loadHistoryDBQuery registers the callback.
        mHistoryQuery = new HistoryDBQuery(mContext);
        //get handler
        this.initMessageHandler();
        // A tap outside the dialog cancels it, so it can close without the OK callback and leave
        // the clicked item as null.
        this.m_Dialog.setCanceledOnTouchOutside(true);
    }

    private void init() {
        m_gvHistory = (GridView) m_Dialog.findViewById(R.id.gvHistory);
        if (null != m_gvHistory) {
            // Each row map can fill PIC plus one of TITLE or TITLE_HIGHLIGHT, and the adapter
            // binds those three keys to the icon and the two title views; the INFO key is put into
            // each map but not bound.
            m_HistoryAdapter = new MySimpleAdapter(mContext,
                    m_lstImageItem,//data source
                    R.layout.historyitem,//layout
                    //dynamic array and content layout
                    new String[]{"PIC", "TITLE", "TITLE_HIGHLIGHT"},
                    new int[]{R.id.griditem_list_pic, R.id.griditem_list_title, R.id.griditem_list_title_highlight});
            //add and config adapter
            m_gvHistory.setAdapter(m_HistoryAdapter);

            //add listener
            m_gvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The id is read as a display row index counted from the newest entry. With 5
                    // entries, id 0 maps to history index 4 and id 4 to index 0; this relies on
                    // update having added one row per history index.
                    int nSize = mHistory.getSize();
                    int nSeq = nSize - 1;
                    long l = 0;
                    // Ids outside 0..size-1 leave m_ClickedItem as update reset it, yet the OK
                    // message is still sent, so the receiver must handle a null element.
                    if (id >= l && id <= nSeq) {
                        // the list is shown newest first
                        nSeq = nSize - 1 - (int) id;
                        m_ClickedItem = mHistory.get(nSeq);
                    }
                    SendMessage(HistoryDialog.this.m_nCallbackMessageOK);
                    HistoryDialog.this.m_Dialog.hide();
                }
            });
        }
    }

    //clear history items
    private void clearHistory() {
        // The grid rows are cleared on their own as well, because they are a separate copy built
        // by update and would otherwise still show the old entries.
        if (null != mHistory)
            mHistory.clear(true);

        m_lstImageItem.clear();
        m_HistoryAdapter.notifyDataSetChanged();

        // Hiding the button also removes its listener, so a second clear cannot be started while
        // the grid is empty.
        this.enableClearListener(false);

        if (null != m_Dialog)
            m_Dialog.dismiss();
    }

    //confirm before clearing history
    private void confirmClearHistory() {
        //"YES or NO"
        final ConfirmDialog confirmDialog = new ConfirmDialog(mContext, R.layout.confirm_dialog_black);
        confirmDialog.init(mContext.getString(R.string.alert_dialog_title), "", mContext.getString(R.string.history_clear_history_btn_ok), mContext.getString(R.string.history_clear_history_btn_abort));
        // The ConfirmDialog reports yes or no by posting MSG_HISTORY_CLEAR_FORCE or
        // MSG_HISTORY_CLEAR_ABORT to mHandler, which the constructor has already created by the
        // time this runs.
        confirmDialog.setMessage(mHandler, MSG_HISTORY_CLEAR_FORCE, MSG_HISTORY_CLEAR_ABORT);
        confirmDialog.setPromptMessage(mContext.getString(R.string.history_clear_history_confirm));

        //Show dialog
        confirmDialog.doDialog();
    }

    private void initClearListener() {
        //add menu's event listener
        if (null != this.m_Dialog) {
            final Button tvClear = (Button) this.m_Dialog.findViewById(R.id.btnClear);
            if (null != tvClear) {
                tvClear.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        confirmClearHistory();
                    }
                });
            }
        }
    }

    private void enableClearListener(boolean bEnable) {
        //add menu's event listener
        if (bEnable) {
            ((Button) m_Dialog.findViewById(R.id.btnClear)).setVisibility(View.VISIBLE);
            // The listener is attached again each time the button is shown, because the hide
            // branch below clears it.
            this.initClearListener();
        } else {
            Button tvClear = (Button) m_Dialog.findViewById(R.id.btnClear);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            tvClear.setVisibility(View.INVISIBLE);
            tvClear.setOnClickListener(null);
        }
    }

    @Override
    public void doDialog() {
        //add listener to buttons of the dialog
        if (null != m_lstImageItem && m_lstImageItem.size() > 0) {
            // The decision uses the rows already present, so update must run before this for the
            // button to match the current history.
            enableClearListener(true);
        } else {
            enableClearListener(false);
        }

        super.doDialog();
    }

    public void setHistoryList(ZeroHistory history) {
        mHistory = history;

    }

    private void addHistory(HistoryDB.HistoryElement record) {
        UniversalElement element = record.element;
        int nIcon = getUniversalElementIcon(element);
        String szTile = getUniversalElementPath(element);
        addHistory(nIcon, szTile, "");
    }

    private void addHistoryHighLight(HistoryDB.HistoryElement record) {
        UniversalElement element = record.element;
        int nIcon = getUniversalElementIcon(element);
        String szTile = getUniversalElementPath(element);
        addHistoryHighLight(nIcon, szTile, "");
    }

    //add to dialog's display structure
    private void addHistory(int nIcon, String szTitle, String szInfo) {
        // Normal rows store the path under TITLE, so only the plain title view gets text.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("PIC", nIcon);
        map.put("TITLE", szTitle);
        map.put("INFO", szInfo);
        m_lstImageItem.add(map);
    }

    //add to dialog's display structure
    private void addHistoryHighLight(int nIcon, String szTitle, String szInfo) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("PIC", nIcon);
        // The path goes under TITLE_HIGHLIGHT instead, so only the highlighted title view gets
        // text for this row.
        map.put("TITLE_HIGHLIGHT", szTitle);
        map.put("INFO", szInfo);
        m_lstImageItem.add(map);
    }

    public HistoryDB.HistoryElement getClickedElement() {
        return m_ClickedItem;
    }

    public void update(UniversalElement currentElement) {
        //clear item,prepare to update
        m_ClickedItem = null;
        // The click result is reset with the rows, so a stale selection from an earlier showing
        // cannot be returned.
        m_lstImageItem.clear();

        if (null != mHistory) {
            //get history list
            int nSize = mHistory.getSize();
            // Walking from the highest index down puts the last history entry in row 0, which the
            // click handler relies on when it maps a row back to an index.
            for (int nItem = nSize - 1; nItem >= 0; nItem--) {
                HistoryDB.HistoryElement item = mHistory.get(nItem);
                if (null != item) {
                    // The match is tested with compare against each entry, so more than one row
                    // can be highlighted when the history holds the same location twice.
                    if (null != currentElement && currentElement.compare(item.element))
                        addHistoryHighLight(item);
                    else
                        addHistory(item);
                }
            }

            //update adapter,then refresh the view.
            m_HistoryAdapter.notifyDataSetChanged();
        }
    }

    //test developing
    public void test() {
        // Replaces the rows with ten fixed entries titled "Test 0" to "Test 9", each with the ftp
        // icon.
        m_lstImageItem.clear();
        for (int nItem = 0; nItem < 10; nItem++) {
            addHistory(R.drawable.ic_ftp, "Test " + nItem, "");
        }
        m_HistoryAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onCancel() {
        return false;
    }

    private int getUniversalElementIcon(UniversalElement element) {
        int nResult = R.drawable.ic_sdcard;
        if (null != element.szAccountType && element.szAccountType.length() > 0) {
            if (element.szAccountType.equalsIgnoreCase("dropbox://"))
                nResult = R.drawable.ic_dropbox;
            else if (element.szAccountType.equalsIgnoreCase("ftp://"))
                nResult = R.drawable.ic_ftp;
            else if (element.szAccountType.equalsIgnoreCase("smb://"))
                nResult = R.drawable.ic_samba;
            else if (element.szAccountType.equalsIgnoreCase("//"))
                nResult = R.drawable.ic_sdcard;
        }

        return nResult;
    }

    private String getUniversalElementPath(UniversalElement element) {
        return element.getDisplayURL();
    }

    private void loadHistoryDBQuery() {
        if (null != this.mHistoryQuery) {
            // The callback is registered before the query starts, so the success or failure
            // message has a handler to reach.
            this.mHistoryQuery.registeCallback(mHandler, MSG_HISTORY_QUERY_SUCCESS, MSG_HISTORY_QUERY_FAILURE);
            this.mHistoryQuery.query("", "");
        }
    }

    private void loadHistoryDB() {
        // Runs on MSG_HISTORY_QUERY_SUCCESS and takes the row count from the finished query.
        int nNum = mHistoryQuery.getResultNum();
        ZeroHistory history = null;
        if (null != this.mHistory)
            history = this.mHistory;

        for (int nItem = 0; nItem < nNum; nItem++) {
        }
    }

    private UniversalElement convert(ZeroDBQueryThread.DBRecordMap recordMap) {
        return null;
    }

    private void initMessageHandler() {
        // Handler() with no arguments is bound to the looper of the constructing thread, so every
        // message below runs on that thread, normally the UI thread that may touch the grid.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_HISTORY_QUERY_SUCCESS://refresh dialog
                        loadHistoryDB();
                        break;
                    case MSG_HISTORY_QUERY_FAILURE:

                        break;

                    case MSG_HISTORY_CLEAR_FORCE://force to clear
                        clearHistory();
                        break;

                    case MSG_HISTORY_CLEAR_ABORT://stop it
                        break;
                }
            }
        };
    }
}
