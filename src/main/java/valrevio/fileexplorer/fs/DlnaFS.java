package valrevio.fileexplorer.fs;

import android.os.Handler;

import valrevio.fileexplorer.ZeroErrorMessage;
import valrevio.fileexplorer.thread.ZeroThread.OperationBreaker;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.CommonError.Status;
import valrevio.fileexplorer.zeroservice.ElementInfo;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class DlnaFS extends BaseFS{
    /**
     * Text of the last update failure, returned by getErrorMsg. A successful update does not clear
     * it, so it can still hold an earlier message.
     */
    public String m_szErrMsg = null;
    /**
     * Flag that is only stored and read through setWaitHostList and isWaitHostList; no code in
     * this class acts on it.
     */
    boolean m_bWaitForListHosts = false;
    /**
     * Element stored by setUpdateDelay. It is null until the first call to setUpdateDelay or
     * resetUpdateDelay.
     */
    UniversalElement m_WaitToUpdateElement = null;

    public DlnaFS(FileWraper wraper, ZeroExplorerInterface service, ZeroErrorMessage errMgr)
    {
        super(wraper, service, errMgr);
    }

    public boolean isWaitHostList() {
        return m_bWaitForListHosts;
    }

    public void resetUpdateDelay() {
        // Replaces the pending element with a newly constructed empty UniversalElement rather than
        // null, so getUpdateDelay no longer returns null after this.
        setUpdateDelay(new UniversalElement());
    }

    public void setUpdateDelay(UniversalElement path) {
        // Stores a new UniversalElement built from path, not the caller's reference itself.
        m_WaitToUpdateElement = new UniversalElement(path);
    }

    public UniversalElement getUpdateDelay() {
        return m_WaitToUpdateElement;
    }

    public void resetListener() {
              // Interrupts any running copy first, then turns DMP off and on to restart host
              // discovery. Without a service nothing happens.
              if (m_Service != null) {
                  m_Service.interruptCopy(true);
                  m_Service.DisableDMP();
                  m_Service.EnableDMP();
              }
    }

    public void setWaitHostList(boolean bWait) {
        m_bWaitForListHosts = bWait;
    }

    public void stopHostListener() {
        if (m_Service != null) m_Service.DisableDMP();
    }

    public boolean beginHostListener() {
        boolean bResult = false;
        if (m_Service != null)
        {
            // Disables before enabling, so the listener is restarted whether or not it was already
            // running.
            m_Service.DisableDMP();
            m_Service.EnableDMP();
        }
        return bResult;
    }

    public boolean listHosts() {
        boolean bResult = true;

        // Thumbnails are switched on even when there is no service.
        m_FileWraper.EnableThumbnail(true);
        if (m_Service != null)
        {
            UniversalElement newElement = new UniversalElement();
            newElement.szAccountType = "dlna://";
            newElement.path = "dlna://";
            int nHosts = m_Service.enumlate(newElement);

            // The wrapper is cleared only after enumeration and only when a service exists. A
            // count of zero or below leaves it empty, while a missing service leaves the old
            // entries in place.
            m_FileWraper.cleanAll();
            for(int i = 0; i < nHosts; i++) {
                UniversalElement item = m_Service.getElement(i);
                if (item != null) {
                    m_FileWraper.addItem(item);
                }
            }
        }
        // Returns true in every case, including when no service is present.
        return bResult;
    }

    public boolean interruptUpdate(boolean bInterrupt) {
        boolean bResult = true;
        if (m_Service != null)
        {
            // Forwards the flag to the service's copy interruption; the result is true whether or
            // not a service exists.
            m_Service.interruptCopy(bInterrupt);
        }
        return bResult;
    }

    @Override
    public int update() {
        m_FileWraper.EnableThumbnail(true);

        int nResult = -1;
        // Status is reset to OK before listing, so a failure from an earlier call does not carry
        // over.
        m_Error.setStatus(Status.STATUS_OK);

        // A null current element or an empty path returns -1 without using the service. A
        // one-character path is enough to go on.
        if ((mCurrentElement != null) && (mCurrentElement.path.length() >= 1))  {
            if ((m_FileWraper == null) || (m_Service == null)) {
                m_szErrMsg = "m_Path/mFileWraper/m_Service is null, please check it!";
            } else {
                // enumlate returns the number of entries, or a negative value on failure; the
                // entries are then read back one by one with getElement.
                nResult = m_Service.enumlate(mCurrentElement);
                sleep(100);

                // The wrapper is cleared before the result is checked, so a failed enumeration
                // also empties the view.
                m_FileWraper.cleanAll();
                if (nResult >= 0) {
                    sleep(100);
                    for(int i = 0; i < nResult; i++) {
                        UniversalElement item = m_Service.getElement(i);
                        if (item != null) {
                            m_FileWraper.addItem(item);
                        }
                    }
                } else {
                    // Copies the service status into m_Error. Three known statuses map to fixed
                    // texts, and any other status uses the service's own message.
                    m_Error.setStatus(m_Service.getError().getStatus());
                    Status error = m_Error.getStatus();
                    if (error == Status.STATUS_AUTH_FAILURE) {
                        m_szErrMsg = "AUTH FAIL, PLEASE CHECK YOUR ACCESS PERMISSION!";
                    } else if (error == Status.STATUS_ERROR_UNKNOW) {
                        m_szErrMsg = "UNKNOWN ERROR, PLEASE CHECK SD5!";
                    } else if (error == Status.STATUS_AUTH_REQUIRE) {
                        m_szErrMsg = "NEED AUTH!";
                    } else {
                        m_szErrMsg = m_Service.getError().getMessage();
                    }
                    // Any negative count is normalised to -1 for the caller.
                    nResult = -1;
                }
            }
       } else {
            nResult = -1;
            m_szErrMsg = "m_Path/mFileWraper/m_Service is null, please check it!";
       }
       return nResult;
    }

    @Override
    public String getErrorMsg() {
        return m_szErrMsg;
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
    public boolean rename( String source, String dest)
    {
        return false;
    }

    @Override
    public long search(String urlPattern, String queryKey) {
        return 0;
    }

    @Override
    public boolean fakeCopy(UniversalElement destElement,OperationBreaker breaker,
                            boolean bMove, Handler msgProgressHandler, int msgUpdateProgress)  {
        // Reports success without transferring anything; the same holds for copy and move below.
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

    /**
     * Sums nSize over the selected items; no selection gives 0.
     */
    @Override
    public long countSelectedSize() {
        long lResult = 0;
        // Reads the selection from the wrapper's clipboard rather than mClipBoardElements.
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
