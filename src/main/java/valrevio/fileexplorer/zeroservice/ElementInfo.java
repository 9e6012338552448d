/*
 * Holds running byte and item totals for a path being measured, with files and folders kept apart;
 * reset clears the totals and the path, and getSize and getCount add the file and folder parts
 * together.
 */
package valrevio.fileexplorer.zeroservice;

public class ElementInfo {
	public long lFileSize = 0;
	public long lFileCount = 0;
	public long lFolderSize = 0;
	public long lFolderCount = 0;
	public String countingPath = "";
	
	public ElementInfo() {
		reset();
	}
	/**
	 * Example: 300 file bytes and 700 folder bytes give 1000.
	 */
	public long getSize() {
		return lFileSize + lFolderSize;
	}
	public long getCount() {
		return lFileCount + lFolderCount;
	}
	public long getFileSize() {
		return lFileSize;
	}
	public long getFileCount() {
		return lFileCount;
	}
	public long getFolderSize() {
		return lFolderSize;
	}
	public long getFolderCount() {
		return lFolderCount;
	}
	
	public void reset() {
		lFileSize = 0;
		lFileCount = 0;
		lFolderSize = 0;
		lFolderCount = 0;
		countingPath = "";
	}
}
