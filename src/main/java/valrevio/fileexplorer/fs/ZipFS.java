/*
 * Presents the entries of an archive held by a ZipPackager as a read-only listing in the
 * FileWraper. update rebuilds the list from the packager's item count and elements. The write
 * operations return false and do nothing. copy, fakeCopy and move return true without doing any
 * work. countSelectedSize totals the clipboard entries the same way the Samba version does.
 */
package valrevio.fileexplorer.fs;

import android.os.Handler;

import valrevio.fileexplorer.ZeroErrorMessage;
import valrevio.fileexplorer.archive.ZipPackager;
import valrevio.fileexplorer.thread.ZeroThread;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.ElementInfo;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class ZipFS extends BaseFS {

	ZipPackager m_ZipPackager = null;
	
	public ZipFS(FileWraper fileWraper, ZeroExplorerInterface service, ZipPackager Packager, ZeroErrorMessage msgmgr) {
		super(fileWraper, service, msgmgr);
		m_ZipPackager = Packager;
	}

	@Override
	public int update() {
		m_FileWraper.EnableThumbnail(true);
		int nResult = -1;
		
		if(m_ZipPackager != null){
			nResult = m_ZipPackager.getItemNum();
			
			if(nResult >= 0){
				sleep(100);
				m_FileWraper.cleanAll();
				sleep(100);
				
				// Entries are read by index 0 to nResult-1, and null ones are not added.
				for(int i=0;i<nResult;i++){
					UniversalElement elem = m_ZipPackager.getElement(i);
					if(elem != null){
						m_FileWraper.addItem(elem);
					}
				}
			}
		}
		
		return nResult;
	}

	@Override
	public boolean create(String path) {
		return false;
	}

	@Override
	public boolean delete(ZeroThread.OperationBreaker pBreaker, Handler msgProgressHandler, int msgUpdateProgress, ElementInfo elemInfo) {
		return false;
	}

	@Override
	public boolean rename(String source, String dest) {
		return false;
	}

	@Override
	public long search(String path, String filter) {
		return 0;
	}

	@Override
	public boolean fakeCopy(UniversalElement destPath, ZeroThread.OperationBreaker pBreaker, boolean bMove, Handler msgProgressHandler,
			int msgUpdateProgress) {
		return true;
	}

	@Override
	public boolean copy(UniversalElement destPath, ZeroThread.OperationBreaker pBreaker, boolean bMove, int nCopyStyle, Handler msgProgressHandler,
			int msgUpdateProgress) {
		return true;
	}

	@Override
	public boolean move(String dest) {
		return true;
	}

	@Override
	public boolean countDeleteContents(ZeroExplorerInterface explorerInterface, ZeroThread.OperationBreaker pBreaker, ElementInfo elemInfo, Handler msgProgressHandler,
			int msgUpdateProgress) {
		return false;
	}

	@Override
	public long countSelectedSize(){
		long lResult = 0;
		UniversalElement tempElement = null;
		int nNum = m_FileWraper.getClipBoardSize();
		for(int i=0;i<nNum;i++){
			tempElement = m_FileWraper.getClipBoardItem(i);
			if(tempElement != null){
				lResult += tempElement.nSize;
			}
		}
		
		return lResult;
	}

}
