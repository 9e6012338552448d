package valrevio.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import licencestandin.RefusingLicencePlugin;

import org.junit.Test;

public class LicenceAndAdsTest extends ExplorerTestBase {

	@Test
	public void refusingPluginIsBoundAndFtpAndDlnaStayHidden() throws Exception {
		installRefusingPlugin();
		start();

		// The service is read by reflection. It being set shows the plugin was bound even though
		// it refused every function.
		java.lang.reflect.Field service = FileExplorerConnectiveActivity.class.getDeclaredField("mKeyLicenceService");
		service.setAccessible(true);
		assertNotNull(service.get(activity));
		// Nothing is licensed, yet Samba stays in the toolbar; only FTP and DLNA are hidden.
		assertTrue(activity.mSupportedFuncs.isEmpty());
		assertTrue(toolbarTitles().contains(activity.getString(R.string.cm_mode_samba)));
		assertFalse(toolbarTitles().contains(activity.getString(R.string.cm_mode_ftp)));
		assertFalse(toolbarTitles().contains(activity.getString(R.string.cm_mode_dlna)));
	}

	@Test
	public void toolbarDispatchAllowsOnlyUnlicensedFunctionsWhenRefused() throws Exception {
		// LOCAL and NO_OP need no licence. Every other function is refused when the plugin
		// refuses, and also when there is no plugin at all.
		ZeroToolbarDispatch dispatch = new ZeroToolbarDispatch(new RefusingLicencePlugin(), "5e1f0a7c3b2d4e6f");
		assertTrue(dispatch.checkFunctionSupported(ZeroToolbarDispatch.TB_FUNC.LOCAL));
		assertTrue(dispatch.checkFunctionSupported(ZeroToolbarDispatch.TB_FUNC.NO_OP));
		assertFalse(dispatch.checkFunctionSupported(ZeroToolbarDispatch.TB_FUNC.FTP));
		assertFalse(dispatch.checkFunctionSupported(ZeroToolbarDispatch.TB_FUNC.DLNA));
		assertFalse(new ZeroToolbarDispatch(null, "5e1f0a7c3b2d4e6f")
				.checkFunctionSupported(ZeroToolbarDispatch.TB_FUNC.SAMBA));
	}

	@Test
	public void adTimerShowsTheStandInBannerWithTheStoredIntervals() throws Exception {
		// Values are in milliseconds: success goes to interval 2 and failed to interval 1, as
		// checked below.
		write(new File(storage(), ".zerostudio/explorer/config/ad.prm"),
				"<success>240000</success>\n<failed>30000</failed>\n");
		start();

		final LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.adLayout);
		// The banner is added by a timer, so the test polls rather than checking at once.
		waitFor("the ad timer", () -> adLayout.getChildCount() > 0);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, adLayout.getVisibility());
		assertEquals(240000, activity.m_AdManager.m_RequestInterval.getInterval2());
		assertEquals(30000, activity.m_AdManager.m_RequestInterval.getInterval1());
	}

	@Test
	public void storedIntervalsAreReadUntilTheFirstBlankLineAndBadValuesKeepTheDefaults() throws Exception {
		AdRequestInterval interval = new AdRequestInterval();
		// Reading stops at the blank line, so success 5 is never read and interval 2 keeps its
		// default of 3 * 60 * 1000 = 180000.
		File config = write(new File(storage(), "ad.prm"), "<failed>1000</failed>\n\n<success>5</success>\n");
		interval.readConfig(config.getPath());
		assertEquals(1000, interval.getInterval1());
		assertEquals(3 * 60 * 1000, interval.getInterval2());

		// This overwrites the same file. A negative value is rejected and the default stays.
		interval.readConfig(write(config, "<success>-4</success>\n").getPath());
		assertEquals(3 * 60 * 1000, interval.getInterval2());
		// A missing file changes nothing, so interval 1 keeps the 1000 from the earlier read
		// instead of going back to its default.
		interval.readConfig(new File(storage(), "missing.prm").getPath());
		assertEquals(1000, interval.getInterval1());
	}

	@Test
	public void changedIntervalsAreWrittenBackToTheConfigFile() throws Exception {
		setDeviceId();
		File config = new File(storage(), ".zerostudio/explorer/config/ad.prm"); // mounted and there
		AdRequestInterval interval = new AdRequestInterval();
		interval.setInterval1(45000);
		// writeConfig takes no path, so the check reads the fixed config file under storage.
		interval.writeConfig();

		AdRequestInterval reread = new AdRequestInterval();
		reread.readConfig(config.getPath());
		assertEquals(45000, reread.getInterval1());
	}

	@Test
	public void anAdUrlWithoutIntervalsKeepsTheSuccessInterval() throws Exception {
		// Port 0 takes a free port. The page gives an ad URL but no intervals.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<adurl>http://ads.example/</adurl>\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			AdRequestInterval interval = new AdRequestInterval();
			interval.readIntervalFromURL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			// The URL is read on its own thread. The join is capped at 20 s, so a hung read fails
			// the asserts instead of blocking the run.
			interval.m_readThread.join(20000);
			assertEquals("http://ads.example/", interval.getAdURL());
			assertEquals(3 * 60 * 1000, interval.getInterval2());
		} finally {
			server.stop(0);
		}
	}
}
