package valrevio.fileexplorer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import licencestandin.RefusingLicencePlugin;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import valrevio.fileexplorer.fs.BaseFS;

/** Drives the main screen as a user does: taps, long presses, dialogs and the Back key. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExplorerTestBase {

	protected ActivityController<FileExplorerConnectiveActivity> controller;
	protected FileExplorerConnectiveActivity activity;

	protected File storage() {
		File dir = Environment.getExternalStorageDirectory();
		// Made on each call, so files written under it need no setup.
		dir.mkdirs();
		return dir;
	}

	protected static File write(File file, String text) throws IOException {
		// Missing parents are made, so paths such as "Docs/a.txt" can be written directly.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	protected FileExplorerConnectiveActivity start() {
		// Before the activity is built, so it sees an ID and mounted storage from its first step.
		setDeviceId();
		// setup() step by step: its visible() would run the message that starts the first listing
		// and the layout passes that meet it in one pass; shown as a device shows it, then idle()
		controller = Robolectric.buildActivity(FileExplorerConnectiveActivity.class);
		activity = controller.get();
		controller.create().start().postCreate(null).resume();
		activity.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
		ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
		ReflectionHelpers.callInstanceMethod(activity, "makeVisible");
		idle();
		// Only after the first idle(), once the window is shown.
		controller.topActivityResumed(true);
		try {
			// A non-empty path bar shows the first listing has set it.
			waitFor("the first listing", () -> pathBar().length() > 0 && !listing());
		} catch (Exception e) {
			// Wrapped so start() throws no checked exception.
			throw new AssertionError(e);
		}
		return activity;
	}

	/** A device has an ANDROID_ID and mounted storage; Robolectric leaves the one unset and the other removed. */
	static void setDeviceId() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5e1f0a7c3b2d4e6f");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Registers the refusing licence stand-in, as a device with the plug-in installed but no licence. */
	static void installRefusingPlugin() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("valrevio.fileexplorer.intent.action.LICENCEPLUGIN"),
				new ComponentName("licencestandin", "RefusingLicencePlugin"), new RefusingLicencePlugin());
	}

	/** The process of a device would end with the app: its timers stop and the activity goes. */
	@After
	public void closeActivity() {
		// Nothing to close when a test failed before start().
		if (activity == null) {
			return;
		}
		// Timers fire on their own threads; cancelled so none reaches into the next test.
		for (Timer timer : new Timer[] {activity.mTimerLaunchAD, activity.m_timerWaitDialog,
				activity.mTimerBackDelay, activity.mTimerExitConfirm}) {
			if (timer != null) {
				timer.cancel();
			}
		}
		if (activity.mPathbarScroller != null) {
			activity.mPathbarScroller.stop();
		}
		activity.m_AdManager.clearReflashTimer();
		activity.m_AdManager.stopWaitCursor();
		// Skipped when the test already destroyed the activity.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Runs the due tasks of the main looper one at a time, never while a listing thread refills
	 * the list behind the grid: a task (a tap, an extraction's end) may start a listing that a
	 * later task (a layout pass) would meet.
	 */
	protected void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true) {
			// Checked before every task, not once: the task just run may have started a listing.
			awaitListing();
			if (looper.isIdle()) {
				return;
			}
			// One task at a time, so awaitListing() runs between any two of them.
			looper.runOneTask();
		}
	}

	/** Waits, without running the main looper, for the listing under way to end. */
	private void awaitListing() {
		// 30 s at most; a listing still running then fails the test.
		long end = System.currentTimeMillis() + 30000;
		while (listing()) {
			assertTrue("a listing did not end", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper until the condition holds, as background threads post their results. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 20 s at most; each round runs due tasks, checks, then sleeps so background threads can
		// post.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** True while a file system of the activity lists a folder on its thread, filling the grid. */
	protected boolean listing() {
		if (activity == null) {
			return false;
		}
		// File systems not yet made are null and skipped.
		BaseFS[] all = {activity.m_LocalFS, activity.m_SambaFS, activity.m_ftpFS, activity.m_DropboxFS,
				activity.m_DlnaFS, activity.m_ZipFS, activity.m_RarFS};
		for (BaseFS fs : all) {
			if (fs != null && listing(fs)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each file system: its folder and its listing thread's count of waits when last seen idle,
	 * and when it was first seen asked for another folder.
	 */
	private final Map<BaseFS, Object[]> seen = new HashMap<BaseFS, Object[]>();

	/**
	 * Also true from go(), which wakes the thread, until the thread runs: a folder asked for since
	 * the thread last waited. A login alone also changes the folder, so that counts for 500 ms at most.
	 */
	private boolean listing(BaseFS fs) {
		Thread thread = ReflectionHelpers.getField(fs, "m_threadUpdate");
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
		// getThreadInfo gives null for a thread that has ended; that counts as 0 waits.
		long waits = info == null ? 0 : info.getWaitedCount();
		// Alive and not parked in an untimed wait counts as listing, including timed waits and
		// blocks.
		if (fs.isUpdateRunning() || (thread.isAlive() && thread.getState() != Thread.State.WAITING)) {
			return true;
		}
		Object[] last = seen.get(fs);
		// The folder changed since the thread was last seen idle, yet it has not waited again:
		// go() asked but the thread has not run.
		if (last != null && last[0] != fs.mCurrentElement && (Long) last[1] == waits) {
			// The 500 ms clock starts at the first such sighting and is kept across calls, since a
			// true result leaves the entry as it is.
			if (last[2] == null) {
				last[2] = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - (Long) last[2] < 500) {
				return true;
			}
		}
		// Seen idle: the new folder and wait count become the baseline and the clock clears.
		seen.put(fs, new Object[] {fs.mCurrentElement, waits, null});
		return false;
	}

	/** Waits for the listing under way to end: a tap while it runs is ignored. */
	protected void settle() {
		try {
			waitFor("the listing", () -> !listing());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected GridView grid() {
		return (GridView) activity.findViewById(R.id.gridView_Content);
	}

	protected List<String> gridNames() {
		List<String> names = new ArrayList<String>();
		try {
			// The adapter is read again for each item, as a listing thread may shrink the list
			// between reads.
			for (int i = 0; i < grid().getAdapter().getCount(); i++) {
				names.add(String.valueOf(((Map<?, ?>) grid().getAdapter().getItem(i)).get("TITLE")));
			}
		} catch (IndexOutOfBoundsException e) {
			// a listing thread is refilling the grid's list; the caller waits and asks again
			names.clear();
		}
		return names;
	}

	/** Waits for the item to be listed, as a user waits to see it before tapping. */
	protected int gridPosition(String name) {
		try {
			waitFor(name + " in the grid", () -> !listing() && gridNames().contains(name));
		} catch (Exception e) {
			throw new AssertionError(name + " not in " + gridNames(), e);
		}
		// A listing may have moved the item during the wait, so its index is read afresh.
		return gridNames().indexOf(name);
	}

	protected void tapItem(String name) {
		int position = gridPosition(name);
		// No view is passed; the listener gets only position and id.
		grid().performItemClick(null, position, grid().getAdapter().getItemId(position));
		idle();
	}

	protected void longPressItem(String name) {
		int position = gridPosition(name);
		AdapterView.OnItemLongClickListener listener = grid().getOnItemLongClickListener();
		listener.onItemLongClick(grid(), null, position, grid().getAdapter().getItemId(position));
		idle();
	}

	protected String pathBar() {
		return ((TextView) activity.findViewById(R.id.tv_PathBar)).getText().toString();
	}

	protected List<String> toolbarTitles() {
		List<String> titles = new ArrayList<String>();
		for (Map<String, Object> item : activity.mToolbarImageItems) {
			titles.add(String.valueOf(item.get("TITLE")));
		}
		return titles;
	}

	protected void tapToolbar(int titleId) {
		String title = activity.getString(titleId);
		int position = toolbarTitles().indexOf(title);
		assertTrue(title + " not in " + toolbarTitles(), position >= 0);
		AdapterView<?> toolbar = (AdapterView<?>) activity.findViewById(R.id.gridView_Toolbar);
		// The toolbar's item id is taken to equal its position.
		toolbar.performItemClick(null, position, position);
		idle();
	}

	protected void tapButton(int id) {
		// A tap during a listing would be ignored, so the listing ends first.
		settle();
		activity.findViewById(id).performClick();
		idle();
	}

	protected Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no dialog shown", dialog != null && dialog.isShowing());
		return dialog;
	}

	/** Picks an entry of the custom context menu by its label. */
	protected void chooseMenu(int labelId) {
		GridView menu = (GridView) dialog().findViewById(R.id.gridview_contextmenu);
		String label = activity.getString(labelId);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (label.equals(((Map<?, ?>) menu.getAdapter().getItem(i)).get("TITLE"))) {
				menu.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail(label + " not in the context menu");
	}

	/** Picks an entry of Android's context menu, which a long press or More opens, by its label. */
	protected void chooseSystemMenu(int labelId) {
		// Android's menu is an AlertDialog's list; chooseMenu() covers the app's own grid menu.
		ListView list = ((AlertDialog) dialog()).getListView();
		String label = activity.getString(labelId);
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		fail(label + " not in the context menu");
	}

	/** Long-presses an item, then picks an entry of the context menu that shows. */
	protected void contextMenu(String item, int labelId) {
		longPressItem(item);
		chooseSystemMenu(labelId);
	}

	protected void typeInDialog(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	protected void pressDialogButton(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}
}
