// Stands in for the Cling UPnP library's ActionInvocation.
package org.fourthline.cling.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Service;

/**
 * One call of a service's action: its input arguments in order, then its output arguments or its
 * failure.
 */
public class ActionInvocation {

	protected final Service service;
	protected final String actionName;
	protected final Map<String, Object> input = new LinkedHashMap<String, Object>();
	protected final Map<String, ActionArgumentValue> output = new LinkedHashMap<String, ActionArgumentValue>();
	protected ActionException failure;

	public ActionInvocation(Service service, String actionName) {
		this.service = service;
		this.actionName = actionName;
	}

	public Service getService() {
		return service;
	}

	public String getActionName() {
		return actionName;
	}

	public void setInput(String argumentName, Object value) {
		input.put(argumentName, value);
	}

	public Map<String, Object> getInput() {
		return input;
	}

	public void setOutput(String argumentName, Object value) {
		output.put(argumentName, new ActionArgumentValue(argumentName, value));
	}

	public ActionArgumentValue getOutput(String argumentName) {
		return output.get(argumentName);
	}

	public ActionException getFailure() {
		return failure;
	}

	public void setFailure(ActionException failure) {
		this.failure = failure;
	}
}
