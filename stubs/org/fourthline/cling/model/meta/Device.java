// Stands in for the Cling UPnP library's Device.
package org.fourthline.cling.model.meta;

import java.util.List;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;

/**
 * A UPnP device, known by its UDN, with its type, details and services.
 */
public abstract class Device {

	protected final String udn;
	protected final DeviceType type;
	protected final DeviceDetails details;
	protected final List<Service> services;
	protected Icon[] icons = new Icon[0];

	protected Device(String udn, DeviceType type, DeviceDetails details, List<Service> services) {
		this.udn = udn;
		this.type = type;
		this.details = details;
		this.services = services;
	}

	public String getUdn() {
		return udn;
	}

	public Icon[] getIcons() {
		return icons;
	}

	public void setIcons(Icon[] icons) {
		this.icons = icons;
	}

	public DeviceType getType() {
		return type;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	public List<Service> getServices() {
		return services;
	}

	/**
	 * The first service of the given type, at its version or a later one; null if none.
	 */
	public Service findService(ServiceType serviceType) {
		for (Service service : services)
			if (service.getServiceType().implementsVersion(serviceType))
				return service;
		return null;
	}

	/**
	 * True once every service's description has been read.
	 */
	public boolean isFullyHydrated() {
		for (Service service : services)
			if (!service.isHydrated())
				return false;
		return true;
	}

	public String getDisplayString() {
		String manufacturer = details == null || details.getManufacturer() == null ? "" : details.getManufacturer();
		String model = details == null || details.getModelName() == null ? "" : details.getModelName();
		String name = (manufacturer + " " + model).trim();
		return name.length() > 0 ? name : type.getDisplayString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return udn != null && udn.equals(((Device) o).udn);
	}

	@Override
	public int hashCode() {
		return udn == null ? 0 : udn.hashCode();
	}

	@Override
	public String toString() {
		return "(" + getClass().getSimpleName() + ") UDN: " + udn + ", Type: " + type;
	}
}
