/*
 * Seeds local storage with a folder and a file, starts the explorer, and checks the path bar, grid
 * entries, toolbar size and title prefix.
 */
package valrevio.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StartTest extends ExplorerTestBase {

	@Test
	public void mainScreenListsTheFilesOfLocalStorage() throws Exception {
		File home = storage();
		new File(home, "Photos").mkdirs();
		write(new File(home, "readme.txt"), "hello");

		start();

		assertEquals(home.getPath(), pathBar());
		assertTrue(gridNames().contains("Photos"));
		assertTrue(gridNames().contains("readme.txt"));
		// More than three toolbar entries means the toolbar has been populated.
		assertTrue(toolbarTitles().size() > 3);
		assertTrue(((android.widget.TextView) activity.findViewById(R.id.tv_Titlebar)).getText().toString()
				.startsWith(activity.getString(R.string.app_name)));
	}
}
