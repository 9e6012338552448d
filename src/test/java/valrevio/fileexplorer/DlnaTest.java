package valrevio.fileexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.DIDLObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import valrevio.fileexplorer.thread.ZeroThread;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.DLNADIDLParser;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.UpnpService;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

/**
 * DLNA, behind the licence check: a Debian minidlna on loopback serves a temp folder of small
 * media files, found by the Cling stand-in's SSDP search and browsed through its SOAP Browse.
 */
public class DlnaTest extends ExplorerTestBase {

	static MiniDlna server;
	/**
	 * The album folder as the path bar shows it, three levels below the server.
	 */
	static final String ALBUM = "dlna:///TestDLNA/Browse Folders/Album";

	ServiceController<UpnpService> upnp;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MiniDlna();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Android creates the bound service itself; under Robolectric the host makes it. */
	@Before
	public void bindUpnpService() {
		// The refresh test's 2300 ms sleep is sized for this MX of 1.
		System.setProperty("cling.search.mx", "1");
		Application app = RuntimeEnvironment.getApplication();
		upnp = Robolectric.buildService(UpnpService.class).create();
		// From here on, binding to the UpnpService component hands back this instance's binder, as
		// Android would after creating the service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpnpService.class),
				upnp.get().onBind(new Intent(app, UpnpService.class)));
	}

	@After
	public void unbind() {
		// Destroying it lets the next test start from a new service.
		upnp.destroy();
	}

	/** As the DLNA icon would, once the licence allows it. */
	void goDlna() {
		start();
		// idle runs the message on the main looper before the test goes on.
		activity.m_MessageHandler.sendEmptyMessage(1016);
		idle();
	}

	void goDlnaAndFindServer() throws Exception {
		goDlna();
		waitFor("the server", () -> gridNames().contains("TestDLNA"));
	}

	void open(String name, String expected) throws Exception {
		tapItem(name);
		// Waiting for the update to end as well keeps the next tap from landing while this listing
		// is still running.
		waitFor(expected, () -> gridNames().contains(expected) && !activity.m_DlnaFS.isUpdateRunning());
	}

	void openAlbum() throws Exception {
		goDlnaAndFindServer();
		open("TestDLNA", "Browse Folders");
		open("Browse Folders", "Album");
		// Each step waits for a name that only the next level shows: Browse Folders at the server,
		// Album inside it, tone in the album.
		open("Album", "tone");
	}

	ImageView icon(int position) {
		// Grid children exist only for visible rows, so the position is made relative to the first
		// visible one; the row may use either the grid or the list layout, hence the two icon ids.
		View row = grid().getChildAt(position - grid().getFirstVisiblePosition());
		ImageView icon = (ImageView) row.findViewById(R.id.griditem_pic);
		return icon != null ? icon : (ImageView) row.findViewById(R.id.griditem_list_pic);
	}

	UniversalElement item(String name) {
		// The element behind a grid row, found through the same position the grid uses.
		return activity.m_FileWraper.getItem(gridPosition(name));
	}

	// --- what a user does ---

	@Test
	public void listsTheMediaServersFound() throws Exception {
		goDlnaAndFindServer();

		assertEquals(List.of("TestDLNA"), gridNames());
		assertTrue(pathBar(), pathBar().endsWith(activity.getString(R.string.dlna_mode_info)));
		// The server's icon URL points at the port MiniDlna chose.
		assertEquals("http://127.0.0.1:" + server.port + "/icons/sm.png", item("TestDLNA").mDLNAInfo.Icon);
	}

	@Test
	public void refreshSearchesAgainAndNoServerLeavesTheListEmpty() throws Exception {
		server.pause();
		try {
			goDlna();
			Thread.sleep(2300); // the search listens for MX + 1 seconds
			idle();
			// With the server stopped, the search ends with no servers and the grid stays empty.
			assertEquals(List.of(), gridNames());
		} finally {
			server.resume();
		}
		tapToolbar(R.string.tb_refresh);
		waitFor("the server after refresh", () -> gridNames().equals(List.of("TestDLNA")));
	}

	@Test
	public void browsesTheFoldersOfAServerAndGoesUp() throws Exception {
		openAlbum();
		assertEquals(ALBUM, pathBar());
		// Album lists its subfolder and its three media files, in this order.
		assertEquals(List.of("Live", "pic", "song", "tone"), gridNames());

		open("Live", "live");
		assertEquals(List.of("live"), gridNames());
		assertEquals(ALBUM + "/Live", pathBar());

		// Back returns one level, and the path bar loses the /Live part.
		tapButton(R.id.btn_back);
		waitFor("the album again", () -> gridNames().equals(List.of("Live", "pic", "song", "tone")));
		assertEquals(ALBUM, pathBar());
	}

	@Test
	public void opensAnItemByItsUrlThroughTheMimeIntent() throws Exception {
		openAlbum();
		tapItem("tone");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("audio/*", intent.getType());
		String url = intent.getDataString();
		// The item opens by its HTTP resource URL on the server's port, and the bytes served are
		// exactly those of tone.wav.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + server.port + "/MediaItems/\\d+\\.wav"));
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(Files.readAllBytes(server.tone.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void showsTheThumbnailOfAPhotoAndOpensItsPlaylist() throws Exception {
		openAlbum();
		int position = gridPosition("pic");

		// A bitmap whose Robolectric description names a drawable resource came from the app, not
		// the server, so the wait goes on until the icon holds some other bitmap.
		waitFor("the thumbnail", () -> icon(position).getDrawable() instanceof BitmapDrawable
				&& !shadowOf(((BitmapDrawable) icon(position).getDrawable()).getBitmap()).getDescription().contains("drawable/"));
		Bitmap thumb = ((BitmapDrawable) icon(position).getDrawable()).getBitmap();
		assertEquals(160, thumb.getWidth()); // minidlna's JPEG_TN resize of the 64x48 photo

		// Tapping the photo starts an image intent whose playlist extra holds the album's photo
		// paths, each ending in a newline.
		tapItem("pic");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("image/*", intent.getType());
		assertEquals(item("pic").path + "\n", intent.getStringExtra("playlist")); // the album's one photo
	}

	@Test
	public void offersNewFtpAndSambaAccountsFromAServer() throws Exception {
		goDlnaAndFindServer();

		longPressItem("TestDLNA");
		chooseMenu(R.string.cm_new_ftp_account_from_dlna);
		// Each dialog is told apart by a field only it has: a port field for FTP, a domain field
		// for Samba.
		assertNotNull(dialog().findViewById(R.id.edit_port));
		dialog().dismiss();

		longPressItem("TestDLNA");
		chooseMenu(R.string.cm_new_samba_account_from_dlna);
		assertNotNull(dialog().findViewById(R.id.edit_domain));
	}

	// --- rules and error paths ---

	@Test
	public void aBrowseWithoutAnswerEndsOnTheTimeout() throws Exception {
		goDlnaAndFindServer();
		server.pause();
		try {
			// Timed from the tap, with the server paused so that the Browse request gets no
			// answer.
			long begin = System.currentTimeMillis();
			tapItem("TestDLNA");
			waitFor("the timeout", () -> ShadowToast.shownToastCount() > 0);
			assertTrue(System.currentTimeMillis() - begin >= 9500); // 20 polls of 500 ms
			// The error status records the timeout, and the path bar stays at the server list.
			assertEquals(CommonError.Status.STATUS_DLNA_ENUMLATE_TIMEOUT, activity.m_DlnaFS.getError().getStatus());
			assertTrue(pathBar(), pathBar().endsWith(activity.getString(R.string.dlna_mode_info)));
		} finally {
			server.resume();
		}
	}

	/** Object ids travel down by name from the last listing, up by popping, stay for the same folder, and reset at a server. */
	@Test
	public void browsePathsTravelByObjectIds() throws Exception {
		ZeroExplorerInterface service = findServerDirectly();

		assertEquals(4, enumlate(service, "dlna:///TestDLNA")); // Browse Folders, Music, Pictures, Video
		assertEquals(1, enumlate(service, "dlna:///TestDLNA/Browse Folders"));
		assertEquals(4, enumlate(service, ALBUM));
		assertEquals(1, enumlate(service, ALBUM + "/Live"));
		assertEquals("live", service.getElement(0).name);
		assertEquals(4, enumlate(service, ALBUM)); // up: the parent's id is popped
		assertEquals(List.of("Live", "pic", "song", "tone"), names(service, 4));
		assertEquals(ALBUM + "/Live", service.getElement(0).path);
		assertEquals(4, enumlate(service, ALBUM)); // again: the same id
		assertEquals(-1, enumlate(service, ALBUM + "/Gone")); // not in the last listing: no folder stands in
		assertEquals(4, enumlate(service, "dlna:///TestDLNA"));
		assertEquals(1, enumlate(service, "dlna:///TestDLNA/Browse Folders"));

		assertEquals(-1, enumlate(service, "dlna:///Unknown")); // no such server
		// An unknown server name also leaves the timeout status.
		assertEquals(CommonError.Status.STATUS_DLNA_ENUMLATE_TIMEOUT, service.getError().getStatus());
	}

	/** An item's icon is its DLNA.ORG_PN=JPEG_TN resource, else its album art; its path is its first resource. */
	@Test
	public void itemIconsComeFromTheJpegThumbnailResource() throws Exception {
		ZeroExplorerInterface service = findServerDirectly();
		enumlate(service, "dlna:///TestDLNA");
		enumlate(service, "dlna:///TestDLNA/Browse Folders");
		enumlate(service, ALBUM);

		// Positions 1 to 3 are pic, song and tone, after Live at 0, as
		// browsePathsTravelByObjectIds shows.
		UniversalElement pic = service.getElement(1), song = service.getElement(2), tone = service.getElement(3);
		assertTrue(pic.path, pic.path.matches("http://127\\.0\\.0\\.1:\\d+/MediaItems/\\d+\\.jpg"));
		assertTrue(pic.mDLNAInfo.Icon, pic.mDLNAInfo.Icon.matches("http://127\\.0\\.0\\.1:\\d+/Resized/\\d+\\.jpg\\?width=160,height=120"));
		// The resolution is the 64x48 size of the image MiniDlna writes.
		assertEquals("64x48", pic.mDLNAInfo.Resolution);
		assertTrue(song.mDLNAInfo.Icon, song.mDLNAInfo.Icon.matches("http://127\\.0\\.0\\.1:\\d+/AlbumArt/[\\d-]+\\.jpg"));
		assertEquals("", tone.mDLNAInfo.Icon); // protocolInfo without DLNA.ORG_PN, no album art
		// nSize matches the WAV file's size, and the channel count is its single mono channel.
		assertEquals(Files.size(server.tone.toPath()), tone.nSize);
		assertEquals("1", tone.mDLNAInfo.AudioChannels);
	}

	@Test
	public void didlParserReadsContainersItemsAndResources() throws Exception {
		DIDLContent didl = new DLNADIDLParser().parse(
				"<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:x=\"urn:other\">"
				+ "<container id=\"7\" parentID=\"0\"><dc:title>Songs &amp; more</dc:title></container>"
				+ "<x:item id=\"no\"/>"
				+ "<item id=\"7$1\" parentID=\"7\"><dc:title> Song </dc:title><dc:creator>Band</dc:creator>"
				+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<upnp:albumArtURI>http://h/art.jpg</upnp:albumArtURI>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3\" size=\"42\" duration=\"0:01:00\""
				+ " bitrate=\"16000\" nrAudioChannels=\"2\">http://h/1.mp3</res><res>http://h/1.wav</res></item>"
				+ "</DIDL-Lite>");

		// The x:item in another namespace is not counted, which leaves one container and one item.
		assertEquals(1, didl.getContainers().size());
		assertEquals("Songs & more", didl.getContainers().get(0).getTitle());
		assertEquals(1, didl.getItems().size());
		DIDLObject song = didl.getItems().get(0);
		assertEquals("7$1", song.getId());
		assertEquals("Song", song.getTitle());
		assertEquals("Band", song.getCreator());
		// The album art is the only property in the upnp namespace, so index 0 is it.
		assertEquals("http://h/art.jpg", song.getPropertiesByNamespace(DIDLObject.Property.UPNP.NAMESPACE.class)[0].toString());
		Res first = song.getFirstResource();
		assertEquals("http://h/1.mp3", first.getValue());
		assertEquals("audio/mpeg", first.getProtocolInfo().getContentFormat());
		assertEquals(Long.valueOf(42), first.getSize());
		assertEquals(Long.valueOf(2), first.getNrAudioChannels());
		// The second res had no protocolInfo attribute, so its protocol info stays null.
		assertEquals(null, song.getResources().get(1).getProtocolInfo());
	}

	// --- helpers ---

	ZeroExplorerInterface findServerDirectly() throws Exception {
		// The service is built directly on the application context, outside the activity.
		ZeroExplorerInterface service = new ZeroExplorerInterface(RuntimeEnvironment.getApplication(),
				new ZeroThread.OperationBreaker());
		service.EnableDMP();
		waitFor("the server", () -> enumlate(service, "dlna://") == 1);
		return service;
	}

	static int enumlate(ZeroExplorerInterface service, String path) {
		// Only the account type and path are filled in; the result is the number of elements
		// listed, or -1 when the path can't be browsed, as the tests above expect.
		UniversalElement element = new UniversalElement();
		element.szAccountType = "dlna://";
		element.path = path;
		return service.enumlate(element);
	}

	static List<String> names(ZeroExplorerInterface service, int count) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			names.add(service.getElement(i).name);
		return names;
	}

	/**
	 * Debian's minidlnad on loopback over a temp folder: Album/pic.jpg, Album/song.mp3 (with a
	 * cover), Album/tone.wav and Album/Live/live.wav; a free port, its database and log in the
	 * temp folder, which stop() removes.
	 */
	static class MiniDlna {
		final File dir;
		final File tone;
		final int port;
		final String pid;

		MiniDlna() throws Exception {
			dir = Files.createTempDirectory("minidlna").toFile();
			File album = new File(dir, "media/Album");
			new File(album, "Live").mkdirs();
			BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			// Red grows with x (x * 4, up to 252) and green with y (y * 5, up to 235); the
			// multiplications and shifts bind tighter than |.
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 48; y++)
					image.setRGB(x, y, x * 4 << 16 | y * 5 << 8);
			File pic = new File(album, "pic.jpg");
			ImageIO.write(image, "jpg", pic);
			// pic.jpg is written first because its bytes become the mp3's cover.
			mp3(new File(album, "song.mp3"), Files.readAllBytes(pic.toPath()));
			tone = wav(new File(album, "tone.wav"));
			wav(new File(album, "Live/live.wav"));
			// The socket only finds a free port and is closed at once, so minidlna can bind that
			// port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			File conf = new File(dir, "minidlna.conf");
			// Media is read from dir/media, the database and log go to the temp folder, and each
			// run gets a new random uuid.
			write(conf, "network_interface=lo\nport=" + port + "\nmedia_dir=" + dir + "/media\ndb_dir=" + dir
					+ "/db\nlog_dir=" + dir + "\nfriendly_name=TestDLNA\ninotify=no\nuuid=" + UUID.randomUUID() + "\n");
			File pidFile = new File(dir, "minidlna.pid");
			// The full path is tried first, since /usr/sbin may not be on the test's PATH.
			String command = new File("/usr/sbin/minidlnad").exists() ? "/usr/sbin/minidlnad" : "minidlnad";
			Process process = new ProcessBuilder(command, "-f", conf.getPath(), "-P", pidFile.getPath())
					.redirectErrorStream(true).redirectOutput(new File(dir, "start.out")).start();
			process.waitFor(); // it forks
			// The launcher's exit says nothing about readiness, so the log is polled for
			// "finished" every 50 ms for up to 20 seconds.
			File log = new File(dir, "minidlna.log");
			long end = System.currentTimeMillis() + 20000;
			while (!(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("finished"))) {
				if (System.currentTimeMillis() > end)
					throw new IOException("minidlna did not scan " + dir);
				Thread.sleep(50);
			}
			// The daemon's pid comes from its pid file, not from process, whose pid belonged to
			// the launcher that exited.
			pid = new String(Files.readAllBytes(pidFile.toPath())).trim();
		}

		/** An ID3v2.3 tag with the title "song" and a cover picture, then 20 silent MPEG-1 Layer III frames. */
		static void mp3(File file, byte[] cover) throws IOException {
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			// The leading zero byte selects ISO-8859-1 text encoding.
			id3Frame(frames, "TIT2", "\0song".getBytes("ISO-8859-1"));
			// After the encoding byte come the MIME type, picture type 3 (front cover) and an
			// empty description, each text ending in a zero byte.
			id3Frame(frames, "APIC", concat("\0image/jpeg\0\3\0".getBytes("ISO-8859-1"), cover));
			// The tag header's size excludes its own 10 bytes and is written as four 7-bit groups
			// with the high bit clear, as ID3v2 requires; 300, for example, becomes 0, 0, 2, 44.
			int size = frames.size();
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
						(byte) (size >> 7 & 0x7f), (byte) (size & 0x7f) });
				frames.writeTo(out);
				for (int i = 0; i < 20; i++) {
					// Each frame is these 4 header bytes plus 413 zero bytes, 417 in all; the 20
					// frames add 8340 bytes after the tag.
					out.write(new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64 });
					out.write(new byte[413]);
				}
			}
		}

		static void id3Frame(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
			out.write(id.getBytes("ISO-8859-1"));
			// The frame size is a plain 32-bit big-endian number, unlike the tag header's 7-bit
			// groups, followed by two zero flag bytes.
			out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length, 0, 0 });
			out.write(data);
		}

		static byte[] concat(byte[] a, byte[] b) {
			byte[] all = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, all, a.length, b.length);
			return all;
		}

		/** One second of 8 kHz mono 16-bit PCM. */
		static File wav(File file) throws IOException {
			int samples = 8000;
			try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				out.writeBytes("RIFF");
				// RandomAccessFile writes big-endian, so every WAV field is byte-reversed into
				// little-endian. The RIFF size counts the 36 header bytes after it plus 8000 × 2 =
				// 16000 data bytes, 16036 in all.
				out.writeInt(Integer.reverseBytes(36 + samples * 2));
				out.writeBytes("WAVEfmt ");
				out.writeInt(Integer.reverseBytes(16));
				out.writeShort(Short.reverseBytes((short) 1));
				out.writeShort(Short.reverseBytes((short) 1));
				out.writeInt(Integer.reverseBytes(8000));
				// Byte rate is 8000 samples × 2 bytes = 16000, followed by block align 2 and 16
				// bits per sample.
				out.writeInt(Integer.reverseBytes(16000));
				out.writeShort(Short.reverseBytes((short) 2));
				out.writeShort(Short.reverseBytes((short) 16));
				out.writeBytes("data");
				out.writeInt(Integer.reverseBytes(samples * 2));
				// A sawtooth from -10000 to 9500 that repeats every 40 samples, 200 times a second
				// at 8 kHz.
				for (int i = 0; i < samples; i++)
					out.writeShort(Short.reverseBytes((short) ((i % 40 - 20) * 500)));
			}
			return file;
		}

		void signal(String signal) throws Exception {
			// Sends the signal to the daemon's pid with the kill command; inheritIO shows kill's
			// own errors in the test output.
			new ProcessBuilder("kill", signal, pid).inheritIO().start().waitFor();
		}

		/** Stopped, it answers neither searches nor browses; connections wait in its backlog. */
		void pause() throws Exception {
			signal("-STOP");
		}

		void resume() throws Exception {
			signal("-CONT");
		}

		void stop() throws Exception {
			signal("-TERM");
			// Waits up to 20 seconds for the daemon to exit before its files are removed; a pid
			// that is already gone gives no handle and no wait.
			ProcessHandle handle = ProcessHandle.of(Long.parseLong(pid)).orElse(null);
			if (handle != null)
				handle.onExit().get(20, TimeUnit.SECONDS);
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				// Reverse path order puts every child before its parent (".../media/Album" sorts
				// after ".../media"), so each folder is empty when it is deleted.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
