/*
 * ZeroThread subclass that only keeps the ArchivePackager passed to its constructor in
 * m_ArchivePackager.
 */
package valrevio.fileexplorer.archive;

import valrevio.fileexplorer.thread.ZeroThread;

public class ZeroArchiveThread extends ZeroThread
{
    ArchivePackager			m_ArchivePackager = null;

    public ZeroArchiveThread(ArchivePackager archivePackager)
    {
        m_ArchivePackager = archivePackager;
    }

}
