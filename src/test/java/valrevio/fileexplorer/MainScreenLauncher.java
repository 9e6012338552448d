package valrevio.fileexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import dropboxstandin.DropboxStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the main screen under Robolectric, prints what it shows and writes a PNG
 * screenshot to target/main-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenLauncher {

	@Test
	public void start() throws Exception {
		// A few folders and a file, as a device's storage would hold.
		File storage = Environment.getExternalStorageDirectory();
		for (String name : new String[] {"DCIM", "Download", "Music"}) {
			new File(storage, name).mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(new File(storage, "notes.txt"))) {
			out.write("file explorer".getBytes("UTF-8"));
		}
		ExplorerTestBase.installRefusingPlugin();
		// The Dropbox stand-in server, over an empty account folder, for a try of Dropbox.
		DropboxStandInServer dropbox = DropboxStandInServer.start(Files.createTempDirectory("dropbox").toFile(), 0);
		// Session requests then go over plain HTTP to this local server instead of Dropbox, using
		// whatever port the started server reports.
		System.setProperty("dropbox.server", "127.0.0.1:" + dropbox.getPort());
		ExplorerTestBase.setDeviceId();
		FileExplorerConnectiveActivity activity =
				Robolectric.buildActivity(FileExplorerConnectiveActivity.class).setup().get();
		// Runs the tasks that setup posted to the main looper, so the path bar and grid show the
		// listing rather than an empty first state.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title bar: " + text(activity.findViewById(R.id.tv_Titlebar)));
		System.out.println("Path bar:  " + text(activity.findViewById(R.id.tv_PathBar)));
		StringBuilder toolbar = new StringBuilder();
		collectTexts(activity.findViewById(R.id.gridView_Toolbar), toolbar);
		System.out.println("Toolbar:   " + toolbar.toString().trim());
		GridView grid = (GridView) activity.findViewById(R.id.gridView_Content);
		System.out.println("Files:");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each adapter item is a map, and its "TITLE" entry is the name the grid shows; an
			// item of any other type would throw ClassCastException here.
			System.out.println("  " + ((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).get("TITLE"));
		}

		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at an exact 480×800 gives every view a size; without these two
		// steps draw would paint nothing visible.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory, so the target folder must already exist or the stream
		// throws FileNotFoundException.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		dropbox.stop();
	}

	private static String text(View view) {
		// A null or non-text view yields an empty string, because instanceof is false for null.
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}

	/**
	 * Walks the tree depth first, so labels come out in child order; for example, buttons "New"
	 * and "Paste" give "[New] [Paste] ", whose trailing space the caller trims. Views that are
	 * neither text nor groups add nothing.
	 */
	private static void collectTexts(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append('[').append(((TextView) view).getText()).append("] ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
