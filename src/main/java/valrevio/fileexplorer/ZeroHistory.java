/*
 * Keeps a size-capped list of visited locations, oldest first, backed by a history database, plus
 * a cursor for back and forward moves. The constructor loads stored rows through push without
 * writing them back. push moves an entry with the same path and account type to the end, drops the
 * oldest entries past MAX_HISTORY_ITEMS and points mCurrentIndex at the newest entry. previous and
 * next move the cursor with wrap-around through getIndex, while current reads it without moving
 * it.
 */
package valrevio.fileexplorer;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import valrevio.fileexplorer.view.history.HistoryDB;
import valrevio.fileexplorer.view.history.HistoryDB.HistoryElement;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.UniversalElement.ElementType;

public class ZeroHistory {
    private final String TAG = "ZeroHistory";
    /**
     * Cap enforced in push: once the list passes 32 entries, entries at index 0 (the oldest) are
     * dropped until it is back to 32.
     */
    private final int MAX_HISTORY_ITEMS = 32;

    /**
     * Ordered oldest first, so index 0 is the oldest entry and the last index is the newest.
     */
    ArrayList<HistoryElement> mHistoryList = new ArrayList<HistoryElement>();
    /**
     * Navigation cursor into mHistoryList. On an empty list it stays 0, which current treats as
     * out of range, so current returns null.
     */
    int mCurrentIndex = 0;
    Context mContext = null;

    HistoryDB mHistoryDB = null;
    public ZeroHistory(Context ctx)
    {
        mCurrentIndex = 0;
        mHistoryList.clear();
        mContext = ctx;

        mHistoryDB = new HistoryDB(ctx, "valrevio.fileexplorer.db",
                "history",
                9);

        // Runs last so that mHistoryDB is already set when loadHistoryDB checks it.
        loadHistoryDB();
    }

    private void loadHistoryDB() {
        if (mHistoryDB != null) {
            Cursor cursor = mHistoryDB.query("", "");
            if (cursor != null) {
                int nNum = cursor.getCount();
                for (int i = 0; i < nNum; i++) {
                    HistoryElement history = mHistoryDB.getHistoryElement(cursor);
                    // Each row is pushed with sync_db false, so loading only fills memory and
                    // never writes back to the database.
                    push(history, false);
                    cursor.moveToNext();
                }
            }
        }
    }

    /**
     * clear(false) empties only the in-memory list and cursor; clear(true) also wipes the stored
     * table.
     */
    public void clear(boolean sync_db) {
        mHistoryList.clear();
        mCurrentIndex = 0;
        if (sync_db && mHistoryDB != null) {
            mHistoryDB.clearAll();
        }
    }
    public int getSize() {
        return mHistoryList.size();
    }

    public HistoryElement get(int index) {
        HistoryElement history = null;
        if (index >= 0 && index < getSize()) {
            history = mHistoryList.get(index);
        }
        return history;
    }

    /**
     * Deletes by database id only. An entry without a non-empty _id is left alone, and the
     * in-memory list is not touched here.
     */
    private void remove(HistoryElement history) {
        if (mHistoryDB != null) {
            if (history != null && history._id != null && history._id.length()> 0) {
                mHistoryDB.delete(history._id);
            }
        }
    }

    /**
     * An existing match on path and account type is removed first, so the entry moves to the end
     * instead of appearing twice. Example: pushing B onto [A,B,C] gives [A,C,B] with mCurrentIndex
     * 2. With sync_db, the old row is deleted and a new row written.
     */
    public void push(HistoryElement history, boolean sync_db) {
        int index = exist(history);

        if (sync_db) {
            // With no database, syncing is switched off so the remaining steps only change memory.
            if (mHistoryDB == null) sync_db = false;
        }

        if (index >= 0) {
            //already exist;
            if (sync_db) {
                remove(mHistoryList.get(index));
            }
            mHistoryList.remove(index);
        }

        // The type is overwritten on the caller's own element object, so every stored entry is
        // marked as a folder.
        history.element.type = ElementType.TYPE_FOLDER;

        mHistoryList.add(history);
        if (sync_db) {
            mHistoryDB.newHistory(history);
        }

        // Example: with 33 entries after the add, one entry is dropped from the front, leaving 32.
        // With sync_db its row is deleted too.
        while (mHistoryList.size() > MAX_HISTORY_ITEMS) {
            if (sync_db) {
                remove(mHistoryList.get(0)); //drop old db;
            }
            mHistoryList.remove(0); // release mem;
        }

        Log.d(TAG, " add history:" + history.element.path);

        // Every push, including each one made while loading, resets navigation to the newest
        // entry.
        mCurrentIndex = mHistoryList.size() - 1;
    }

    /**
     * Removes the first entry whose path and account type match, from memory only; the database
     * row stays. If the removed entry was at or before the cursor, the cursor shifts down to
     * follow the same entry, clamped at 0. Example: cursor 2 and removed index 1 give cursor 1.
     */
    public void remove(UniversalElement history) {
        int nLen = mHistoryList.size();
        for (int i=0; i<nLen; i++) {
            HistoryElement oldHistory = mHistoryList.get(i);

            if (oldHistory != null) {
                UniversalElement ele = oldHistory.element;
                if (ele != null) {
                    if (ele.path != null &&
                        history != null &&
                        history.path != null &&
                        ele.path.equals(history.path) &&
                        ele.szAccountType.equals(history.szAccountType)) {

                        Log.d(TAG, " add history:" + ele.path);
                        mHistoryList.remove(i);
                        if (mCurrentIndex >= i) {
                            mCurrentIndex--;
                            if (mCurrentIndex < 0) {
                                mCurrentIndex = 0;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
    /**
     * Steps back one entry and wraps from the oldest entry to the newest. With fewer than two
     * entries the cursor becomes 0.
     */
    public HistoryElement previous() {
        HistoryElement history = null;
        mCurrentIndex = getIndex(-1);
        if (mCurrentIndex >= 0 && mCurrentIndex < mHistoryList.size()) {
            history = mHistoryList.get(mCurrentIndex);
        }
        return history;
    }


    /**
     * Steps forward one entry and wraps from the newest entry to the oldest.
     */
    public HistoryElement next() {
        HistoryElement history = null;
        mCurrentIndex = getIndex(1);
        if (mCurrentIndex >= 0 && mCurrentIndex < mHistoryList.size()) {
            history = mHistoryList.get(mCurrentIndex);
        }
        return history;
    }


    public HistoryElement current() {
        HistoryElement history = null;
        if (mCurrentIndex >= 0 && mCurrentIndex < mHistoryList.size()) {
            history = mHistoryList.get(mCurrentIndex);
        }
        return history;
    }

    private int getIndex(int offset) {
        int newIndex = 0;

        int nLen = mHistoryList.size();
        // With zero or one entry every move yields 0. Example with 3 entries: cursor 0 and offset
        // -1 give -1, which becomes 2; cursor 2 and offset 1 give 3, which becomes 0.
        if (nLen >= 2) {
            newIndex = mCurrentIndex + offset;
            // wrap a negative index around to the end
            if (newIndex < 0) {
                while (newIndex < 0) {
                    newIndex += nLen;
                }
            }
            // wrap an index past the end around to the start
            if (newIndex >= nLen) {
                newIndex %= nLen;
            }
        }
        return newIndex;
    }
    public boolean isExist(HistoryElement ele) {
        boolean bExist = false;
        int nExist = exist(ele);
        bExist = (nExist >= 0);
        return bExist;
    }

    /**
     * Linear scan that returns the first index whose element has the same path and account type as
     * peek, or -1 if none does. peek must not be null, because its element is read before the
     * loop.
     */
    public int exist(HistoryElement peek) {
        int nFound = -1;
        int nLen = mHistoryList.size();
        UniversalElement peekElement = peek.element;
        for (int i = 0; i < nLen; i++) {
            HistoryElement temp = mHistoryList.get(i);
            if (temp != null) {
                UniversalElement tempElement = temp.element;
                if (tempElement != null
                        && peekElement != null
                        && tempElement.path.equals(peekElement.path)
                        && tempElement.szAccountType.equals(peekElement.szAccountType)) {
                    nFound = i;
                    break;
                }
            }
        }
        return nFound;
    }
}
