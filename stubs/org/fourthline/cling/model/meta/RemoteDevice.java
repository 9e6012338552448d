// Stands in for the Cling UPnP library's RemoteDevice.
package org.fourthline.cling.model.meta;

import java.util.List;

import org.fourthline.cling.model.types.DeviceType;

/**
 * A device found on the network, described by the document at its descriptor URL.
 */
public class RemoteDevice extends Device {

	private final RemoteDeviceIdentity identity;

	public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details, List<Service> services) {
		super(identity.getUdn(), type, details, services);
		this.identity = identity;
	}

	public RemoteDeviceIdentity getIdentity() {
		return identity;
	}
}
