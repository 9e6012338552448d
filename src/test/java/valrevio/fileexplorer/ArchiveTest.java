/*
 * Builds its own archives on disk: zip writes zips, rar copies fixture files, and cut truncates
 * either. It then drives the explorer activity through the base class's start, tap and menu
 * helpers, and uses waitFor until the grid, the progress dialog or a toast shows the expected
 * result. After extraction or compression, open checks through /proc/self/fd that no file stays
 * held. Packager refusals are also checked directly on new ZipPackager and RarPackager objects
 * through decompressProc and getErrorMsg.
 */
package valrevio.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import valrevio.fileexplorer.archive.RarPackager;
import valrevio.fileexplorer.archive.ZipPackager;

/** Zip and rar archives from the main screen: browse, extract, compress, and the rules they rest on. */
public class ArchiveTest extends ExplorerTestBase {

	/** Writes a zip of (name, text) pairs; a null text makes a folder entry. */
	static File zip(File file, String... namesAndTexts) throws Exception {
		// The stream must close before the file is used, since closing writes the zip's central
		// directory; names and texts come in pairs, so an odd count fails at i + 1.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				if (namesAndTexts[i + 1] != null)
					out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		return file;
	}

	/** Copies a RAR 4 file from ../shared/testdata (beside the project) into local storage. */
	File rar(String name, String as) throws Exception {
		File copy = new File(storage(), as);
		// The relative path resolves against the working directory; Files.copy throws if the
		// target already exists, so each copy needs a new name.
		Files.copy(new File("../shared/testdata", name).toPath(), copy.toPath());
		return copy;
	}

	static File cut(File file, int length) throws Exception {
		// Keeps the first length bytes; a length above the file's size would pad with zero bytes
		// instead.
		Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), length));
		return file;
	}

	/** The given files, or files under the given folders, that this process holds open (Linux's /proc). */
	static List<String> open(File... files) throws Exception {
		List<String> open = new ArrayList<String>();
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				// Each fd entry is a link, and the canonical path resolves it to the file it
				// points to.
				String target = fd.toFile().getCanonicalPath();
				for (File file : files) {
					// Appending "/" to both sides matches the folder itself and anything under it,
					// but not a sibling sharing its prefix: ".../pack/a.txt" matches ".../pack",
					// while ".../pack_1/top.txt" does not.
					if ((target + "/").startsWith(file.getCanonicalPath() + "/"))
						open.add(target);
				}
			}
		}
		return open;
	}

	String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_Title)).getText().toString();
	}

	/** The progress dialog is the latest one; it may be hidden before the test looks. */
	boolean progressShowing() {
		return ShadowDialog.getLatestDialog().isShowing();
	}

	// --- what a user does ---

	@Test
	public void tapOnZipListsItsEntries() throws Exception {
		File pack = zip(new File(storage(), "pack.zip"), "docs/", null, "docs/a.txt", "alpha", "top.txt", "top");
		start();
		tapItem("pack.zip");
		waitFor("zip entries", () -> gridNames().contains("a.txt"));
		// Every entry is expected by the last part of its name, in archive order, with the nested
		// a.txt next to its folder docs.
		assertEquals(Arrays.asList("docs", "a.txt", "top.txt"), gridNames());
		assertEquals("zip://" + pack.getPath(), pathBar());
		// the viewer opens no entry: a tap on a file inside is refused
		tapItem("a.txt");
		assertEquals(activity.getString(R.string.alert_msg_unsupported_function_current_mode), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void extractZipShowsProgressAndWritesItsFiles() throws Exception {
		zip(new File(storage(), "pack.zip"), "docs/", null, "docs/a.txt", "alpha", "top.txt", "top");
		start();
		contextMenu("pack.zip", R.string.cm_unzip);
		// The title is checked right after the menu choice, so the progress dialog must be up
		// before the extraction ends.
		assertEquals(activity.getString(R.string.title_zip_decompressing), dialogTitle());
		// The folder takes the archive's name without .zip; waiting for the progress dialog to
		// hide as well keeps the reads below from running before the worker is done.
		waitFor("extracted folder", () -> gridNames().contains("pack") && !progressShowing());
		assertEquals("alpha", read(new File(storage(), "pack/docs/a.txt")));
		assertEquals("top", read(new File(storage(), "pack/top.txt")));
		assertEquals(Arrays.asList(), open(new File(storage(), "pack")));
	}

	@Test
	public void compressSelectionToNewZip() throws Exception {
		write(new File(storage(), "notes.txt"), "n");
		write(new File(storage(), "dir/in.txt"), "i");
		start();
		tapToolbar(R.string.option_menu_item_multiselected);
		tapItem("notes.txt");
		tapItem("dir");
		longPressItem("notes.txt");
		chooseSystemMenu(R.string.cm_zip_compress);
		waitFor("new zip", () -> gridNames().contains("notes.txt.zip"));
		try (ZipFile made = new ZipFile(new File(storage(), "notes.txt.zip"))) {
			// Two entries, both named with a leading "/": the selected folder dir adds no entry of
			// its own, only its file.
			assertEquals(2, made.size());
			assertEquals("n", new String(made.getInputStream(made.getEntry("/notes.txt")).readAllBytes(), "UTF-8"));
			assertEquals("i", new String(made.getInputStream(made.getEntry("/dir/in.txt")).readAllBytes(), "UTF-8"));
		}
		// Neither the source file nor anything under the source folder may stay open after
		// compressing.
		assertEquals(Arrays.asList(), open(new File(storage(), "notes.txt"), new File(storage(), "dir")));
	}

	@Test
	public void tapOnRarListsItsEntries() throws Exception {
		File test = rar("test.rar", "test.rar");
		start();
		tapItem("test.rar");
		waitFor("rar entries", () -> gridNames().contains("foo"));
		assertEquals(Arrays.asList("foo", "bar.txt"), gridNames());
		assertEquals("rar://" + test.getPath(), pathBar());
	}

	@Test
	public void extractRarWritesItsFiles() throws Exception {
		rar("rar4-ext_time.rar", "texts.rar");
		start();
		contextMenu("texts.rar", R.string.cm_unrar);
		assertEquals(activity.getString(R.string.title_rar_decompressing), dialogTitle());
		waitFor("extracted folder", () -> gridNames().contains("texts") && !progressShowing());
		assertEquals("Short text for example", read(new File(storage(), "texts/files/test/short-text.txt")));
	}

	// --- the rules and error paths ---

	@Test
	public void extractionNeverWritesIntoAnExistingFolder() throws Exception {
		File pack = zip(new File(storage(), "pack.zip"), "top.txt", "top");
		// pack already exists and holds a file, so the extraction must pick pack_1 and leave
		// kept.txt alone.
		File kept = write(new File(storage(), "pack/kept.txt"), "kept");
		File test = rar("test.rar", "test.rar");
		start();
		contextMenu("pack.zip", R.string.cm_unzip);
		waitFor("second folder", () -> gridNames().contains("pack_1"));
		assertEquals("top", read(new File(storage(), "pack_1/top.txt")));
		assertEquals(Arrays.asList("kept.txt"), Arrays.asList(kept.getParentFile().list()));
		// the packagers themselves refuse a folder that exists
		ZipPackager zip = new ZipPackager();
		// Given the existing folder directly, each packager refuses and reports the same message;
		// the last check confirms the folder still holds only kept.txt.
		assertFalse(zip.decompressProc(pack.getPath(), kept.getParent()));
		assertEquals("Folder already exist.", zip.getErrorMsg());
		RarPackager rar = new RarPackager();
		assertFalse(rar.decompressProc(test.getPath(), kept.getParent()));
		assertEquals("Folder already exist.", rar.getErrorMsg());
		assertEquals(Arrays.asList("kept.txt"), Arrays.asList(kept.getParentFile().list()));
	}

	@Test
	public void brokenArchivesShowTheirMessages() throws Exception {
		StringBuilder text = new StringBuilder();
		// A fixed seed gives the same 30000 letters every run; random letters compress to roughly
		// five bits each, so the 8000-byte cut falls inside the entry's data and drops the central
		// directory.
		Random random = new Random(4);
		for (int i = 0; i < 30000; i++)
			text.append((char) ('a' + random.nextInt(26)));
		cut(zip(new File(storage(), "short.zip"), "long.txt", text.toString()), 8000);
		byte[] locked = Files.readAllBytes(rar("test.rar", "locked.rar").toPath());
		locked[0x17] |= 0x04; // the file header's "encrypted" flag
		Files.write(new File(storage(), "locked.rar").toPath(), locked);
		cut(rar("test.rar", "cut.rar"), 70); // headers whole, the data cut off
		start();

		contextMenu("short.zip", R.string.cm_unzip);
		// The cut zip is expected to report this message, the same one as an encrypted archive.
		waitFor("zip message", () -> "Not supported the password-encrypted zip file.".equals(ShadowToast.getTextOfLatestToast()));
		contextMenu("locked.rar", R.string.cm_unrar);
		waitFor("rar message", () -> "Not supported the password-encrypted rar file.".equals(ShadowToast.getTextOfLatestToast()));
		// Neither refused archive leaves an output folder behind.
		assertFalse(new File(storage(), "short").exists() || new File(storage(), "locked").exists());

		contextMenu("cut.rar", R.string.cm_unrar);
		// The cut rar is not refused: extraction runs to its end and leaves bar.txt at zero
		// length.
		waitFor("extraction end", () -> gridNames().contains("cut") && !progressShowing());
		assertEquals(0, new File(storage(), "cut/foo/bar.txt").length());
		// an archive that can't be opened keeps its message
		ZipPackager zip = new ZipPackager();
		// gone.zip does not exist, so opening fails and the packager keeps that message for
		// getErrorMsg.
		assertFalse(zip.decompressProc(new File(storage(), "gone.zip").getPath(), new File(storage(), "gone").getPath()));
		assertEquals("Open zip file failure.", zip.getErrorMsg());
	}

	@Test
	public void aZipCutShortIsRefusedAndZipsStillOpen() throws Exception {
		// cut inside its first entry, a folder whose header is whole
		File part = cut(zip(new File(storage(), "part.zip"), "docs/", null, "docs/a.txt", "alpha"), 35);
		zip(new File(storage(), "pack.zip"), "top.txt", "top");
		start();
		// part.zip was cut at 35 bytes: the 30-byte fixed zip local header plus the 5 bytes of
		// "docs/". It ends right after its first header.
		contextMenu("part.zip", R.string.cm_unzip);
		waitFor("zip message", () -> "Not supported the password-encrypted zip file.".equals(ShadowToast.getTextOfLatestToast()));
		// Joining the packager's worker, for up to 20 seconds, makes sure it has finished before
		// the open-file check; idle then runs what it posted to the main thread.
		activity.m_ZipPackager.getThread().join(20000);
		assertEquals(Arrays.asList(), open(part));
		idle();
		tapItem("pack.zip");
		waitFor("zip entries", () -> gridNames().contains("top.txt"));
	}

	@Test
	public void aRefusedRarLeavesRarsOpen() throws Exception {
		byte[] locked = Files.readAllBytes(rar("test.rar", "locked.rar").toPath());
		locked[0x17] |= 0x04; // the file header's "encrypted" flag
		Files.write(new File(storage(), "locked.rar").toPath(), locked);
		rar("test.rar", "test.rar");
		start();
		contextMenu("locked.rar", R.string.cm_unrar);
		waitFor("rar message", () -> "Not supported the password-encrypted rar file.".equals(ShadowToast.getTextOfLatestToast()));
		// As with the cut zip, the worker is joined and its posts are run before another rar is
		// opened.
		activity.m_RarPackager.getThread().join(20000);
		idle();
		tapItem("test.rar");
		waitFor("rar entries", () -> gridNames().contains("foo"));
	}

	@Test
	public void cancelStopsTheExtraction() throws Exception {
		zip(new File(storage(), "three.zip"), "one.txt", "1", "two.txt", "2", "three.txt", "3");
		start();
		Object queue = Looper.getMainLooper().getQueue();
		// Holding the main queue's monitor blocks the worker when it posts its first progress
		// message, since enqueueMessage synchronizes on the queue; the stack-trace check detects
		// that wait.
		synchronized (queue) {
			// the extraction thread waits at its first progress report until Cancel is handled
			contextMenu("three.zip", R.string.cm_unzip);
			Thread worker = activity.m_ZipPackager.getThread();
			waitFor("extraction to start", () -> Arrays.toString(worker.getStackTrace()).contains("enqueueMessage"));
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_Right).performClick();
			// Cancel is handled; the listing that it starts posts its end only once the queue is free
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			// Runs main-thread tasks one at a time while the lock is still held, until the queue
			// is idle or listing() turns true.
			while (!looper.isIdle() && !listing()) {
				looper.runOneTask();
			}
		}
		// Outside the lock the worker can post again; once it is joined, idle runs its last posts
		// before the checks.
		idle();
		activity.m_ZipPackager.getThread().join(20000);
		idle();
		assertFalse(progressShowing());
		// Cancel was handled while the worker was held at its first report, so only one.txt was
		// written.
		assertEquals(Arrays.asList("one.txt"), Arrays.asList(new File(storage(), "three").list()));
	}
}
