/*
 * Cling's Android UPnP service, with its configuration built from the given WifiManager using the
 * default settings of an empty anonymous subclass.
 */
package valrevio.fileexplorer.zeroservice;

import android.net.wifi.WifiManager;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class UpnpService extends AndroidUpnpServiceImpl {

	@Override
	protected AndroidUpnpServiceConfiguration createConfiguration(
			WifiManager wifiManager) {

		return new AndroidUpnpServiceConfiguration(wifiManager) {
		};
	}
}
