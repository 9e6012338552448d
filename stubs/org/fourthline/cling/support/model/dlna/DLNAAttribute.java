// Stands in for the Cling UPnP library's DLNAAttribute.
package org.fourthline.cling.support.model.dlna;

/**
 * One DLNA attribute of a protocolInfo; DLNA.ORG_PN's value is a DLNAProfiles, the others' are
 * their text.
 */
public class DLNAAttribute<T> {

	public enum Type {
		DLNA_ORG_PN("DLNA.ORG_PN"),
		DLNA_ORG_OP("DLNA.ORG_OP"),
		DLNA_ORG_PS("DLNA.ORG_PS"),
		DLNA_ORG_CI("DLNA.ORG_CI"),
		DLNA_ORG_FLAGS("DLNA.ORG_FLAGS");

		private final String attributeName;

		Type(String attributeName) {
			this.attributeName = attributeName;
		}

		public String getAttributeName() {
			return attributeName;
		}

		public static Type valueOfAttributeName(String attributeName) {
			for (Type type : values())
				if (type.attributeName.equalsIgnoreCase(attributeName))
					return type;
			return null;
		}
	}

	private final T value;

	public DLNAAttribute(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public static DLNAAttribute<?> newInstance(Type type, String value) {
		if (type == Type.DLNA_ORG_PN)
			return new DLNAAttribute<DLNAProfiles>(DLNAProfiles.valueOfCode(value));
		// Cling parses the OP, CI and FLAGS values into typed values; this stub keeps their text.
		return new DLNAAttribute<String>(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
