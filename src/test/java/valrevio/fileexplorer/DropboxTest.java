/*
 * Drives the app's Dropbox screens as a user would, against a DropboxStandInServer that serves a
 * fresh temporary folder, box, for each test. Tests set up files by writing straight into box or
 * local storage, act through the screen helpers, and then check the result on disk, in the grid,
 * in toasts or in the account database. The helpers build on each other: addAccount signs in and
 * shows the account list, openAccount enters the account's root, and browseDropbox chains the two.
 * The server's address reaches the app through the dropbox.server system property, which is set
 * before each test and cleared after it.
 */
package valrevio.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dropboxstandin.DropboxStandInServer;
import valrevio.fileexplorer.view.dropbox.DropboxAccountDB;

/** Dropbox from the main screen, against the stand-in server over a temp folder ("box"). */
public class DropboxTest extends ExplorerTestBase {

	/**
	 * Created fresh for each test; tests that stop it early rely on stopServer's later stop()
	 * tolerating a second call.
	 */
	private DropboxStandInServer server;
	/**
	 * The account name the app shows is asserted to equal this folder's name, so box.getName() is
	 * used as the account's label throughout.
	 */
	private File box;

	@Before
	public void startServer() throws Exception {
		box = Files.createTempDirectory("box").toFile();
		server = DropboxStandInServer.start(box, 0);
		// The port is read back from the running server instead of being fixed, because 0 is what
		// was passed to start.
		System.setProperty("dropbox.server", "127.0.0.1:" + server.getPort());
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		System.clearProperty("dropbox.server");
		// Files.walk is closed by try-with-resources. Reverse order puts each child path before
		// its parent, so each folder is already empty when File.delete reaches it.
		try (Stream<java.nio.file.Path> walk = Files.walk(box.toPath())) {
			walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	// --- helpers ---

	/** Completes the sign-in activity that the app started and returns to the main screen. */
	private void signIn() {
		// This is the intent the app launched when sign-in was requested; a null here means the
		// tapped control started no sign-in.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("sign-in not started", started);
		assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(AuthActivity.class, started).create();
		// The return from sign-in is modelled by pausing and resuming the main screen's
		// controller, and idle() then runs whatever the resume posted.
		controller.pause().resume();
		idle();
	}

	/** The main screen, then the Dropbox icon and the sign-in; the account list shows the account. */
	private void addAccount() throws Exception {
		// The local file gives the first listing a name to wait for, so the Dropbox icon is only
		// tapped once local storage has been shown.
		write(new File(storage(), "local.txt"), "local");
		start();
		waitForGrid("local.txt", true);
		tapToolbar(R.string.cm_mode_dropbox);
		signIn();
		waitForGrid(box.getName(), true);
	}

	/** Taps the account and waits for the root of the box. */
	private void openAccount() throws Exception {
		tapItem(box.getName());
		// Comparing as sets ignores the order the grid lists in. An empty box gives an empty set,
		// so an empty root also passes once no listing runs.
		waitFor("the root", () -> pathBar().equals("dropbox://") && !listing()
				&& new HashSet<String>(gridNames()).equals(new HashSet<String>(Arrays.asList(box.list()))));
	}

	private void browseDropbox() throws Exception {
		addAccount();
		openAccount();
	}

	private List<String> accounts() {
		List<String> names = new ArrayList<String>();
		DropboxAccountDB db = new DropboxAccountDB(activity);
		Cursor cursor = db.getAll();
		while (cursor.moveToNext()) {
			// Column 1 of each row is what the tests compare with the account names; the cursor
			// and the database are both closed before returning.
			names.add(cursor.getString(1));
		}
		cursor.close();
		db.close();
		return names;
	}

	/** The grid's names; a listing thread may be refilling the grid, and a read that meets it counts as none. */
	private void waitForGrid(String name, boolean shown) throws Exception {
		// The !listing() part matters most for shown == false: gridNames() returns an empty list
		// when it meets a refill, and that empty list would otherwise pass as the name being gone.
		waitFor(name + (shown ? " shown" : " gone"), () -> gridNames().contains(name) == shown && !listing());
	}

	/** Pastes, waits for the copy to end and returns the last status line of its progress dialog. */
	private String pasteAndWait() throws Exception {
		tapToolbar(R.string.tb_paste);
		// Only the copy thread's end is awaited. The idle() that follows runs the results it
		// posted, such as dismissing the progress dialog and showing toasts.
		waitFor("the copy", () -> !activity.mCopyThread.isAlive());
		idle();
		Dialog progress = null;
		// Every dialog shown during the test is scanned, and the last one carrying the
		// copy-progress title is kept.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView title = dialog.findViewById(R.id.tv_Title);
			if (title != null && title.getText().toString().equals(activity.getString(R.string.title_copy_progress))) {
				progress = dialog;
			}
		}
		assertNotNull("no progress shown", progress);
		// A copy that ended must have dismissed its progress dialog, so a dialog still showing
		// fails the test here.
		assertFalse("progress still shown", progress.isShowing());
		return ((TextView) progress.findViewById(R.id.tv_Status)).getText().toString();
	}

	// --- what a user does ---

	@Test
	public void dropboxIconWithNoAccountSignsInAndStoresTheAccount() throws Exception {
		addAccount();
		assertEquals(Arrays.asList(box.getName()), gridNames());
		assertEquals(Arrays.asList(box.getName()), accounts());
	}

	@Test
	public void accountListAddsASecondAccountFromItsToolbar() throws Exception {
		addAccount();
		tapToolbar(R.string.tb_create);
		signIn();
		// Signing in again against the same server adds a second entry; the grid must have two
		// items with no listing under way.
		waitFor("two accounts", () -> gridNames().size() == 2 && !listing());
		// Both rows carry the same name, so the database keeps duplicate accounts instead of
		// merging them.
		assertEquals(Arrays.asList(box.getName(), box.getName()), accounts());
	}

	@Test
	public void tapOnAnAccountBrowsesItsFolders() throws Exception {
		// write() creates the parent Docs folder, so the root holds only the folder and the file
		// sits one level down.
		write(new File(box, "Docs/a.txt"), "a");
		browseDropbox();
		assertEquals(Arrays.asList("Docs"), gridNames());
		tapItem("Docs");
		waitForGrid("a.txt", true);
		assertEquals("dropbox://Docs", pathBar());
	}

	@Test
	public void newFolder() throws Exception {
		browseDropbox();
		tapToolbar(R.string.tb_create);
		typeInDialog(R.id.edit_Input, "Fresh");
		pressDialogButton(R.id.btn_Left);
		waitForGrid("Fresh", true);
		assertTrue(new File(box, "Fresh").isDirectory());
	}

	@Test
	public void renameAtTheRoot() throws Exception {
		write(new File(box, "old.txt"), "x");
		browseDropbox();
		contextMenu("old.txt", R.string.cm_rename);
		typeInDialog(R.id.edit_Input, "new.txt");
		pressDialogButton(R.id.btn_Left);
		waitForGrid("new.txt", true);
		// The box must hold only the new name, so the rename left no copy under the old one.
		assertEquals(Arrays.asList("new.txt"), Arrays.asList(box.list()));
	}

	@Test
	public void delete() throws Exception {
		write(new File(box, "gone.txt"), "x");
		write(new File(box, "kept.txt"), "x");
		browseDropbox();
		contextMenu("gone.txt", R.string.cm_delete);
		pressDialogButton(R.id.btn_Left);
		waitForGrid("gone.txt", false);
		assertEquals(Arrays.asList("kept.txt"), Arrays.asList(box.list()));
	}

	/** Copies or cuts a.txt at the Dropbox root, then pastes it into the folder Dest. */
	private void pasteIntoDest(int labelId) throws Exception {
		write(new File(box, "a.txt"), "abc");
		new File(box, "Dest").mkdir();
		browseDropbox();
		contextMenu("a.txt", labelId);
		// Entering Dest, and then waiting until a.txt is gone from the grid, confirms the empty
		// Dest is listed before the paste aims at it.
		tapItem("Dest");
		waitForGrid("a.txt", false);
		tapToolbar(R.string.tb_paste);
		waitForGrid("a.txt", true);
	}

	@Test
	public void copyInsideDropbox() throws Exception {
		pasteIntoDest(R.string.cm_copy);
		assertEquals("abc", read(new File(box, "Dest/a.txt")));
		assertEquals("abc", read(new File(box, "a.txt")));
	}

	@Test
	public void copyInsideDropboxRunsItsProgressToTheEnd() throws Exception {
		write(new File(box, "a.txt"), "abc");
		new File(box, "Dest").mkdir();
		browseDropbox();
		contextMenu("a.txt", R.string.cm_copy);
		tapItem("Dest");
		waitForGrid("a.txt", false);
		String status = pasteAndWait();
		// The status text is passed as the failure message, so a run that stopped short shows the
		// percentage it reached.
		assertTrue(status, status.startsWith("100%"));
		assertEquals("abc", read(new File(box, "Dest/a.txt")));
	}

	@Test
	public void moveInsideDropbox() throws Exception {
		pasteIntoDest(R.string.cm_cut);
		assertEquals("abc", read(new File(box, "Dest/a.txt")));
		assertFalse(new File(box, "a.txt").exists());
	}

	@Test
	public void downloadToLocalStorageWithProgress() throws Exception {
		write(new File(box, "down.txt"), "from dropbox");
		browseDropbox();
		contextMenu("down.txt", R.string.cm_copy);
		// Switching to local mode lists the storage root, which is where the download lands.
		tapToolbar(R.string.cm_mode_local);
		String status = pasteAndWait();
		assertTrue(status, status.startsWith("100%"));
		assertEquals("from dropbox", read(new File(storage(), "down.txt")));
		waitForGrid("down.txt", true);
	}

	@Test
	public void moveToLocalStorageDownloadsAndRemovesTheDropboxFile() throws Exception {
		write(new File(box, "down.txt"), "from dropbox");
		browseDropbox();
		contextMenu("down.txt", R.string.cm_cut);
		tapToolbar(R.string.cm_mode_local);
		pasteAndWait();
		assertEquals("from dropbox", read(new File(storage(), "down.txt")));
		// The removal is polled rather than asserted at once, because pasteAndWait only waits for
		// the copy thread.
		waitFor("the Dropbox file removed", () -> !new File(box, "down.txt").exists());
	}

	/** Copies or cuts the local Up/up.txt and opens the account's root, where it is to go. */
	private void takeForUpload(int labelId) throws Exception {
		write(new File(storage(), "Up/up.txt"), "to dropbox");
		addAccount();
		tapToolbar(R.string.cm_mode_local);
		waitForGrid("Up", true);
		tapItem("Up");
		waitForGrid("up.txt", true);
		contextMenu("up.txt", labelId);
		// Going back to Dropbox mode shows the account list again; openAccount then enters the
		// root as the paste target while up.txt stays marked.
		tapToolbar(R.string.cm_mode_dropbox);
		openAccount();
	}

	@Test
	public void uploadFromLocalStorageWithProgress() throws Exception {
		takeForUpload(R.string.cm_copy);
		String status = pasteAndWait();
		assertTrue(status, status.startsWith("100%"));
		assertEquals("to dropbox", read(new File(box, "up.txt")));
		waitForGrid("up.txt", true);
	}

	@Test
	public void thumbnailOfAnImage() throws Exception {
		// A blank 200 by 100 JPEG is written straight into box, so the thumbnail has a real image
		// to be made from.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(box, "pic.jpg"));
		browseDropbox();
		int pic = gridPosition("pic.jpg");
		// The icon view and its bitmap are filled in later than the grid item, so both are polled
		// before the width is read.
		waitFor("the thumbnail", () -> activity.m_FileContentImageAdapter.getIconView(pic) != null
				&& activity.m_FileContentImageAdapter.getIconView(pic).bmIcon != null);
		// The 200-pixel-wide source must come back as a 64-pixel-wide thumbnail.
		assertEquals(64, activity.m_FileContentImageAdapter.getIconView(pic).bmIcon.getWidth());
	}

	@Test
	public void folderSizeInTheInformationDialog() throws Exception {
		write(new File(box, "Big/a.txt"), "12345");
		// The files hold 5 and 7 bytes, one of them in Big/Sub, so the expected 12 bytes and count
		// of 2 need the walk to go below Big.
		write(new File(box, "Big/Sub/b.txt"), "1234567");
		browseDropbox();
		contextMenu("Big", R.string.cm_info);
		String info = ((TextView) dialog().findViewById(R.id.tv_Prompt)).getText().toString();
		assertTrue(info, info.contains(activity.getString(R.string.info_size) + "12.00Bytes"));
		assertTrue(info, info.contains(activity.getString(R.string.info_count) + "2"));
	}

	@Test
	public void logOutFromTheToolbar() throws Exception {
		browseDropbox();
		String logOut = activity.getString(R.string.tb_logout);
		assertTrue(toolbarTitles().contains(logOut));
		tapToolbar(R.string.tb_logout);
		// After logging out the grid is back to the account list, which still holds the account
		// itself.
		assertEquals(Arrays.asList(box.getName()), gridNames());
		assertFalse(toolbarTitles().contains(logOut));
		// The stored access key is gone from the "prefs" preferences once the user logs out.
		assertNull(activity.getSharedPreferences("prefs", 0).getString("ACCESS_KEY", null));
	}

	@Test
	public void deleteAnAccountFromItsContextMenu() throws Exception {
		addAccount();
		longPressItem(box.getName());
		// The account list uses the app's own context menu, so chooseMenu is used here rather than
		// the system menu that contextMenu opens for files.
		chooseMenu(R.string.cm_delete);
		assertTrue(accounts().isEmpty());
		assertFalse(gridNames().contains(box.getName()));
	}

	// --- rules and error paths ---

	@Test
	public void uploadOntoATakenNameKeepsTheDropboxFileAndSaysSo() throws Exception {
		write(new File(box, "up.txt"), "old");
		takeForUpload(R.string.cm_copy);
		pasteAndWait();
		// The upload is refused before anything is written, and the toast names an existing
		// destination.
		assertEquals(activity.getString(R.string.error_msg_dest_exist), ShadowToast.getTextOfLatestToast());
		assertEquals("old", read(new File(box, "up.txt")));
	}

	/** Copies or cuts a.txt ("new") and pastes it into Dest, which holds an a.txt ("old"). */
	private void pasteOntoATakenName(int labelId) throws Exception {
		write(new File(box, "a.txt"), "new");
		write(new File(box, "Dest/a.txt"), "old");
		browseDropbox();
		contextMenu("a.txt", labelId);
		tapItem("Dest");
		// Dest already holds an a.txt, so the wait here is for it to be shown, not gone.
		waitForGrid("a.txt", true);
		pasteAndWait();
	}

	@Test
	public void copyOntoATakenNameKeepsTheFileAndFails() throws Exception {
		pasteOntoATakenName(R.string.cm_copy);
		// A plain copy onto a taken name reports only the general unknown-error message.
		assertEquals(activity.getString(R.string.err_msg_unknown_error), ShadowToast.getTextOfLatestToast());
		assertEquals("old", read(new File(box, "Dest/a.txt")));
	}

	@Test
	public void moveOntoATakenNameKeepsBothFilesAndSaysSo() throws Exception {
		pasteOntoATakenName(R.string.cm_cut);
		// A move reports the copy failure followed by the destination-exists alert, formatted with
		// an empty name.
		assertEquals(activity.getString(R.string.err_msg_copy_failure) + "\n"
				+ activity.getString(R.string.alert_msg_dest_exist, ""), ShadowToast.getTextOfLatestToast());
		assertEquals("new", read(new File(box, "a.txt")));
		assertEquals("old", read(new File(box, "Dest/a.txt")));
	}

	@Test
	public void moveToAServerThatDoesNotAnswerKeepsTheLocalFile() throws Exception {
		takeForUpload(R.string.cm_cut);
		// The server stops after the account root is listed, so the paste is the first request to
		// go unanswered.
		server.stop();
		pasteAndWait();
		assertEquals("to dropbox", read(new File(storage(), "Up/up.txt")));
	}

	@Test
	public void downloadFromAServerThatDoesNotAnswerEndsWithoutAFile() throws Exception {
		write(new File(box, "down.txt"), "from dropbox");
		browseDropbox();
		contextMenu("down.txt", R.string.cm_copy);
		tapToolbar(R.string.cm_mode_local);
		server.stop();
		pasteAndWait();
		// A download that fails must leave no partial file behind in local storage.
		assertFalse(new File(storage(), "down.txt").exists());
	}
}
