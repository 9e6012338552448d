/*
 * Reads RAR archives through junrar: traversalProc lists the headers as ArchiveItem records, and
 * decompressProc extracts entries into a destination folder that must not exist yet. Both open a
 * fresh junrar Archive on the file that reopenArchiveFile stores in m_ArchiveFile.
 * Password-protected archives are checked through isEncrypted; decompressProc refuses them and
 * traversalProc marks their items. Progress and completion reach the caller through the base
 * class's read status, its progress fields and Handler messages tagged with the read and
 * read-progress identifiers. Both workers poll isTheradRunning and stop early once it reports
 * false.
 */
package valrevio.fileexplorer.archive;

import android.os.Handler;
import android.os.Message;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import valrevio.fileexplorer.zeroservice.UniversalElement;

public class RarPackager extends ArchivePackager
{
    /**
     * Only records the path; each worker method opens the archive itself later. The File
     * constructor throws only on a null path, so false is returned just in that case.
     */
    @Override
    protected boolean reopenArchiveFile(String szFile)
    {
        boolean		bReturn = false;

        closeTraversalArchive();

        try
        {
            m_ArchiveFile = new File(szFile);

            bReturn = true;
        }catch(Exception ex)
        {}

        return bReturn;
    }

    /**
     * Sums the uncompressed size of all headers, giving the byte total that decompressProc uses as
     * its progress maximum. Returns 0 when junrar cannot open the file, and also for an archive
     * without headers. Example: entries of 300 and 700 bytes give 1000.
     */
    public long calculateUnrarSize(File rarFile)
    {
        long			lReturn = 0;
        Archive 		archiveRar = null;
        FileHeader fh = null;


        try {
            archiveRar = new Archive(new FileVolumeManager(rarFile));
        } catch (RarException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(archiveRar != null)
        {
            archiveRar.getMainHeader().print();
            // nextFileHeader returns null after the last header, which ends the loop.
            fh = archiveRar.nextFileHeader();

            while (fh != null)
            {
                lReturn += fh.getFullUnpackSize();
                fh = archiveRar.nextFileHeader();
            }
        }

        return lReturn;
    }

    /**
     * Ignores its argument and inspects the file from getArchiveFile, so reopenArchiveFile must
     * have set it first. Returns true if the archive-level flag is set or any header is flagged
     * encrypted. Returns false when the file is missing or junrar cannot open it. The header scan
     * stops at the first encrypted header, and the archive is closed afterwards.
     */
    @Override
    protected boolean isEncrypted(String file)
    {
        boolean	bReturn = false;
        File rarfile = this.getArchiveFile();
        if(rarfile != null && rarfile.exists())
        {
            Archive 		archiveRar = null;

            try
            {
                archiveRar = new Archive(new FileVolumeManager(rarfile));
            }
            catch (RarException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if(archiveRar != null)
            {
                FileHeader fh;

                if(archiveRar.isEncrypted())
                    bReturn = true;

                fh = archiveRar.nextFileHeader();
                while(fh != null)
                {
                    if(fh.isEncrypted())
                    {
                        bReturn = true;
                        break;
                    }

                    fh = archiveRar.nextFileHeader();
                }

                try
                {
                    archiveRar.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return bReturn;
    }

    /**
     * Extracts the entries below szPath. Checks run in this order: no read already running, the
     * archive path recorded, the destination absent, not encrypted. bReturn is never set to true,
     * so completion shows only through the read message sent at the end.
     */
    @Override
    public boolean decompressProc(final String szFile, final String szPath)
    {
        m_nThreadStatus = 1;
        boolean bReturn = false;
        if(getReadStatus() != 0) // already in reading
        {
            m_szErrorMsg = "A process already in progress.";
            return bReturn;
        }

        setDecompressPath(szPath);

        boolean		bOpenRar;

        bOpenRar = this.reopenArchiveFile(szFile);
        if(bOpenRar == false)
        {
            m_szErrorMsg = "Open Rar file failure.";
            return bReturn;
        }

        File fdFolder = new File(szPath);
        if(fdFolder.exists())
        {// when the target folder alread exist
            m_szErrorMsg = "Folder already exist.";
            return bReturn;
        }

        // Clears the listing and sets a provisional 0-of-100 progress; the real maximum is set
        // once the unpacked size is known.
        m_ArchiveALLItemList.clear();
        m_nProgressMax = 100;
        m_nProgressValue = 0;

        // Read status 1 makes another decompressProc fail its first check until the status returns
        // to 0.
        setReadStatus(1);

        File 			rarfile = this.getArchiveFile();
        Archive 		archiveRar = null;
        FileHeader fh = null;
        Handler notifyHandler = this.getReadHandler();
        int nNotifyReaded = 0;
        int	nNotifyProgress = 0;

        // The identifiers stay 0 without a handler, and they are only used when a handler exists.
        if(notifyHandler != null)
        {
            nNotifyReaded = this.getReadIdentify();
            nNotifyProgress = this.getReadProgressIdentify();
        }


        // This branch resets the read status itself because it returns before the common cleanup
        // at the end.
        if(this.isEncrypted(szFile))
        {
            setReadStatus(0);
            showToastMsg("Not supported the password-encrypted rar file.");
            if(notifyHandler != null)
            {
                Message msg = new Message();
                msg.what = nNotifyReaded;
                notifyHandler.sendMessage(msg);
            }

            return false;
        }

        if(rarfile != null && rarfile.exists())
        {
            // Progress is measured in uncompressed bytes written, against the total from a
            // separate pass over the headers.
            long 		lUnrarSize = calculateUnrarSize(rarfile);
            long 		lUnrarCount = 0;
            // nItervalCnt is declared outside the header loop, so its count carries over from one
            // entry to the next. Example: with an interval of 4, a progress message follows every
            // fourth buffer read, whichever entry that buffer belongs to.
            int nItervalCnt = 0;
            int	nInterval = getIntervalStage();

            setProgressMax(lUnrarSize);

            try
            {
                // A new Archive is opened here so that header iteration starts again from the
                // first entry.
                archiveRar = new Archive(new FileVolumeManager(rarfile));
            }
            catch (RarException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if(archiveRar != null)
            {
                archiveRar.getMainHeader().print();
                fh = archiveRar.nextFileHeader();
                if(isTheradRunning() == false)
                    return bReturn; // thread has been cancelled

                while (fh != null)
                {
                    // RAR names can use backslashes. They are turned into forward slashes and
                    // trimmed, so the name can be appended to the destination after '/'.
                    String 			szTempPath = fh.getFileNameString().trim().replace("\\", "/");
                    String 			szEntryPath = this.getDecompressPath() + "/" + szTempPath;
                    File 			out;
                    FileOutputStream os = null;
                    InputStream 	israr = null;

                    out = new File(szEntryPath);
                    try
                    {
                        // The canonical comparison skips names such as '../x' that would resolve
                        // outside the destination. An IOException thrown here lands in the catch
                        // below, and only this entry is skipped.
                        if (!isInsideFolder(new File(this.getDecompressPath() + "/"), out))
                        {// the entry would be placed outside of the destination folder
                            System.out.println("Skipped entry: " + szTempPath);
                        }
                        else if (fh.isDirectory() && out != null)
                        {
                            if(!out.exists())
                            {// create the folder when it does not exist yet
                                out.mkdirs();
                            }

                        }
                        else
                        {
                            String		szParent;

                            // getParent gives null only for a path without a separator, and '/' is
                            // then used as the parent.
                            szParent = out.getParent();
                            if(szParent == null)
                                szParent = "/";

                            File fdFolderDest = new File(szParent);
                            if(!fdFolderDest.exists())
                                fdFolderDest.mkdirs();

                            System.out.println(out.getAbsolutePath());

                            // The output is opened before the entry stream is requested. On a
                            // cancel or a null stream, both are closed and the whole header loop
                            // ends, not just this entry.
                            os = new FileOutputStream(out);
                            israr = archiveRar.getInputStream(fh);

                            if(isTheradRunning() == false || israr == null)
                            {// user cancel the extract operation
                                if(israr != null)
                                    israr.close();

                                os.close();

                                break;
                            }

                            while(isTheradRunning())
                            {
                                // Copies through the shared m_buffRead; read returns -1 at the end
                                // of this entry's data.
                                int count = israr.read(this.m_buffRead);
                                if(count == -1)
                                    break;

                                // lUnrarCount adds up bytes across all entries, matching the total
                                // from calculateUnrarSize.
                                lUnrarCount += count;
                                os.write(this.m_buffRead, 0, count);

                                // This break leaves only the copy loop; the cancel check after
                                // nextFileHeader then ends the header loop.
                                if(isTheradRunning() == false)
                                {// user cancel the extract operation
                                    israr.close();

                                    os.close();

                                    break;
                                }

                                nItervalCnt++;
                                // Progress is stored only when a message is sent, so without a
                                // handler setProgress is never called in this loop.
                                if(notifyHandler != null && nItervalCnt >= nInterval)
                                {
                                    nItervalCnt = 0;
                                    setProgress(lUnrarCount);
                                    Message msg = new Message();
                                    msg.what = nNotifyProgress;
                                    notifyHandler.sendMessage(msg);
                                }

                            }

                            os.close();
                            israr.close();
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (RarException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    fh = archiveRar.nextFileHeader();


                    if(isTheradRunning() == false)
                    {// user cancel the extract operation
                        break;
                    }

                }
            }
        }

        // Unlike traversalProc, this method sends the read message even after a cancel.
        setReadStatus(0);

        if(notifyHandler != null)
        {// the file has been all traversal
            Message msg = new Message();
            msg.what = nNotifyReaded;
            notifyHandler.sendMessage(msg);
        }

        return bReturn;
    }

    /**
     * Lists each header as an ArchiveItem without extracting any data. Progress counts headers:
     * the maximum is the header count, and each step stores the number of headers already
     * finished, so three headers report 0, 1 and 2. For an encrypted archive, each item gets
     * mAttributeNoPremission instead of mAttributeDefault.
     */
    @Override
    protected void traversalProc()
    {
        // The working path starts empty and then follows the name of the entry being listed.
        this.setWorkingPath("");

        setReadStatus(1);

        File 			rarfile = this.getArchiveFile();
        Archive 		archiveRar = null;
        FileHeader 		fh = null;
        String szFile = getTraversalPath();
        // The check runs once, before the loop, and its result applies to every item listed.
        boolean bLocked = this.isEncrypted(szFile);
        Handler notifyHandler = this.getReadHandler();
        int nNotifyReaded = 0;
        int	nNotifyProgress = 0;
        int	nProcessedCount = 0;

        if(notifyHandler != null)
        {
            nNotifyReaded = this.getReadIdentify();
            nNotifyProgress = this.getReadProgressIdentify();
        }

        if(rarfile != null && rarfile.exists())
        {
            try
            {
                archiveRar = new Archive(new FileVolumeManager(rarfile));
            }
            catch (RarException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if(archiveRar != null)
            {
                setProgress(0);
                // getFileHeaders only supplies the count; the items are still read one by one
                // through nextFileHeader.
                List<FileHeader> lHeader = archiveRar.getFileHeaders();
                if(lHeader != null)
                    setProgressMax(lHeader.size());
                else
                    setProgressMax(0);
                archiveRar.getMainHeader().print();
                fh = archiveRar.nextFileHeader();
                if(isTheradRunning() == false)
                    return;

                while (fh != null)
                {
                    nProcessedCount++;
                    setProgress(nProcessedCount-1);
                    ArchivePackager.ArchiveItem		newItem = new ArchivePackager.ArchiveItem();
                    int	nAttribute = mAttributeDefault;
                    String itemName = fh.getFileNameString().trim().replace("\\", "/");
                    newItem.setName(itemName);
                    newItem.setPath(itemName);
                    this.setWorkingPath(itemName);
                    if(bLocked)
                        nAttribute = mAttributeNoPremission;

                    // getMTime yields a Date, so the item gets milliseconds since the epoch; the
                    // size is the uncompressed size.
                    newItem.setInfor(fh.getMTime().getTime(), fh.getFullUnpackSize(), fh.isDirectory(), nAttribute);
                    addZIPItem(newItem);

                    // A cancel stops after the current item has been added, so the list keeps
                    // every entry up to that point.
                    if(isTheradRunning() == false)
                        break;

                    fh = archiveRar.nextFileHeader();

                    // One progress message follows each item, with no interval batching.
                    if(notifyHandler != null)
                    {
                        Message msg = new Message();
                        msg.what = nNotifyProgress;
                        notifyHandler.sendMessage(msg);
                    }

                }
            }
        }

        setReadStatus(0);

        // The read message is held back after a cancel, so the receiver gets no completion for a
        // partial list.
        if(notifyHandler != null && isTheradRunning())
        {// the file has been all traversal
            Message msg = new Message();
            msg.what = nNotifyReaded;
            notifyHandler.sendMessage(msg);
        }
    }

    /**
     * Decides whether target resolves to base or to a path beneath it. Canonical paths resolve
     * '..' and links. Appending the separator to base stops '/sd/out' from matching '/sd/outer/a'.
     * Example: base '/sd/out/' with target '/sd/out/../x' gives '/sd/x', which fails the test.
     * Target '/sd/out' itself passes through the second comparison.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException
    {
        String szBase = base.getCanonicalPath();
        String szTarget = target.getCanonicalPath();
        if(!szBase.endsWith(File.separator))
            szBase += File.separator;

        return szTarget.startsWith(szBase) || (szTarget + File.separator).equals(szBase);
    }

    @Override
    public void test(){}

    /**
     * Changes the element built by the base class in place before returning it. That element must
     * not be null for the given position, since it is dereferenced without a check.
     */
    @Override
    public UniversalElement getElement(int position)
    {
        UniversalElement		temp = super.getElement(position);
        temp.szAccountType = "rar://";

        return temp;
    }


}
