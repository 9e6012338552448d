/*
 * Drives the explorer's Samba mode through its UI against a running smbd, checking both the screen
 * and the share's directory on disk. Each test starts from an emptied share, adds the account
 * "loop" through the create dialog, logs in, and waits for background listings before acting. The
 * helpers must run in order: Samba mode before adding an account, and a login before opening the
 * share. Later tests cover account CRUD, a database upgrade, file operations in both directions
 * and failed logins.
 */
package valrevio.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Samba accounts and shares, against smbd started by samba/start.sh on 127.0.0.1:4445. */
public class SambaTest extends ExplorerTestBase {

	/**
	 * Each connection setting falls back to a default that matches the local smbd script unless a
	 * system property overrides it.
	 */
	static final String ADDRESS = System.getProperty("samba.address", "127.0.0.1:4445");
	static final String USER = System.getProperty("samba.user", "fesmb");
	static final String PASSWORD = System.getProperty("samba.password", "fesmb-pass");
	static final File SHARE = new File(System.getProperty("samba.share", "/tmp/fileexplorer-samba/share"));
	/**
	 * The trailing slash is part of the URL that the path bar shows, and waitForListing compares
	 * against it exactly.
	 */
	static final String SHARE_URL = "smb://" + ADDRESS + "/share/";

	static {
		// jcifs resolves names by DNS only, so it never broadcasts a NetBIOS query.
		System.setProperty("jcifs.resolveOrder", "DNS");
		// Set in a static initializer so the values are in place before jcifs first reads its
		// configuration; the timeouts are in milliseconds.
		System.setProperty("jcifs.smb.client.responseTimeout", "10000");
		System.setProperty("jcifs.smb.client.soTimeout", "10000");
	}

	@Before
	public void emptyShare() throws Exception {
		File[] files = SHARE.listFiles();
		// listFiles returns null when the share folder is missing, which here means smbd was never
		// started.
		assertTrue("start smbd first: bash samba/start.sh", files != null);
		for (File file : files) {
			try (Stream<Path> walk = Files.walk(file.toPath())) {
				// Reverse path order puts "gone/inner.txt" before "gone", so each folder is
				// already empty when its own delete runs; the share folder itself is kept.
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	/**
	 * The domain field is left at its default, and the left button confirms the dialog.
	 */
	private void addAccount(String name, String address, String user, String password) {
		tapToolbar(R.string.tb_create);
		typeInDialog(R.id.edit_name, name);
		typeInDialog(R.id.edit_address, address);
		typeInDialog(R.id.edit_username, user);
		typeInDialog(R.id.edit_password, password);
		pressDialogButton(R.id.btn_Left);
	}

	private void sambaMode() {
		start();
		tapToolbar(R.string.cm_mode_samba);
	}

	/** Waits until the Samba listing of url shows just these names. */
	private void waitForListing(String url, String... names) throws Exception {
		// Passes only when the path bar shows this URL, no background update is running and the
		// grid names match as sets; order and duplicates are therefore ignored.
		waitFor(url + " " + Arrays.toString(names), () -> pathBar().equals(url)
				&& !activity.m_SambaFS.isUpdateRunning()
				&& new HashSet<String>(gridNames()).equals(new HashSet<String>(Arrays.asList(names))));
		// Drains work posted after the condition holds, so the next tap sees a settled screen.
		idle();
	}

	/** Logs in with the account "loop" and opens the share, which holds these names. */
	private void openShare(String... names) throws Exception {
		tapItem("loop");
		// The server root lists exactly IPC$ and share, and both must appear before "share" can be
		// tapped.
		waitForListing("smb://" + ADDRESS + "/", "IPC$", "share");
		tapItem("share");
		waitForListing(SHARE_URL, names);
	}

	private void addAccountAndOpenShare(String... names) throws Exception {
		sambaMode();
		addAccount("loop", ADDRESS, USER, PASSWORD);
		openShare(names);
	}

	private String prompt() {
		return ((TextView) dialog().findViewById(R.id.tv_Prompt)).getText().toString();
	}

	private boolean progressShown() {
		// Searches every dialog that Robolectric recorded as shown for one that holds a progress
		// bar.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.pb_Progress) != null) {
				return true;
			}
		}
		return false;
	}

	// --- what a user does ---

	@Test
	public void accountIsAddedFromTheSambaIcon() throws Exception {
		sambaMode();
		assertEquals(activity.getString(R.string.samba_mode_info), pathBar());
		assertTrue(gridNames().isEmpty());
		tapToolbar(R.string.tb_create);
		// A new account dialog opens prefilled with the name NEW_SAMBA and the domain WORKGROUP.
		assertEquals("NEW_SAMBA", ((TextView) dialog().findViewById(R.id.edit_name)).getText().toString());
		assertEquals("WORKGROUP", ((TextView) dialog().findViewById(R.id.edit_domain)).getText().toString());
		typeInDialog(R.id.edit_address, ADDRESS);
		pressDialogButton(R.id.btn_Left);
		// Leaving Samba mode and coming back reloads the account list, so the account must have
		// been stored and not just added to the grid.
		tapToolbar(R.string.cm_mode_local);
		tapToolbar(R.string.cm_mode_samba);
		waitFor("the account", () -> gridNames().equals(Arrays.asList("NEW_SAMBA")));
	}

	@Test
	public void accountIsEditedFromItsContextMenu() throws Exception {
		sambaMode();
		addAccount("loop", ADDRESS, USER, PASSWORD);
		longPressItem("loop");
		chooseMenu(R.string.cm_edit);
		assertEquals(ADDRESS, ((TextView) dialog().findViewById(R.id.edit_address)).getText().toString());
		assertEquals(USER, ((TextView) dialog().findViewById(R.id.edit_username)).getText().toString());
		typeInDialog(R.id.edit_name, "renamed");
		pressDialogButton(R.id.btn_Left);
		assertEquals(Arrays.asList("renamed"), gridNames());
	}

	@Test
	public void accountIsCopiedFromItsContextMenu() throws Exception {
		sambaMode();
		addAccount("loop", ADDRESS, USER, PASSWORD);
		longPressItem("loop");
		chooseMenu(R.string.cm_copy);
		// The copy gets the "(new)" suffix and is listed after the original.
		assertEquals(Arrays.asList("loop", "loop(new)"), gridNames());
		assertEquals(activity.getString(R.string.alert_msg_success_make_account_copy, "loop(new)"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountIsDeletedAfterConfirmation() throws Exception {
		sambaMode();
		addAccount("loop", ADDRESS, USER, PASSWORD);
		longPressItem("loop");
		chooseMenu(R.string.cm_delete);
		// Deletion waits for the confirmation prompt; the left button confirms it.
		assertEquals(activity.getString(R.string.account_delete_confirm, "loop"), prompt());
		pressDialogButton(R.id.btn_Left);
		assertTrue(gridNames().isEmpty());
	}

	@Test
	public void accountIsAddedAfterAnUpgradeOverAnOlderDatabase() throws Exception {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("valrevio.fileexplorer.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Builds a version-8 database with the old account table before the app starts, so the app
		// opens a database it did not create and must still store a new account.
		old.execSQL("CREATE TABLE account (_id TEXT PRIMARY KEY,name TEXT,address TEXT,type TEXT,domain TEXT,"
				+ "password TEXT,username TEXT,path TEXT,encode TEXT,port TEXT)");
		old.setVersion(8);
		old.close();
		sambaMode();
		addAccount("loop", ADDRESS, USER, PASSWORD);
		assertEquals(Arrays.asList("loop"), gridNames());
	}

	@Test
	public void tapOnAccountLogsInAndBrowsesTheShare() throws Exception {
		write(new File(SHARE, "docs/note.txt"), "hello");
		addAccountAndOpenShare("docs");
		tapItem("docs");
		waitForListing(SHARE_URL + "docs/", "note.txt");
		longPressItem("note.txt");
		chooseSystemMenu(R.string.cm_info);
		// "hello" is five bytes, which the info text shows as "Size: 5.00Bytes".
		assertTrue(prompt(), prompt().contains(SHARE_URL + "docs/note.txt") && prompt().contains("Size: 5.00Bytes"));
		dialog().dismiss();
		tapButton(R.id.btn_back);
		waitForListing(SHARE_URL, "docs");
	}

	@Test
	public void newFolderIsMadeOnTheShare() throws Exception {
		addAccountAndOpenShare();
		tapToolbar(R.string.tb_create);
		typeInDialog(R.id.edit_Input, "made");
		pressDialogButton(R.id.btn_Left);
		waitFor("the new folder", () -> gridNames().contains("made"));
		// Checked on the server's disk as well, not only in the grid.
		assertTrue(new File(SHARE, "made").isDirectory());
	}

	@Test
	public void fileIsRenamedOnTheShare() throws Exception {
		write(new File(SHARE, "old.txt"), "hello");
		addAccountAndOpenShare("old.txt");
		longPressItem("old.txt");
		chooseSystemMenu(R.string.cm_rename);
		typeInDialog(R.id.edit_Input, "new.txt");
		pressDialogButton(R.id.btn_Left);
		waitFor("the new name", () -> gridNames().contains("new.txt"));
		assertFalse(gridNames().contains("old.txt"));
		// The content must survive the rename, and the old name must be gone from disk.
		assertEquals("hello", Files.readString(new File(SHARE, "new.txt").toPath()));
		assertFalse(new File(SHARE, "old.txt").exists());
	}

	@Test
	public void folderIsDeletedFromTheShare() throws Exception {
		// The folder holds a file, so the delete has to remove a non-empty folder.
		write(new File(SHARE, "gone/inner.txt"), "hello");
		addAccountAndOpenShare("gone");
		longPressItem("gone");
		chooseSystemMenu(R.string.cm_delete);
		pressDialogButton(R.id.btn_Left);
		waitFor("the folder to go", () -> !gridNames().contains("gone"));
		assertFalse(new File(SHARE, "gone").exists());
	}

	@Test
	public void fileIsCopiedFromTheShareToLocalStorage() throws Exception {
		write(new File(SHARE, "remote.txt"), "from the share");
		addAccountAndOpenShare("remote.txt");
		longPressItem("remote.txt");
		chooseSystemMenu(R.string.cm_copy);
		tapToolbar(R.string.cm_mode_local);
		tapToolbar(R.string.tb_paste);
		File copy = new File(storage(), "remote.txt");
		// Pasting switches to the local storage root; the copy thread must have ended before the
		// file content is read.
		waitFor("the copy", () -> pathBar().equals(storage().getPath()) && gridNames().contains("remote.txt")
				&& !activity.mCopyThread.isAlive());
		assertTrue(progressShown());
		assertEquals("from the share", Files.readString(copy.toPath()));
		// A copy leaves its source on the share.
		assertTrue(new File(SHARE, "remote.txt").exists());
	}

	@Test
	public void localFileIsCutAndPastedOntoTheShare() throws Exception {
		File local = write(new File(storage(), "Music/local.txt"), "from the device");
		sambaMode();
		addAccount("loop", ADDRESS, USER, PASSWORD);
		tapToolbar(R.string.cm_mode_local);
		tapItem("Music");
		waitFor("Music", () -> gridNames().contains("local.txt"));
		longPressItem("local.txt");
		chooseSystemMenu(R.string.cm_cut);
		tapToolbar(R.string.cm_mode_samba);
		// The share is empty at this point, so the listing is expected to show no names.
		openShare();
		tapToolbar(R.string.tb_paste);
		// A cut followed by a paste moves the file, so the local source has to disappear.
		waitFor("the move", () -> gridNames().contains("local.txt") && !local.exists());
		assertTrue(progressShown());
		assertEquals("from the device", Files.readString(new File(SHARE, "local.txt").toPath()));
	}

	// --- the checks and error paths ---

	@Test
	public void accountNeedsAnAddressAndTakesItAsItsBlankName() throws Exception {
		sambaMode();
		addAccount("loop", "  ", USER, PASSWORD);
		// A blank address is rejected with a toast, and the dialog stays open for a correction.
		assertEquals(activity.getString(R.string.err_msg_server_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog().isShowing());
		typeInDialog(R.id.edit_name, " ");
		typeInDialog(R.id.edit_address, ADDRESS);
		pressDialogButton(R.id.btn_Left);
		// A blank name falls back to the address, which becomes the account's name in the list.
		assertEquals(Arrays.asList(ADDRESS), gridNames());
	}

	@Test
	public void wrongPasswordAndClosedPortKeepTheAccountList() throws Exception {
		sambaMode();
		addAccount("wrong", ADDRESS, USER, "not-the-password");
		addAccount("closed", "127.0.0.1:1", USER, PASSWORD);
		// The wrong password should yield an authentication status; the account on port 1 should
		// yield the generic status, whose name is spelled STATUS_ERROR_UNKNOW.
		String[][] cases = {{"wrong", "STATUS_AUTH_FAILURE"}, {"closed", "STATUS_ERROR_UNKNOW"}};
		for (String[] c : cases) {
			// Cleared each round, so the wait below only sees this login's toast.
			ShadowToast.reset();
			tapItem(c[0]);
			waitFor(c[0] + " message", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(activity.getString(R.string.err_msg_server_connect_failure), ShadowToast.getTextOfLatestToast());
			assertEquals(c[1], activity.m_SambaFS.getError().getStatus().name());
			assertEquals(activity.getString(R.string.samba_mode_info), pathBar());
			// A failed login leaves the account list showing, sorted by name rather than in the
			// order the accounts were added.
			assertEquals(Arrays.asList("closed", "wrong"), gridNames());
		}
	}
}
