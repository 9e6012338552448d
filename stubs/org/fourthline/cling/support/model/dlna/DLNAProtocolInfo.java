// Stands in for the Cling UPnP library's DLNAProtocolInfo.
package org.fourthline.cling.support.model.dlna;

import java.util.EnumMap;
import java.util.Map;

import org.fourthline.cling.support.model.ProtocolInfo;

/**
 * A protocolInfo whose additional info is read as DLNA attributes, "DLNA.ORG_PN=JPEG_TN;...".
 */
public class DLNAProtocolInfo extends ProtocolInfo {

	protected final Map<DLNAAttribute.Type, DLNAAttribute<?>> attributes =
			new EnumMap<DLNAAttribute.Type, DLNAAttribute<?>>(DLNAAttribute.Type.class);

	public DLNAProtocolInfo(ProtocolInfo protocolInfo) {
		super(protocolInfo.getProtocol(), protocolInfo.getNetwork(), protocolInfo.getContentFormat(),
				protocolInfo.getAdditionalInfo());
		// This stub splits additionalInfo with no null check, while Cling's DLNAProtocolInfo
		// parses attributes only when additionalInfo is not null.
		for (String pair : additionalInfo.split(";")) {
			int equals = pair.indexOf('=');
			DLNAAttribute.Type type = equals < 0 ? null : DLNAAttribute.Type.valueOfAttributeName(pair.substring(0, equals).trim());
			if (type != null)
				attributes.put(type, DLNAAttribute.newInstance(type, pair.substring(equals + 1).trim()));
		}
	}

	public DLNAAttribute<?> getAttribute(DLNAAttribute.Type type) {
		return attributes.get(type);
	}

	public Map<DLNAAttribute.Type, DLNAAttribute<?>> getAttributes() {
		return attributes;
	}
}
