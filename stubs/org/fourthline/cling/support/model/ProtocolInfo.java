// Stands in for the Cling UPnP library's ProtocolInfo.
package org.fourthline.cling.support.model;

/**
 * A res element's protocolInfo, "protocol:network:contentFormat:additionalInfo".
 */
public class ProtocolInfo {

	protected final String protocol;
	protected final String network;
	protected final String contentFormat;
	protected final String additionalInfo;

	public ProtocolInfo(String s) {
		String[] parts = s.trim().split(":", 4);
		if (parts.length != 4)
			throw new IllegalArgumentException("Invalid protocol info: " + s);
		protocol = parts[0];
		network = parts[1];
		contentFormat = parts[2];
		additionalInfo = parts[3];
	}

	public ProtocolInfo(String protocol, String network, String contentFormat, String additionalInfo) {
		this.protocol = protocol;
		this.network = network;
		this.contentFormat = contentFormat;
		this.additionalInfo = additionalInfo;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getNetwork() {
		return network;
	}

	public String getContentFormat() {
		return contentFormat;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	@Override
	public String toString() {
		return protocol + ":" + network + ":" + contentFormat + ":" + additionalInfo;
	}
}
