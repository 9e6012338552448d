package valrevio.fileexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * FTP against an FTP server on loopback, begun behind the licence check: the refusing
 * licence plug-in leaves no FTP icon, so each test sends MSG_GO_FTP_MODE as the icon would.
 */
public class FtpTest extends ExplorerTestBase {

	FtpServer server;
	File root;
	int port;

	@Before
	public void startServer() throws Exception {
		root = Files.createTempDirectory("ftp").toFile();
		// Port 0 is passed, and the listening port is read back from the started server for use in
		// the account dialogs.
		server = FtpTryServer.start(root, 0);
		port = FtpTryServer.port(server);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Starts on local storage, listed with its folder "down", with the licence plug-in that
	 * refuses: no FTP icon is offered.
	 */
	void startRefused() throws Exception {
		installRefusingPlugin();
		new File(storage(), "down").mkdirs();
		start();
		// The grid must list "down", the local folder that the download tests later paste into.
		waitFor("local storage listed", () -> gridNames().contains("down"));
		assertFalse(toolbarTitles().contains(activity.getString(R.string.cm_mode_ftp)));
	}

	/** What the FTP mode icon would do: the account list. */
	void goFtpMode() {
		// The handler runs its messages on the main looper, so the message is only handled when
		// idle() runs it.
		activity.m_MessageHandler.sendEmptyMessage(1015);
		idle();
	}

	/**
	 * The address is always loopback and the path field keeps its default, which addsAnAccount
	 * shows is "/".
	 */
	void addAccount(String name, String user, String password, int port) {
		tapToolbar(R.string.tb_create);
		typeInDialog(R.id.edit_name, name);
		typeInDialog(R.id.edit_address, "127.0.0.1");
		typeInDialog(R.id.edit_port, String.valueOf(port));
		typeInDialog(R.id.edit_username, user);
		typeInDialog(R.id.edit_password, password);
		// btn_Left saves the account, while btn_Right dismisses the dialog.
		pressDialogButton(R.id.btn_Left);
	}

	/** Taps the account "srv" and waits for the server's root to list the given name. */
	void logIn(String listed) throws Exception {
		tapItem("srv");
		waitFor(listed + " on the server", () -> pathBar().equals("ftp://127.0.0.1/") && gridNames().contains(listed));
	}

	void startOnServer(String listed) throws Exception {
		startRefused();
		goFtpMode();
		addAccount("srv", FtpTryServer.USER, FtpTryServer.PASSWORD, port);
		logIn(listed);
	}

	/** Waits for the folder in the list, opens it and waits for its listing. */
	void openFolder(String name, String... listing) throws Exception {
		waitFor(name, () -> gridNames().contains(name));
		tapItem(name);
		// The grid must equal the given names in order. With no names given, as for "down" and
		// "inbox", the folder must list as empty.
		waitFor(name + " listed", () -> pathBar().endsWith("/" + name) && gridNames().equals(Arrays.asList(listing)));
	}

	void paste(String expected) throws Exception {
		tapToolbar(R.string.tb_paste);
		// Waiting until the paste entry leaves the toolbar and the copy thread ends means the
		// whole transfer has finished, not only that the name was listed.
		waitFor(expected + " pasted", () -> gridNames().contains(expected) && !toolbarTitles().contains(activity.getString(R.string.tb_paste))
				&& !activity.mCopyThread.isAlive());
	}

	// --- accounts ---

	@Test
	public void addsAnAccountFromTheToolbar() throws Exception {
		startRefused();
		goFtpMode();
		// With no accounts, the path bar shows the FTP scheme followed by the mode's info text,
		// and the grid is empty.
		assertEquals("ftp://" + activity.getString(R.string.ftp_mode_info), pathBar());
		assertEquals(Collections.emptyList(), gridNames());

		tapToolbar(R.string.tb_create);
		assertEquals("NEW_FTP", ((EditText) dialog().findViewById(R.id.edit_name)).getText().toString());
		assertEquals("21", ((EditText) dialog().findViewById(R.id.edit_port)).getText().toString());
		assertEquals("/", ((EditText) dialog().findViewById(R.id.edit_path)).getText().toString());
		// Cancelling the dialog first, followed by a single entry in the list, shows that
		// cancelling stored nothing.
		pressDialogButton(R.id.btn_Right);
		addAccount("srv", FtpTryServer.USER, FtpTryServer.PASSWORD, port);

		assertEquals(Arrays.asList("srv"), gridNames());
	}

	@Test
	public void editsAnAccount() throws Exception {
		startRefused();
		goFtpMode();
		addAccount("srv", FtpTryServer.USER, FtpTryServer.PASSWORD, port);

		longPressItem("srv");
		chooseMenu(R.string.cm_edit);
		// The edit dialog comes filled from the stored account, with the user name and the custom
		// port.
		assertEquals(FtpTryServer.USER, ((EditText) dialog().findViewById(R.id.edit_username)).getText().toString());
		assertEquals(String.valueOf(port), ((EditText) dialog().findViewById(R.id.edit_port)).getText().toString());
		typeInDialog(R.id.edit_name, "home server");
		pressDialogButton(R.id.btn_Left);

		assertEquals(Arrays.asList("home server"), gridNames());
	}

	@Test
	public void copiesAnAccount() throws Exception {
		startRefused();
		goFtpMode();
		addAccount("srv", FtpTryServer.USER, FtpTryServer.PASSWORD, port);

		longPressItem("srv");
		chooseMenu(R.string.cm_copy);

		// The copy is added after the original under the original name with "(new)" appended, and
		// a toast names it.
		assertEquals(Arrays.asList("srv", "srv(new)"), gridNames());
		assertEquals(activity.getString(R.string.alert_msg_success_make_account_copy, "srv(new)"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletesAnAccount() throws Exception {
		startRefused();
		goFtpMode();
		addAccount("srv", FtpTryServer.USER, FtpTryServer.PASSWORD, port);

		longPressItem("srv");
		chooseMenu(R.string.cm_delete);
		assertEquals(activity.getString(R.string.account_delete_confirm, "srv"),
				((TextView) dialog().findViewById(R.id.tv_Prompt)).getText().toString());
		pressDialogButton(R.id.btn_Left);

		assertEquals(Collections.emptyList(), gridNames());
	}

	// --- folders and files on the server ---

	@Test
	public void logsInAndBrowsesFolders() throws Exception {
		write(new File(root, "Café/menu.txt"), "soup");
		write(new File(root, "a.txt"), "a");

		startOnServer("a.txt");
		// The non-ASCII folder name must reach the grid unchanged and in this order, ahead of
		// a.txt.
		assertEquals(Arrays.asList("Café", "a.txt"), gridNames());
		openFolder("Café", "menu.txt");
	}

	@Test
	public void makesAFolder() throws Exception {
		write(new File(root, "a.txt"), "a");
		startOnServer("a.txt");

		tapToolbar(R.string.tb_create);
		typeInDialog(R.id.edit_Input, "made");
		pressDialogButton(R.id.btn_Left);

		waitFor("the new folder", () -> gridNames().contains("made"));
		// The folder must appear in the server's root directory on disk, not only in the grid.
		assertTrue(new File(root, "made").isDirectory());
	}

	@Test
	public void renamesAFile() throws Exception {
		write(new File(root, "a.txt"), "text");
		startOnServer("a.txt");

		contextMenu("a.txt", R.string.cm_rename);
		typeInDialog(R.id.edit_Input, "b.txt");
		pressDialogButton(R.id.btn_Left);

		waitFor("the new name", () -> gridNames().equals(Arrays.asList("b.txt")));
		assertEquals("text", read(new File(root, "b.txt")));
		// The rename must leave exactly one file, holding the old content under the new name.
		assertFalse(new File(root, "a.txt").exists());
	}

	@Test
	public void deletesAFolderWithItsFiles() throws Exception {
		write(new File(root, "docs/in.txt"), "in");
		write(new File(root, "a.txt"), "a");
		startOnServer("docs");

		contextMenu("docs", R.string.cm_delete);
		pressDialogButton(R.id.btn_Left);

		waitFor("docs gone", () -> gridNames().equals(Arrays.asList("a.txt")));
		// docs still holds in.txt, so deleting it needs its contents removed as well.
		assertFalse(new File(root, "docs").exists());
	}

	// --- copy and move between the server and local storage ---

	@Test
	public void copiesAFileDownWithProgress() throws Exception {
		byte[] data = new byte[400000];
		// A fixed seed gives the same 400000 bytes on every run, large enough for the transfer to
		// report progress along the way.
		new Random(6).nextBytes(data);
		Files.write(new File(root, "big.bin").toPath(), data);
		startOnServer("big.bin");

		contextMenu("big.bin", R.string.cm_copy);
		tapToolbar(R.string.cm_mode_local);
		openFolder("down");
		paste("big.bin");

		assertArrayEquals(data, Files.readAllBytes(new File(storage(), "down/big.bin").toPath()));
		assertTrue(new File(root, "big.bin").exists());
		// The progress dialog is the latest one shown. Its status must read 100% and its bar must
		// be at its maximum.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) progress.findViewById(R.id.tv_Status)).getText().toString().startsWith("100% "));
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.pb_Progress);
		assertEquals(bar.getMax(), bar.getProgress());
	}

	/**
	 * Copies or cuts up/local.txt in local storage, then pastes it into the server's inbox folder.
	 * Its Windows line end comes through a binary transfer unchanged.
	 */
	private void pasteLocalFileIntoInbox(int labelId) throws Exception {
		// The CRLF ending would change under an ASCII-mode transfer, so an exact match afterwards
		// shows the transfer ran in binary mode.
		write(new File(storage(), "up/local.txt"), "local\r\n");
		new File(root, "inbox").mkdirs();
		startRefused();
		openFolder("up", "local.txt");
		contextMenu("local.txt", labelId);
		// The file stays marked while the mode switches, so the paste inside inbox uses the local
		// file taken earlier.
		goFtpMode();
		addAccount("srv", FtpTryServer.USER, FtpTryServer.PASSWORD, port);
		logIn("inbox");
		openFolder("inbox");
		paste("local.txt");
	}

	@Test
	public void copiesAFileUp() throws Exception {
		pasteLocalFileIntoInbox(R.string.cm_copy);

		assertEquals("local\r\n", read(new File(root, "inbox/local.txt")));
		assertTrue(new File(storage(), "up/local.txt").exists());
	}

	@Test
	public void copiesAFolderDownAfterCountingItsBytes() throws Exception {
		write(new File(root, "Café/menu.txt"), "soup");
		startOnServer("Café");

		contextMenu("Café", R.string.cm_copy);
		tapToolbar(R.string.cm_mode_local);
		openFolder("down");
		paste("Café");

		assertEquals("soup", read(new File(storage(), "down/Café/menu.txt")));
		// The progress runs up to the bytes counted in the folder before the copy.
		assertEquals(4, activity.mCopyThread.getProgressMax());
	}

	@Test
	public void movesAFolderDown() throws Exception {
		write(new File(root, "docs/in.txt"), "in");
		startOnServer("docs");

		contextMenu("docs", R.string.cm_cut);
		tapToolbar(R.string.cm_mode_local);
		openFolder("down");
		paste("docs");

		assertEquals("in", read(new File(storage(), "down/docs/in.txt")));
		assertFalse(new File(root, "docs").exists());
		// A clean move shows no toast at all, and the folder must be gone from the server.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void movesAFileUp() throws Exception {
		// Into a sub-folder: a move that fell back to a local rename would aim at /inbox of this
		// machine, which is not there, rather than at its root.
		pasteLocalFileIntoInbox(R.string.cm_cut);

		assertEquals("local\r\n", read(new File(root, "inbox/local.txt")));
		assertFalse(new File(storage(), "up/local.txt").exists());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// --- rules and error paths ---

	@Test
	public void accountDialogNeedsAddressPathAndPortAndNamesABlankAccountByItsAddress() throws Exception {
		startRefused();
		goFtpMode();
		tapToolbar(R.string.tb_create);
		// A name of one space counts as blank, which later lets the account be named after its
		// address.
		typeInDialog(R.id.edit_name, " ");
		typeInDialog(R.id.edit_port, String.valueOf(port));

		pressDialogButton(R.id.btn_Left);
		// The address is still empty, so saving fails on it first.
		assertEquals(activity.getString(R.string.err_msg_server_empty), ShadowToast.getTextOfLatestToast());
		typeInDialog(R.id.edit_address, "127.0.0.1");
		// A path of one space is rejected as empty, so blank text is treated like no text.
		typeInDialog(R.id.edit_path, " ");
		pressDialogButton(R.id.btn_Left);
		assertEquals(activity.getString(R.string.err_msg_path_empty), ShadowToast.getTextOfLatestToast());
		typeInDialog(R.id.edit_path, "/");
		typeInDialog(R.id.edit_port, "");
		pressDialogButton(R.id.btn_Left);
		assertEquals(activity.getString(R.string.err_msg_port_empty), ShadowToast.getTextOfLatestToast());
		// None of the three refusals stored an account.
		assertEquals(Collections.emptyList(), gridNames());

		typeInDialog(R.id.edit_port, String.valueOf(port));
		pressDialogButton(R.id.btn_Left);
		// Once all three fields are valid the account saves, and its blank name is replaced by the
		// address.
		assertEquals(Arrays.asList("127.0.0.1"), gridNames());
	}

	@Test
	public void anonymousBoxLogsInAsAnonymousWhomTheServerLetsOnlyRead() throws Exception {
		write(new File(root, "a.txt"), "a");
		startRefused();
		goFtpMode();
		tapToolbar(R.string.tb_create);
		typeInDialog(R.id.edit_name, "srv");
		typeInDialog(R.id.edit_address, "127.0.0.1");
		typeInDialog(R.id.edit_port, String.valueOf(port));
		typeInDialog(R.id.edit_username, FtpTryServer.USER);
		// Ticking anonymous disables the user name field and clears the name typed before it.
		dialog().findViewById(R.id.cb_anonymous).performClick();
		assertFalse(dialog().findViewById(R.id.edit_username).isEnabled());
		assertEquals("", ((EditText) dialog().findViewById(R.id.edit_username)).getText().toString());
		pressDialogButton(R.id.btn_Left);
		logIn("a.txt");

		tapToolbar(R.string.tb_create);
		typeInDialog(R.id.edit_Input, "made");
		pressDialogButton(R.id.btn_Left);

		// The toast carries the server's reply, which starts with "Permission denied", and no
		// folder is made on disk.
		waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Permission denied"));
		assertFalse(new File(root, "made").exists());
	}

	@Test
	public void aWrongPasswordOrAPortWithoutServerShowsItsMessage() throws Exception {
		startRefused();
		goFtpMode();
		addAccount("bad", FtpTryServer.USER, "wrong", port);
		tapItem("bad");
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.alert_msg_auth_failure), ShadowToast.getTextOfLatestToast());
		// After a refused login the path bar stays on the account list instead of moving to the
		// server.
		assertEquals("ftp://" + activity.getString(R.string.ftp_mode_info), pathBar());

		int deadPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket is closed when the try block ends, leaving a port number with nothing
			// listening on it.
			deadPort = socket.getLocalPort();
		}
		addAccount("dead", FtpTryServer.USER, FtpTryServer.PASSWORD, deadPort);
		// Clearing the toasts keeps the earlier authentication toast from ending the next wait at
		// once.
		ShadowToast.reset();
		tapItem("dead");
		waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.err_msg_server_connect_failure), ShadowToast.getTextOfLatestToast());
		// Failed logins leave both accounts in the list.
		assertEquals(Arrays.asList("bad", "dead"), gridNames());
	}

	@Test
	public void anotherAccountOnTheSameServerLogsInWithItsOwnPassword() throws Exception {
		write(new File(root, "docs/a.txt"), "a");
		startOnServer("docs");
		// Returning to the list while logged in as srv, the new account's wrong password must
		// still be refused, so the earlier session is not reused.
		goFtpMode();
		addAccount("bad", FtpTryServer.USER, "wrong", port);
		tapItem("bad");
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.alert_msg_auth_failure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoginAfterARefusedOneWorksAndKeepsTheLettersOfNames() throws Exception {
		write(new File(root, "Café/menu.txt"), "soup");
		startRefused();
		goFtpMode();
		addAccount("bad", FtpTryServer.USER, "wrong", port);
		tapItem("bad");
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.alert_msg_auth_failure), ShadowToast.getTextOfLatestToast());
		// The correct account is added after the refusal and must log in normally.
		addAccount("srv", FtpTryServer.USER, FtpTryServer.PASSWORD, port);
		logIn("Café");

		tapToolbar(R.string.tb_create);
		typeInDialog(R.id.edit_Input, "Grüße");
		pressDialogButton(R.id.btn_Left);

		waitFor("the new folder", () -> gridNames().equals(Arrays.asList("Café", "Grüße")));
		// Both non-ASCII names must match on the server's disk as well as in the grid.
		assertEquals(new HashSet<>(Arrays.asList("Café", "Grüße")), new HashSet<>(Arrays.asList(root.list())));
	}
}
