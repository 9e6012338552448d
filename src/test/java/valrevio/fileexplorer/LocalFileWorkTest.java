package valrevio.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Local file work from the main screen, and the checks and rules it rests on. */
public class LocalFileWorkTest extends ExplorerTestBase {

	/** The device's media provider, as MediaScannerConnection reaches it: records the files it is asked to scan. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static because the provider instance is made by Robolectric. The list is copy-on-write
		 * because scans add to it on other threads while the test polls.
		 */
		static final List<String> scanned = new CopyOnWriteArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			return new Bundle();
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	File home;

	@Before
	public void mediaProvider() {
		// The static list outlives a test, so it is emptied before each one.
		MediaProvider.scanned.clear();
		// Registered under the media store authority so the scanner's calls land here.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		home = storage();
	}

	private void open(String... names) throws Exception {
		start();
		waitGrid(names);
	}

	/** Waits until the grid lists the names and the listing thread is done. */
	private void waitGrid(final String... names) throws Exception {
		waitFor("grid " + Arrays.toString(names),
				() -> gridNames().containsAll(Arrays.asList(names)) && !activity.m_LocalFS.isUpdateRunning());
	}

	private boolean gridIs(String... names) {
		return gridNames().size() == names.length && gridNames().containsAll(Arrays.asList(names));
	}

	private void into(final String folder) throws Exception {
		tapItem(folder);
		// The path bar ending with "/folder" is taken as having entered it. The listing must also
		// be done, as a tap during it is ignored.
		waitFor(folder, () -> pathBar().endsWith("/" + folder) && !activity.m_LocalFS.isUpdateRunning());
	}

	private void okWith(String text) {
		typeInDialog(R.id.edit_Input, text);
		// btn_Left is the OK button of the input dialogs.
		pressDialogButton(R.id.btn_Left);
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private boolean checked(String name) {
		Object check = ((Map<?, ?>) grid().getAdapter().getItem(gridPosition(name))).get("PIC_CHECK");
		// An item is checked when its PIC_CHECK entry is the check drawable.
		return Integer.valueOf(R.drawable.ic_check).equals(check);
	}

	private void assertToast(int id) {
		assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
	}

	/** Pastes into the current folder and answers the overwrite question with the given button. */
	private void pasteAnswering(int button) throws Exception {
		tapToolbar(R.string.tb_paste);
		// The copy thread must be WAITING on the answer before a button is pressed. Pressing
		// earlier would race the question.
		waitFor("overwrite question", () -> activity.mConfirmDialog != null && activity.mConfirmDialog.m_Dialog.isShowing()
				&& activity.mCopyThread.getState() == Thread.State.WAITING);
		assertEquals(activity.getString(R.string.title_copy_confirm), text(dialog(), R.id.tv_Title));
		pressDialogButton(button);
		// After the thread ends, idle() runs the UI updates it posted.
		waitFor("copy thread", () -> !activity.mCopyThread.isAlive());
		idle();
	}

	// ---- what a user does, one test each ----

	@Test
	public void newFolder() throws Exception {
		open();
		tapToolbar(R.string.tb_create);
		okWith("Music");
		waitGrid("Music");
		assertTrue(new File(home, "Music").isDirectory());
	}

	@Test
	public void rename() throws Exception {
		write(new File(home, "old.txt"), "a");
		open("old.txt");
		contextMenu("old.txt", R.string.cm_rename);
		// The rename dialog starts filled with the current name.
		assertEquals("old.txt", text(dialog(), R.id.edit_Input));
		okWith("new.txt");
		waitGrid("new.txt");
		assertFalse(gridNames().contains("old.txt"));
		assertEquals("a", read(new File(home, "new.txt")));
		String renamed = new File(home, "new.txt").getCanonicalPath();
		// The renamed file is passed to the media scanner by its canonical path.
		waitFor("media scan", () -> MediaProvider.scanned.contains(renamed));
	}

	@Test
	public void deleteAsksThenShowsProgress() throws Exception {
		write(new File(home, "Trash/inner/a.txt"), "a");
		open("Trash");
		contextMenu("Trash", R.string.cm_delete);
		// The prompt is the delete label, a space, then the name.
		assertEquals(activity.getString(R.string.cm_delete) + " Trash", text(dialog(), R.id.tv_Prompt));
		pressDialogButton(R.id.btn_Left);
		waitFor("deleted", () -> !new File(home, "Trash").exists() && !gridNames().contains("Trash"));
		boolean progress = false;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			progress |= shown.findViewById(R.id.pb_Progress) != null
					&& activity.getString(R.string.del_title).equals(text(shown, R.id.tv_Title));
		}
		assertTrue("no delete progress dialog", progress);
	}

	@Test
	public void copyOrCutThenPasteInAnotherFolder() throws Exception {
		write(new File(home, "a.txt"), "a");
		write(new File(home, "b.txt"), "b");
		new File(home, "Dest").mkdirs();
		open("a.txt", "b.txt", "Dest");
		String paste = activity.getString(R.string.tb_paste);
		// Paste shows only while something is copied or cut, and it is gone again after a paste.
		assertFalse(toolbarTitles().contains(paste));
		contextMenu("a.txt", R.string.cm_copy);
		into("Dest");
		tapToolbar(R.string.tb_paste);
		waitGrid("a.txt");
		assertEquals("a", read(new File(home, "Dest/a.txt")));
		// Copy leaves the source in place; cut, below, removes it.
		assertTrue(new File(home, "a.txt").exists());
		assertFalse(toolbarTitles().contains(paste));

		tapButton(R.id.btn_back);
		waitFor("home", () -> pathBar().equals(home.getPath()) && !listing());
		contextMenu("b.txt", R.string.cm_cut);
		into("Dest");
		tapToolbar(R.string.tb_paste);
		waitGrid("a.txt", "b.txt");
		assertEquals("b", read(new File(home, "Dest/b.txt")));
		assertFalse(new File(home, "b.txt").exists());
	}

	@Test
	public void informationDialogShowsSizeAndCount() throws Exception {
		write(new File(home, "Docs/a.txt"), "12345");
		write(new File(home, "Docs/b.txt"), "123");
		open("Docs");
		contextMenu("Docs", R.string.cm_info);
		String info = text(dialog(), R.id.tv_Prompt);
		assertTrue(info, info.contains(activity.getString(R.string.info_name) + "Docs"));
		// 5 + 3 = 8 bytes, shown as "8.00Bytes". The count is the 2 files inside the folder.
		assertTrue(info, info.contains(activity.getString(R.string.info_size) + "8.00Bytes"));
		assertTrue(info, info.contains(activity.getString(R.string.info_count) + "2"));
	}

	@Test
	public void searchListsMatchesUnderTheCurrentFolder() throws Exception {
		write(new File(home, "report1.txt"), "a");
		write(new File(home, "Docs/report2.txt"), "a");
		write(new File(home, "Docs/other.txt"), "a");
		open("Docs", "report1.txt");
		tapToolbar(R.string.tb_search);
		// Search covers subfolders too, and its results replace the grid.
		okWith("report");
		waitFor("results", () -> gridIs("report1.txt", "report2.txt"));

		tapToolbar(R.string.tb_go_home);
		waitGrid("Docs");
		into("Docs");
		tapToolbar(R.string.tb_search);
		okWith("report");
		// Started inside Docs, the search finds report2.txt only.
		waitFor("results in Docs", () -> gridIs("report2.txt"));
	}

	@Test
	public void multiSelectAndSelectAll() throws Exception {
		for (String name : new String[] {"a.txt", "b.txt", "c.txt", "d.txt"}) {
			write(new File(home, "Box/" + name), name);
		}
		open("Box");
		into("Box");
		waitGrid("a.txt", "b.txt", "c.txt", "d.txt");
		// In multi-select mode a tap toggles an item's check instead of opening it.
		tapToolbar(R.string.option_menu_item_multiselected);
		tapItem("a.txt");
		tapItem("b.txt");
		assertTrue(checked("a.txt") && checked("b.txt") && !checked("c.txt"));
		contextMenu("a.txt", R.string.cm_delete);
		// The context menu on a checked item acts on all checked items, and the prompt gives their
		// count.
		assertEquals(activity.getString(R.string.del_msg_multi) + " 2 " + activity.getString(R.string.del_item),
				text(dialog(), R.id.tv_Prompt));
		pressDialogButton(R.id.btn_Left);
		waitFor("two deleted", () -> gridIs("c.txt", "d.txt"));
		assertFalse(new File(home, "Box/a.txt").exists() || new File(home, "Box/b.txt").exists());

		tapToolbar(R.string.option_more);
		chooseSystemMenu(R.string.tb_select_all);
		assertTrue(checked("c.txt") && checked("d.txt"));
		contextMenu("c.txt", R.string.cm_delete);
		pressDialogButton(R.id.btn_Left);
		waitFor("all deleted", () -> gridNames().isEmpty() && new File(home, "Box").list().length == 0);
	}

	@Test
	public void tapOnAFileOpensItWithAnotherApp() throws Exception {
		File pdf = write(new File(home, "doc.pdf"), "%PDF");
		open("doc.pdf");
		tapItem("doc.pdf");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/pdf", intent.getType());
		assertEquals(Uri.parse("file://" + pdf.getPath()), intent.getData());
	}

	@Test
	public void send() throws Exception {
		File song = write(new File(home, "song.mp3"), "ID3");
		open("song.mp3");
		contextMenu("song.mp3", R.string.cm_send);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("audio/*", intent.getType());
		assertEquals(Uri.fromFile(song), intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void updateMediaStoreScansTheCurrentFolder() throws Exception {
		write(new File(home, "Music/a.mp3"), "a");
		write(new File(home, "Music/Live/b.mp3"), "b");
		open("Music");
		into("Music");
		tapToolbar(R.string.option_more);
		chooseSystemMenu(R.string.tb_update_media_store);
		String a = new File(home, "Music/a.mp3").getCanonicalPath();
		String b = new File(home, "Music/Live/b.mp3").getCanonicalPath();
		// The scan is recursive: the file in Live must be scanned too.
		waitFor("media scan", () -> MediaProvider.scanned.containsAll(Arrays.asList(a, b)));
	}

	@Test
	public void sdCardUnmountedThenMounted() throws Exception {
		File card = new File(home, "Card");
		write(new File(card, "sub/x.txt"), "x");
		open("Card");
		into("Card");
		into("sub");
		// Unmounting a folder that holds the current path sends the view back to storage. Mounting
		// it opens that folder.
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
		waitFor("left the card", () -> pathBar().equals(home.getPath()));
		waitGrid("Card");

		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
		waitFor("on the card", () -> pathBar().equals(card.getPath()));
		waitGrid("sub");
	}

	// ---- the checks and rules these rest on ----

	@Test
	public void newFolderNameChecks() throws Exception {
		new File(home, "Taken").mkdirs();
		open("Taken");
		tapToolbar(R.string.tb_create);
		// An empty name gives no toast; the dialog just stays open.
		okWith("");
		assertTrue("an empty name keeps the dialog open", activity.m_newFolderDialog.m_Dialog.isShowing());
		// A refused name closes the dialog with a toast, so the dialog is opened again before each
		// try.
		okWith("a*b");
		assertToast(R.string.alert_msg_folder_illegal_char);
		tapToolbar(R.string.tb_create);
		// A name of only spaces counts as an illegal character. A space inside a name is allowed.
		okWith("   ");
		assertToast(R.string.alert_msg_folder_illegal_char);
		tapToolbar(R.string.tb_create);
		okWith("My Music");
		waitGrid("My Music");
		tapToolbar(R.string.tb_create);
		okWith("Taken");
		assertToast(R.string.alert_msg_folder_exist);
		assertFalse(new File(home, "a*b").exists());
	}

	@Test
	public void renameNameChecks() throws Exception {
		write(new File(home, "a.txt"), "a");
		write(new File(home, "b.txt"), "b");
		open("a.txt", "b.txt");
		// Unlike a new folder, rename answers an empty name with a toast.
		String[] names = {"", "a?b", "b.txt"};
		int[] messages = {R.string.alert_msg_folder_name_empty, R.string.alert_msg_folder_illegal_char,
				R.string.alert_msg_folder_exist};
		for (int i = 0; i < names.length; i++) {
			contextMenu("a.txt", R.string.cm_rename);
			okWith(names[i]);
			assertToast(messages[i]);
		}
		assertEquals("a", read(new File(home, "a.txt")));
		assertEquals("b", read(new File(home, "b.txt")));
	}

	@Test
	public void pasteRefusedIntoTheSourceFolderItselfOrItsSubfolder() throws Exception {
		write(new File(home, "a.txt"), "a");
		new File(home, "Src/Sub/Deep").mkdirs();
		open("a.txt", "Src");
		contextMenu("a.txt", R.string.cm_copy);
		// Pasting into the folder that holds the source is refused.
		tapToolbar(R.string.tb_paste);
		assertToast(R.string.alert_msg_invalid_path);

		// Cancel drops the copied file, so Src can be copied next.
		tapToolbar(R.string.tb_cancel);
		contextMenu("Src", R.string.cm_copy);
		into("Src");
		tapToolbar(R.string.tb_paste);
		assertToast(R.string.alert_msg_invalid_path);
		into("Sub");
		tapToolbar(R.string.tb_paste);
		assertToast(R.string.alert_msg_invalid_path);
		into("Deep");
		tapToolbar(R.string.tb_paste);
		assertToast(R.string.alert_msg_invalid_path);
		// Nothing was pasted: Src/Sub still holds only Deep, and Deep is empty.
		assertEquals(1, new File(home, "Src/Sub").list().length);
		assertEquals(0, new File(home, "Src/Sub/Deep").list().length);
	}

	/** A cut file that another app removed before the paste is reported, not taken as moved. */
	@Test
	public void moveOfAFileGoneBeforeThePasteIsReported() throws Exception {
		write(new File(home, "b.txt"), "b");
		new File(home, "Dest").mkdirs();
		open("b.txt", "Dest");
		contextMenu("b.txt", R.string.cm_cut);
		// The file is removed outside the app after the cut.
		assertTrue(new File(home, "b.txt").delete());
		into("Dest");
		tapToolbar(R.string.tb_paste);
		waitFor("copy thread", () -> !activity.mCopyThread.isAlive());
		idle();
		assertToast(R.string.err_msg_unknown_error);
	}

	@Test
	public void takenNameAsksToReplaceAllOrAbort() throws Exception {
		write(new File(home, "a.txt"), "new");
		write(new File(home, "b.txt"), "new");
		write(new File(home, "Dest/a.txt"), "old");
		write(new File(home, "Dest/b.txt"), "old");
		open("a.txt", "b.txt", "Dest");
		contextMenu("a.txt", R.string.cm_copy);
		into("Dest");
		// btn_Right aborts: the old content stays and the taken name is reported.
		pasteAnswering(R.id.btn_Right);
		assertEquals("old", read(new File(home, "Dest/a.txt")));
		assertToast(R.string.error_msg_dest_exist);

		tapButton(R.id.btn_back);
		waitFor("home", () -> pathBar().equals(home.getPath()) && !listing());
		contextMenu("b.txt", R.string.cm_cut);
		into("Dest");
		// btn_Left replaces every taken name, and the cut removes the source.
		pasteAnswering(R.id.btn_Left);
		assertEquals("new", read(new File(home, "Dest/b.txt")));
		assertFalse(new File(home, "b.txt").exists());
	}
}
