package valrevio.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import valrevio.fileexplorer.view.filecontent.FileContentAdapter;

/** Browsing local storage, the about dialog and exit, driven from the main screen. */
public class LocalBrowsingTest extends ExplorerTestBase {

	private File home;
	private File alpha;
	private File beta;

	/** storage/Alpha/Beta, with a text file in Alpha; starts the activity on storage. */
	private void startWithFolders() throws Exception {
		// Layout: storage/Alpha/Beta, plus Alpha/note.txt so Alpha's listing is not only a folder.
		home = storage();
		alpha = new File(home, "Alpha");
		beta = new File(alpha, "Beta");
		beta.mkdirs();
		write(new File(alpha, "note.txt"), "x");
		start();
	}

	private void open(String name, File folder) throws Exception {
		tapItem(name);
		showsFolder(folder);
	}

	/**
	 * Waits for the folder's path in the path bar and its files, hidden ones left out, in the grid,
	 * and for the listing thread to end (a tap while it runs is ignored).
	 */
	private void showsFolder(File folder) throws Exception {
		List<String> names = new ArrayList<String>();
		// Hidden files are left out because the grid does not show them.
		for (File file : folder.listFiles()) {
			if (!file.isHidden()) {
				names.add(file.getName());
			}
		}
		waitFor("listing of " + folder, () -> folder.getPath().equals(pathBar())
				&& gridNames().size() == names.size() && gridNames().containsAll(names)
				&& !activity.m_LocalFS.isUpdateRunning());
	}

	private void pressBack() {
		// onKeyDown is called directly. idle() then runs the work it posts.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private void restart() {
		// The activity is fully destroyed, so the new one starts from stored settings only.
		controller.pause().stop().destroy();
		start();
	}

	@Test
	public void openAFolderAndGoToItsParent() throws Exception {
		startWithFolders();
		open("Alpha", alpha);
		open("Beta", beta);
		tapButton(R.id.btn_back);
		showsFolder(alpha);
	}

	@Test
	public void historyBackAndNext() throws Exception {
		startWithFolders();
		open("Alpha", alpha);
		open("Beta", beta);
		// History back moves along the visited folders without adding an entry; btn_back instead
		// goes to the parent.
		tapButton(R.id.btn_history);
		showsFolder(alpha);
		tapButton(R.id.btn_history);
		showsFolder(home);
		tapButton(R.id.btn_history_next);
		showsFolder(alpha);
		// back from the oldest entry wraps round to the newest
		tapButton(R.id.btn_history);
		showsFolder(home);
		tapButton(R.id.btn_history);
		showsFolder(beta);
	}

	@Test
	public void homeGoesToStorageUntilAHomeIsSet() throws Exception {
		startWithFolders();
		open("Alpha", alpha);
		open("Beta", beta);
		// With no home set, home is storage itself.
		tapToolbar(R.string.tb_go_home);
		showsFolder(home);
	}

	@Test
	public void setAsHomeFromTheMoreMenu() throws Exception {
		startWithFolders();
		open("Alpha", alpha);
		tapToolbar(R.string.option_more);
		chooseSystemMenu(R.string.tb_set_home);
		// The path is put into the toast in brackets with a leading space.
		assertEquals(activity.getString(R.string.alert_msg_set_as_home, " [" + alpha.getPath() + "]"),
				ShadowToast.getTextOfLatestToast());
		assertEquals(alpha.getPath(), new FileExplorerConfig(activity).readHome());
		// btn_back goes to the parent, not to the stored home.
		tapButton(R.id.btn_back);
		showsFolder(home);
		tapToolbar(R.string.tb_go_home);
		showsFolder(alpha);
	}

	@Test
	public void historyDialogGoesToAnEntryAndClearsTheHistory() throws Exception {
		startWithFolders();
		open("Alpha", alpha);
		tapButton(R.id.btn_back);
		showsFolder(home);
		open("Alpha", alpha);
		open("Beta", beta);

		tapToolbar(R.string.tb_history);
		GridView list = (GridView) dialog().findViewById(R.id.gvHistory);
		// newest first, the current folder highlighted; a folder seen twice is listed once
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(beta.getPath(), ((Map<?, ?>) list.getAdapter().getItem(0)).get("TITLE_HIGHLIGHT"));
		assertEquals(home.getPath(), ((Map<?, ?>) list.getAdapter().getItem(2)).get("TITLE"));
		// Position 2 is the oldest entry, the storage folder.
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		idle();
		showsFolder(home);

		tapToolbar(R.string.tb_history);
		// Clear asks first. btn_Left confirms, here and in the other confirm dialogs.
		pressDialogButton(R.id.btnClear);
		assertEquals(activity.getString(R.string.history_clear_history_confirm),
				((TextView) dialog().findViewById(R.id.tv_Prompt)).getText().toString());
		pressDialogButton(R.id.btn_Left);
		assertEquals(0, list.getAdapter().getCount());
		// The stored history is emptied as well, not only the dialog's list.
		assertEquals(0, new ZeroHistory(activity).getSize());
	}

	@Test
	public void listLayoutIsKeptAcrossARestart() throws Exception {
		startWithFolders();
		tapToolbar(R.string.tb_layout);
		assertTrue(showsListLayout());

		restart();
		showsFolder(home);
		assertTrue(showsListLayout());
		tapToolbar(R.string.tb_layout);
		assertFalse(showsListLayout());
		restart();
		showsFolder(home);
		assertFalse(showsListLayout());
	}

	/** One column of list rows, or icons with as many columns as fit. */
	private boolean showsListLayout() {
		// List rows have griditem_list_title and no griditem_title; icon cells have the reverse.
		// One must hold, not both.
		boolean list = grid().getChildAt(0).findViewById(R.id.griditem_list_title) != null;
		assertEquals(list, grid().getChildAt(0).findViewById(R.id.griditem_title) == null);
		assertEquals(list, grid().getNumColumns() == 1);
		return list;
	}

	@Test
	public void imageFilesGetAThumbnail() throws Exception {
		home = storage();
		Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// An opaque red fill lets the centre pixel prove the thumbnail was drawn from the file.
		red.eraseColor(0xffff0000);
		try (FileOutputStream out = new FileOutputStream(new File(home, "red.png"))) {
			assertTrue(red.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		write(new File(home, "plain.txt"), "text");
		start();

		FileContentAdapter adapter = (FileContentAdapter) grid().getAdapter();
		waitFor("thumbnail of red.png", () -> adapter.getIconView(gridPosition("red.png")) != null
				&& adapter.getIconView(gridPosition("red.png")).bmIcon != null);
		Bitmap thumb = adapter.getIconView(gridPosition("red.png")).bmIcon;
		assertEquals(0xffff0000, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
		// A file that is not an image gets no thumbnail.
		assertNull(adapter.getIconView(gridPosition("plain.txt")).bmIcon);
	}

	/**
	 * A damaged apk gets no thumbnail; an apk without an icon of its own gets the platform's
	 * default icon, an adaptive one, drawn as its thumbnail.
	 */
	@Test
	public void apkFilesGetTheirIconAsThumbnail() throws Exception {
		home = storage();
		// This content is not an archive, so the apk cannot be read.
		write(new File(home, "broken.apk"), "cut short");
		File manifest = write(new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml"),
				"<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"test.plain\">"
				+ "<application android:label=\"Plain\"/></manifest>");
		// The apk is built with aapt against the framework resources at this path. A non-zero exit
		// fails the test before the activity starts.
		Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", new File(home, "plain.apk").getPath())
				.inheritIO().start();
		assertEquals(0, aapt.waitFor());
		start();

		FileContentAdapter adapter = (FileContentAdapter) grid().getAdapter();
		waitFor("thumbnail of plain.apk", () -> adapter.getIconView(gridPosition("plain.apk")) != null
				&& adapter.getIconView(gridPosition("plain.apk")).bmIcon != null);
		assertNull(adapter.getIconView(gridPosition("broken.apk")).bmIcon);
	}

	@Test
	public void aboutDialogNamesTheApp() throws Exception {
		startWithFolders();
		tapToolbar(R.string.tb_about);
		String title = ((TextView) dialog().findViewById(R.id.tv_Title)).getText().toString();
		// The actual text is the assert message, so a failure shows what was there.
		assertTrue(title, title.contains(activity.getString(R.string.app_name)));
		String about = ((TextView) dialog().findViewById(R.id.tv_Prompt)).getText().toString();
		assertTrue(about, about.startsWith(activity.getString(R.string.app_name)));
		pressDialogButton(R.id.btn_Right);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void exitFromTheToolbarAfterItsConfirm() throws Exception {
		startWithFolders();
		// Exit clears this cache folder under storage; the last assert checks it is gone.
		File cached = write(new File(home, ".valrevio/cache/old.tmp"), "cached");
		tapToolbar(R.string.tb_exit);
		// btn_Right cancels the exit and the activity keeps running.
		pressDialogButton(R.id.btn_Right);
		assertFalse(activity.isFinishing());

		tapToolbar(R.string.tb_exit);
		assertEquals(activity.getString(R.string.exit_confirm_title, activity.getString(R.string.app_name)),
				((TextView) dialog().findViewById(R.id.tv_Prompt)).getText().toString());
		pressDialogButton(R.id.btn_Left);
		assertTrue(activity.isFinishing());
		assertFalse(cached.exists());
	}

	@Test
	public void backPressedWithinTheConfirmTimeExits() throws Exception {
		startWithFolders();
		open("Alpha", alpha);
		open("Beta", beta);
		// the first two presses go back in the history, the third warns, the fourth exits
		pressBack();
		assertEquals(alpha.getPath(), pathBar());
		pressBack();
		assertEquals(home.getPath(), pathBar());
		// With no history left, the third press only warns.
		pressBack();
		assertEquals(activity.getString(R.string.alert_msg_one_more_backkey_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backInTheWebViewOnlyClosesIt() throws Exception {
		startWithFolders();
		activity.m_MessageHandler.sendEmptyMessage(1018); // MSG_GO_BUFFALO_NAS_MODE
		idle();
		assertEquals("buffalonas.com", pathBar());
		// The key is sent as a full press, down then up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(home.getPath(), pathBar());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backCountStartsAgainAfterTheConfirmTime() throws Exception {
		startWithFolders();
		pressBack();
		pressBack();
		pressBack();
		// Once the confirm time passes the count is back to 0, so the next press warns again
		// instead of exiting.
		waitFor("the exit confirm time to pass", () -> activity.mBackKeyPressedCnt == 0);
		pressBack();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void parentStopsAtTheFileSystemRoot() throws Exception {
		startWithFolders();
		// storage is no root in local mode: the parent of each folder is listed, up to "/"
		String name = null;
		// Climbs from storage to the last folder below "/". name ends as that top-level folder,
		// which must then be listed at the root.
		for (File up = home; up.getParentFile() != null; up = up.getParentFile()) {
			String child = name = up.getName();
			String parent = up.getParent();
			tapButton(R.id.btn_back);
			waitFor("parent " + parent, () -> parent.equals(pathBar()) && gridNames().contains(child)
					&& !activity.m_LocalFS.isUpdateRunning());
		}
		String top = name;
		tapButton(R.id.btn_back);
		waitFor("the root", () -> "/".equals(pathBar()) && gridNames().contains(top));
	}
}
