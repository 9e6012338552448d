// Stands in for the Cling UPnP library's ActionArgumentValue.
package org.fourthline.cling.model.action;

/**
 * The value of one named argument of an action.
 */
public class ActionArgumentValue {

	private final String argumentName;
	private final Object value;

	public ActionArgumentValue(String argumentName, Object value) {
		this.argumentName = argumentName;
		this.value = value;
	}

	public String getArgumentName() {
		return argumentName;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
