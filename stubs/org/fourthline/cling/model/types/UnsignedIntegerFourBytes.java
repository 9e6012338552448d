// Stands in for the Cling UPnP library's UnsignedIntegerFourBytes.
package org.fourthline.cling.model.types;

/**
 * The UPnP ui4 value, 0 to 4294967295.
 */
public class UnsignedIntegerFourBytes {

	private final long value;

	public UnsignedIntegerFourBytes(long value) {
		if (value < 0 || value > 0xFFFFFFFFL)
			throw new NumberFormatException("Not a ui4 value: " + value);
		this.value = value;
	}

	public UnsignedIntegerFourBytes(String s) {
		this(Long.parseLong(s.trim()));
	}

	public Long getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UnsignedIntegerFourBytes && ((UnsignedIntegerFourBytes) o).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
