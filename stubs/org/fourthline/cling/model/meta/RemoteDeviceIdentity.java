// Stands in for the Cling UPnP library's RemoteDeviceIdentity.
package org.fourthline.cling.model.meta;

import java.net.URL;

/**
 * A remote device's UDN and the URL of its description.
 */
public class RemoteDeviceIdentity {

	private final String udn;
	private final URL descriptorURL;

	public RemoteDeviceIdentity(String udn, URL descriptorURL) {
		this.udn = udn;
		this.descriptorURL = descriptorURL;
	}

	public String getUdn() {
		return udn;
	}

	public URL getDescriptorURL() {
		return descriptorURL;
	}

	@Override
	public String toString() {
		return "UDN: " + udn + ", Descriptor: " + descriptorURL;
	}
}
