/*
 * Shows the entries of an archive held by a RarPackager in the file wrapper; listing reads from
 * the packager, not from the service. update takes the packager's item count and, when it is zero
 * or more, clears the wrapper and adds each non-null element by index. create, delete and rename
 * return false, and copy, fakeCopy and move return true, without doing any work.
 */
package valrevio.fileexplorer.fs;

import android.os.Handler;

import valrevio.fileexplorer.ZeroErrorMessage;
import valrevio.fileexplorer.archive.RarPackager;
import valrevio.fileexplorer.thread.ZeroThread.OperationBreaker;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.ElementInfo;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class RarFS extends BaseFS {
    /**
     * Source of the archive entries, set in the constructor. When it is null, update returns -1
     * and leaves the wrapper as it was.
     */
    RarPackager m_RarPackager = null;

    public RarFS(FileWraper wraper, ZeroExplorerInterface zeroInterface,RarPackager packager, ZeroErrorMessage errMgr) {
        super(wraper, zeroInterface, errMgr);
        m_RarPackager = packager;
    }

    public int update() {
        // Thumbnails are switched on before the packager is checked, so this happens even when no
        // archive is set.
        m_FileWraper.EnableThumbnail(true);
        int nUpdateResult = -1;
        if(m_RarPackager != null) {
            // A negative item count skips the refresh and is returned as it is, not normalised to
            // -1.
            nUpdateResult = m_RarPackager.getItemNum();
            if (nUpdateResult >= 0) {
                sleep(100);
                m_FileWraper.cleanAll();

                sleep(100);
                // Entries are read by index from 0 up to the count, and null entries are left out,
                // so the wrapper can hold fewer items than the count returned.
                for(int i = 0; i < nUpdateResult; i++) {
                    UniversalElement item = m_RarPackager.getElement(i);
                    if (item != null) {
                        m_FileWraper.addItem(item);
                    }
                }
            }
        }
       return nUpdateResult;
    }
    @Override
    public boolean create(String path) {
        return false;
    }

    @Override
    public boolean delete(OperationBreaker breaker, Handler msgProgressHandler, int msgUpdateProgress, ElementInfo deletedInfo) {
        return false;
    }

    @Override
    public boolean rename( String source, String dest) {
        return false;
    }

    @Override
    public long search(String urlPattern, String queryKey) {
       return 0;
   }

    @Override
    public boolean fakeCopy(UniversalElement destElement,OperationBreaker breaker,
                            boolean bMove, Handler msgProgressHandler, int msgUpdateProgress)  {
        return true;
    }

    @Override
    public boolean copy(UniversalElement destElement, OperationBreaker breaker,
                        boolean bMove, int copyStyle, Handler msgProgressHandler, int msgUpdateProgress)  {
        return true;
    }

    @Override
    public boolean move( String dest)  {
        return true;
    }

    @Override
    public boolean countDeleteContents(ZeroExplorerInterface inteface,
      OperationBreaker breaker, ElementInfo info, Handler handler, int msgCounting) {
        return false;
    }

    @Override
    public long countSelectedSize() {
        // Sums nSize over the selected archive entries; no selection gives 0.
        long lResult = 0;
        // Reads the selection from the wrapper's clipboard rather than from the packager.
        int nNum = m_FileWraper.getClipBoardSize();

        for(int i = 0; i < nNum; i++) {
            UniversalElement tempElement = m_FileWraper.getClipBoardItem(i);

            if (tempElement != null) {
                lResult += tempElement.nSize;
            }
        }
        return lResult;
    }

}
