/*
 * Works on the device's own files through the shared service and maps each explorer action to one
 * or a few service calls. update enumerates mCurrentElement and clears and refills the file
 * wrapper by index only on success. create and rename use new elements that hold just the given
 * paths. delete, copy and countDeleteContents walk the clipboard in order. delete and copy stop at
 * the first failure, and a move removes each source once its copy has succeeded. Service errors
 * are kept in m_Error or passed to setErrorMsg.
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

public class LocalFS extends BaseFS {
   public LocalFS(FileWraper wraper, ZeroExplorerInterface zeroInterface, ZeroErrorMessage errMgr)
   {
       super(wraper, zeroInterface, errMgr);
   }

   @Override
   public int update() {
        m_FileWraper.EnableThumbnail(true);

        int nResult = -1;
        // A null current element, an empty path, or a missing wrapper or service returns -1
        // without touching the wrapper. No error message is set in any of these cases.
        if ((mCurrentElement != null) && (mCurrentElement.path.length() >= 1))  {
            if ((m_FileWraper == null) || (m_Service == null)) {
                nResult = -1;
            } else {
                // A negative count means failure. The previous listing then stays in the wrapper,
                // because it is cleared only on success.
                nResult = m_Service.enumlate(mCurrentElement);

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
            nResult = -1;
       }
       return nResult;
   }
   @Override
   public boolean create(String folder)  {
        boolean  bResult = false;

        if (m_Service == null) {
            bResult = false;
        } else {
            // A new element carries only the path, unlike the FTP version, which starts from the
            // current element.
            UniversalElement element = new UniversalElement();
            element.path = folder;

            bResult = m_Service.createFolder(element);
            if (bResult == false) {
                m_Error = m_Service.getError();
            }
        }
        return bResult;
   }

   @Override
   public boolean delete(OperationBreaker breaker, Handler msgProgressHandler, int msgUpdateProgress, ElementInfo deletedInfo)  {
      boolean bResult = false;

      // A null service or clipboard fails at once, and so does an empty clipboard below.
      if ((m_Service == null) || (mClipBoardElements == null)) {
            bResult = false;
      } else {
            int nNum = mClipBoardElements.size();
            if (nNum < 1) {
                    bResult = false;
            } else {
                    bResult = true;

                    for (int i = 0; i < nNum; i ++) {
                        // An interrupt ends the loop early. Elements already handled stay deleted,
                        // and the result keeps its last value.
                        if (breaker.mInterrupt) break;
                        UniversalElement element = mClipBoardElements.get(i);
                        boolean bDelFile = m_Service.deleteFile(element, msgProgressHandler, msgUpdateProgress, deletedInfo);
                        CommonError err = m_Service.getError();

                        // A deletion counts as failed if deleteFile returns false, or if the
                        // service status is not OK even though deleteFile returned true.
                        if ((bDelFile == false) || (err.getStatus() != Status.STATUS_OK)) {
                          bResult = false;
                          break;
                        } else {
                            // Once the file step succeeds, removeFolder runs on the same element;
                            // a false result from it also stops the loop.
                            bResult = m_Service.removeFolder(element);
                            if (bResult == false) break;
                        }
                   }

                    if (bResult == false) {
                        String szMessage = m_Service.getError().getMessage();
                        setErrorMsg(szMessage);
                    }
                }
      }
      return bResult;
  }

  @Override
  public boolean rename( String source, String dest)
  {
      boolean bResult = false;
      if (m_Service == null) {
        bResult = false;
      } else {
          // Source and destination are bare elements that carry only the two paths.
          UniversalElement sourceElement = new UniversalElement();
          sourceElement.path = source;

          UniversalElement destElement = new UniversalElement();
          destElement.path = dest;

          bResult = m_Service.rename(sourceElement, destElement);
          if (bResult == false) {
            m_Error = m_Service.getError();
          }
      }
      return bResult;
   }

   @Override
   public long search(String urlPattern, String queryText) {
      return 0;
   }


   @Override
   public boolean fakeCopy(UniversalElement destElement,OperationBreaker breaker,
                           boolean bMove, Handler msgProgressHandler, int msgUpdateProgress)  {
        // Runs copy in the fake style, so a failing element is recorded in m_ErrorElement. The
        // service error is copied into m_Error only when the result is false.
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
           for (int i = 0; i < nNum; i++) {
               UniversalElement fromElement = mClipBoardElements.get(i);

               // Null clipboard entries are skipped and leave nCopyResult unchanged.
               if (fromElement != null) {
                   nCopyResult = m_Service.copyFile(fromElement, destElement, breaker, copyStyle, bMove, msgProgressHandler, msgUpdateProgress, 0, 0);

                   if (nCopyResult < 0) {
                     if (copyStyle == UniversalElement.CopyStyleFake) {
                        m_ErrorElement = fromElement;
                     }
                     break;
                   }

                   m_nCopyCnt += nCopyResult;
                   // bResult becomes true once the running total is zero or more. m_nCopyCnt is
                   // not reset here, so the total includes earlier calls.
                   if (m_nCopyCnt >= 0) bResult = true;

                   if (copyStyle != UniversalElement.CopyStyleFake) {
                        CommonError err = m_Service.getError();

                        // For a real move with status OK, the source file is deleted and its
                        // folder removed after copying. A recursion-over status is written back to
                        // the service instead.
                        if ( (bMove) && (err.getStatus() == Status.STATUS_OK) ) {
                            m_Service.deleteFile(fromElement, null, 0, null);
                            m_Service.removeFolder(fromElement);
                        } else if ( (bMove) && (err.getStatus() == Status.STATUS_RECURSIVE_OVER)) {
                            m_Service.setError(err);
                        }
                    }
               }
           }

          // A break on failure leaves nCopyResult negative, which forces false. For example, if
          // the first element copies 1 and the second returns -1, bResult goes true and then
          // false.
          if (nCopyResult < 0) {
            bResult = false;
          }
       }
       return bResult;
   }
  @Override
  public boolean move( String dest) {
    return true;
   }

  @Override
  public boolean countDeleteContents(ZeroExplorerInterface inteface,
    OperationBreaker breaker, ElementInfo info, Handler handler, int msgCounting) {
    boolean result = false;


    // Uses getNumClipBoardElements and getClipBoardElements instead of reading mClipBoardElements
    // directly. Each element is passed to getElementInfo with the same info object.
    int nNum = getNumClipBoardElements();

    if ((nNum > 0) && (inteface != null)) {
       for(int i = 0; i < nNum; i++) {
            // A null breaker is allowed here, unlike in delete, which reads breaker.mInterrupt
            // directly.
            if ((breaker != null) && (breaker.mInterrupt)) break;
            UniversalElement element = getClipBoardElements(i);
            inteface.getElementInfo(element, info, handler, msgCounting);
        }
        // Returns true whenever there was a clipboard element and an interface, even if the
        // breaker stopped the loop early.
        result = true;
      }
     return result;
   }

  @Override
  public long countSelectedSize() {
    long lResult = 0;
    // Totals nSize over the wrapper's clipboard items and skips nulls; an empty selection returns
    // 0.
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
