// Stands in for the Cling UPnP library's Service.
package org.fourthline.cling.model.meta;

import java.net.URL;
import java.util.Map;

import org.fourthline.cling.model.types.ServiceType;

/**
 * A service of a remote device: its type and URLs, and once its description has been read, its
 * actions with their arguments' data types.
 */
public class Service {

	private final ServiceType serviceType;
	private final String serviceId;
	private final URL controlURL;
	private final URL descriptorURL;
	private volatile Map<String, Map<String, String>> actions;

	public Service(ServiceType serviceType, String serviceId, URL controlURL, URL descriptorURL) {
		this.serviceType = serviceType;
		this.serviceId = serviceId;
		this.controlURL = controlURL;
		this.descriptorURL = descriptorURL;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public String getServiceId() {
		return serviceId;
	}

	public URL getControlURL() {
		return controlURL;
	}

	public URL getDescriptorURL() {
		return descriptorURL;
	}

	public void setActions(Map<String, Map<String, String>> actions) {
		this.actions = actions;
	}

	public boolean isHydrated() {
		return actions != null;
	}

	public boolean hasActions() {
		return actions != null && !actions.isEmpty();
	}

	/**
	 * The UPnP data type (such as "ui4" or "string") of an action's argument, null if unknown.
	 */
	public String getArgumentDatatype(String actionName, String argumentName) {
		Map<String, String> arguments = actions == null ? null : actions.get(actionName);
		return arguments == null ? null : arguments.get(argumentName);
	}

	@Override
	public String toString() {
		return "(" + getClass().getSimpleName() + ") " + serviceId;
	}
}
