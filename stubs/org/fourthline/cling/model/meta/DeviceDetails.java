// Stands in for the Cling UPnP library's DeviceDetails.
package org.fourthline.cling.model.meta;

/**
 * The human-readable part of a device description.
 */
public class DeviceDetails {

	private final String friendlyName;
	private final String manufacturer;
	private final String modelName;

	public DeviceDetails(String friendlyName, String manufacturer, String modelName) {
		this.friendlyName = friendlyName;
		this.manufacturer = manufacturer;
		this.modelName = modelName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModelName() {
		return modelName;
	}
}
