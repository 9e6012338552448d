/*
 * Browses and edits an FTP location through the shared service and authenticates with initAuth
 * before listing or copying. load authenticates an account and, when no current element is set
 * yet, passes it to login. update authenticates again with mCurrentElement, enumerates it, and
 * refills the file wrapper by index. create and rename build their targets from duplicates of
 * mCurrentElement and change only the path. delete and copy walk mClipBoardElements in order and
 * stop at the first failure. Failures are recorded in m_Error, or as text through m_szErrMsg and
 * setErrorMsg.
 */
package valrevio.fileexplorer.fs;

import android.os.Handler;

import valrevio.fileexplorer.ZeroErrorMessage;
import valrevio.fileexplorer.thread.ZeroThread.OperationBreaker;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.CommonError.Status;
import valrevio.fileexplorer.zeroservice.ElementInfo;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class FtpFS extends BaseFS {
    public String m_szUser = null;
    public String m_szPasswd = null;
    public String m_szUrlpath = null;

    public FtpFS(FileWraper wraper, ZeroExplorerInterface zeroInterface, ZeroErrorMessage errMgr)
    {
        super(wraper, zeroInterface, errMgr);
    }

    public boolean load(UniversalElement account) {
            // Authenticates the account. When initAuth returns false, a message is chosen from the
            // status and the service error is kept in m_Error.
            boolean bResult = m_Service.initAuth(account);

            if (bResult == false) {
                CommonError err = m_Service.getError();
                Status error = err.getStatus();
                // Three statuses map to fixed texts. Socket, I/O, unknown-host and every other
                // status fall back to the service's own message.
                if (error == Status.STATUS_AUTH_FAILURE) {
                    m_szErrMsg = "AUTH FAIL, PLEASE CHECK YOUR USERNAME/PASSWORD";
                } else if (error == Status.STATUS_ERROR_UNKNOW) {
                    m_szErrMsg = "UNKNOWN ERROR, PLEASE CHECK SD5!";
                } else if (error == Status.STATUS_AUTH_REQUIRE) {
                    m_szErrMsg = "NEED AUTH!";
                } else if (error ==  Status.STATUS_SOCKET_EXCEPTION) {
                    m_szErrMsg = err.getMessage();
                } else if (error == Status.STATUS_IO_EXCEPTION) {
                    m_szErrMsg = err.getMessage();
                } else if (error == Status.STATUS_UNKNOWN_HOST) {
                    m_szErrMsg = err.getMessage();
                } else {
                    m_szErrMsg = err.getMessage();
                }

                m_Error = m_Service.getError();
            } else {
                // On success, login runs only while nothing is being browsed yet, so login is
                // skipped once a current element exists.
                if (mCurrentElement == null) {
                     login(account);
                }
            }
            return bResult;
    }

        @Override
    public int update() {
        // Thumbnails are turned off for FTP listings, unlike the DLNA, local and RAR listings.
        m_FileWraper.EnableThumbnail(false);

        // nTotal starts at 0, so adding the enumeration count gives that count unchanged, which is
        // negative on failure.
        int nResult = -1, nTotal = 0;
        if ((mCurrentElement != null) && (mCurrentElement.path.length() >= 1))  {
            if ((m_FileWraper == null) || (m_Service == null)) {
                m_szErrMsg = "data member of FtpFS initialize error!";
            } else {
                if (mCurrentElement != null) {
                    // Authenticates before every listing. On failure it returns -1 at once and
                    // keeps the service error in m_Error, but leaves m_szErrMsg as it was.
                    boolean bRet = m_Service.initAuth(mCurrentElement);

                    if (bRet == false) {
                        m_Error = m_Service.getError();
                        nResult = -1;
                        return nResult;
                    }
                }

                nTotal += m_Service.enumlate(mCurrentElement);
                nResult = nTotal;
                // A negative count becomes -1 with a message mapped from the status; FTP path
                // failures get their own text.
                if (nTotal < 0) {
                    nResult = -1;
                    CommonError err = m_Service.getError();
                    Status error = err.getStatus();
                    if (error == Status.STATUS_AUTH_FAILURE) {
                        m_szErrMsg = "AUTH FAIL, PLEASE CHECK YOUR USERNAME/PASSWORD";
                    } else if (error == Status.STATUS_ERROR_UNKNOW) {
                        m_szErrMsg = "UNKNOWN ERROR, PLEASE CHECK SD5!";
                    } else if (error == Status.STATUS_AUTH_REQUIRE) {
                        m_szErrMsg = "NEED AUTH!";
                    } else if (error == Status.STATUS_FTP_PATH_FAILURE) {
                        m_szErrMsg = "PATH ERROR, PLEASE CHECK IT AGAIN!";
                    } else {
                        m_szErrMsg = err.getMessage();
                    }
                }

                // The wrapper is cleared only after a successful enumeration, so a failed listing
                // leaves the previous entries visible.
                if (nResult >= 0) {
                    sleep(100);
                    m_FileWraper.cleanAll();
                    sleep(100);
                    for(int i = 0; i < nResult; i++) {
                        UniversalElement item = m_Service.getElement(i);
                        if (item != null) {
                            m_FileWraper.addItem(item);
                        }
                    }
                }
            }
        } else {
            m_szErrMsg = "data member of FtpFS initialize error!";
            nResult = -1;
        }
        return nResult;
    }

    @Override
    public String getErrorMsg() {
        return m_szErrMsg;
    }

    public boolean create(String folder)  {
        boolean  bResult = false;

        if (m_Service == null) {
            bResult = false;
        } else {
            // Starts from a duplicate of the current element and replaces only its path with the
            // folder name. With no current element, a bare element is used.
            UniversalElement element = new UniversalElement();
            if (mCurrentElement != null) {
                element = mCurrentElement.duplicate();
            }
            element.path = folder;
            bResult = m_Service.createFolder(element);
            if (bResult == false) {
                m_Error = m_Service.getError();
            }
       }
       return bResult;
    }

    public boolean delete(OperationBreaker breaker, Handler msgProgressHandler, int msgUpdateProgress, ElementInfo deletedInfo)  {
            boolean bResult = false;

            // Fails without calling the service when there is no service, or when the clipboard is
            // null or empty.
            if ((m_Service == null) || (mClipBoardElements == null) || (mClipBoardElements.size() < 1)) {
                bResult = false;
            } else {
                int nNum = mClipBoardElements.size();
                bResult = true;

                for (int i = 0; i < nNum; i ++) {
                    // Checks the breaker before each element. If it interrupts before the first
                    // deletion, the method returns true, because bResult still holds its starting
                    // value.
                    if (breaker.mInterrupt) break;
                    UniversalElement element = mClipBoardElements.get(i);
                    bResult = m_Service.deleteFile(element, msgProgressHandler, msgUpdateProgress, deletedInfo);
                    // Stops at the first failed deletion, so later clipboard elements are not
                    // attempted.
                    if (bResult == false) break;
                }

                if (bResult == false) {
                    // The failure text comes from the service message and is stored through
                    // setErrorMsg rather than by assigning m_szErrMsg.
                    String szMessage = m_Service.getError().getMessage();
                    setErrorMsg(szMessage);
                }
            }
            return bResult;
    }

    public boolean rename( String source, String dest) {
        boolean bResult = false;
        if (m_Service == null) {
            bResult = false;
       } else {
           UniversalElement sourceElement = new UniversalElement();
           UniversalElement destElement = new UniversalElement();

           if (mCurrentElement != null) {
               // Both elements are duplicates of the current element, so only their paths differ,
               // for example source "a.txt" and dest "b.txt".
               sourceElement = mCurrentElement.duplicate();
               destElement = mCurrentElement.duplicate();
           }
           sourceElement.path = source;
           destElement.path = dest;

           bResult = m_Service.rename(sourceElement, destElement);
           if (bResult == false) {
             m_Error = m_Service.getError();
           }
       }
       return bResult;
    }

    public long search(String urlPattern, String queryText) {
        return 0;
    }

    @Override
    public boolean fakeCopy(UniversalElement destElement,OperationBreaker breaker,
                            boolean bMove, Handler msgProgressHandler, int msgUpdateProgress)  {
        // Runs copy in the fake style. In copy, that style records the failing clipboard element
        // in m_ErrorElement and skips the move clean-up.
        boolean result = copy( destElement, breaker, bMove, UniversalElement.CopyStyleFake, msgProgressHandler, msgUpdateProgress);
        if (result == false) {
            m_Error = m_Service.getError();
        }
        return result;
    }

    @Override
    public boolean copy(UniversalElement destElement, OperationBreaker breaker,
                             boolean bMove, int copyStyle, Handler msgProgressHandler, int msgUpdateProgress)  {
       boolean bResult = false;
       if ((m_Service == null) || (mClipBoardElements == null) || (mClipBoardElements.size() < 1))  {
            bResult = false;
       } else {
            int nNum = mClipBoardElements.size();
            long nCopyResult = 0;

            for (int i = 0; i < nNum; i ++) {
                UniversalElement element = mClipBoardElements.get(i);

                if (mCurrentElement != null) {
                    // Authenticates again with the current element before each file; the result of
                    // initAuth is ignored.
                    m_Service.initAuth(mCurrentElement);
                }

                // copyFile returns a count, which is added to m_nCopyCnt, or a negative value on
                // failure, which ends the loop. m_nCopyCnt is not reset here, so it keeps adding
                // across calls.
                nCopyResult = m_Service.copyFile(element, destElement, breaker, copyStyle, bMove, msgProgressHandler, msgUpdateProgress, 0, 0);

                if (nCopyResult < 0) {
                    // Only a fake copy remembers which element failed.
                    if (copyStyle == UniversalElement.CopyStyleFake) {
                        m_ErrorElement =  element;
                    }
                    break;
                }
                m_nCopyCnt += nCopyResult;

                // For a real move with status OK, the source file is deleted and its folder
                // removed after copying. With a recursion-over status, the error is written back
                // to the service instead.
                if ( (copyStyle != UniversalElement.CopyStyleFake) ) {
                    CommonError err = m_Service.getError();

                    if ( (bMove) && (err.getStatus() == Status.STATUS_OK)) {
                        m_Service.deleteFile(element,null, 0, null);
                        m_Service.removeFolder(element);
                    } else if ( (bMove) && (err.getStatus() == Status.STATUS_RECURSIVE_OVER)) {
                        m_Service.setError(err);
                    }
                }
            }
            // The result depends only on the last copyFile call. For example, with three elements
            // where the second fails, the loop breaks on -1 and returns false even though the
            // first one copied.
            bResult = nCopyResult >= 0;
        }
        return bResult;
    }

    public boolean move(String source, String dest) {
        // Overload taking two paths; it returns true without calling the service.
        return true;
    }

    public boolean move( String dest)  {
        return true;
    }

    public boolean countDeleteContents(ZeroExplorerInterface inteface,
      OperationBreaker breaker, ElementInfo info, Handler handler, int msgCounting) {
        return false;
    }

    @Override
    public long countSelectedSize() {
       long lResult = 0;
       // Totals nSize over the wrapper's clipboard items and skips nulls; an empty selection
       // returns 0.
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
