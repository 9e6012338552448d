// Stands in for the Cling UPnP library's ControlPoint.
package org.fourthline.cling.controlpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.registry.Registry;

/**
 * Finds media servers with an SSDP search on the configured interface, reads their descriptions
 * into the registry, and sends actions to them as SOAP requests. All work runs on worker threads.
 */
public class ControlPoint {

	private static final Logger log = Logger.getLogger(ControlPoint.class.getName());
	static final String SSDP_ADDRESS = "239.255.255.250";
	static final int SSDP_PORT = 1900;
	static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaServer:1";
	static final int TIMEOUT = 5000;

	protected final AndroidUpnpServiceConfiguration configuration;
	protected final Registry registry;
	protected final Set<String> pendingLocations = ConcurrentHashMap.newKeySet();
	protected final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "cling-controlpoint");
			thread.setDaemon(true);
			return thread;
		}
	});

	public ControlPoint(AndroidUpnpServiceConfiguration configuration, Registry registry) {
		this.configuration = configuration;
		this.registry = registry;
	}

	public void search() {
		executor.execute(new Runnable() {
			public void run() {
				searchAndListen();
			}
		});
	}

	public Future<?> execute(ActionCallback callback) {
		callback.setControlPoint(this);
		return executor.submit(callback);
	}

	public void shutdown() {
		executor.shutdownNow();
	}

	/**
	 * Sends one M-SEARCH and reads the unicast answers for MX + 1 seconds.
	 */
	protected void searchAndListen() {
		int mx = configuration.getSearchMx();
		String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + ":" + SSDP_PORT
				+ "\r\nMAN: \"ssdp:discover\"\r\nMX: " + mx + "\r\nST: " + SEARCH_TARGET + "\r\n\r\n";
		MulticastSocket socket = null;
		try {
			NetworkInterface networkInterface = configuration.getMulticastInterface();
			socket = new MulticastSocket(new InetSocketAddress(ipv4Address(networkInterface), 0));
			socket.setNetworkInterface(networkInterface);
			socket.setTimeToLive(4);
			byte[] data = request.getBytes(StandardCharsets.US_ASCII);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));
			long end = System.currentTimeMillis() + (mx + 1) * 1000L;
			byte[] buffer = new byte[4096];
			long left;
			while ((left = end - System.currentTimeMillis()) > 0 && !Thread.currentThread().isInterrupted()) {
				socket.setSoTimeout((int) Math.min(500, left));
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException ex) {
					continue;
				}
				searchResponse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			}
		} catch (IOException ex) {
			log.log(Level.WARNING, "Search failed", ex);
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	private static InetAddress ipv4Address(NetworkInterface networkInterface) throws IOException {
		for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
			if (address instanceof Inet4Address)
				return address;
		throw new IOException("No IPv4 address on " + networkInterface.getName());
	}

	protected void searchResponse(String message) {
		String[] lines = message.split("\r?\n");
		if (!lines[0].startsWith("HTTP/1.") || !lines[0].contains(" 200"))
			return;
		Map<String, String> headers = new HashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
		}
		final String location = headers.get("LOCATION");
		final String usn = headers.get("USN");
		final String searchTarget = headers.get("ST");
		if (location == null)
			return;
		final String udn = usn == null ? null : usn.split("::")[0];
		if ((udn != null && registry.getRemoteDevice(udn) != null) || !pendingLocations.add(location))
			return;
		executor.execute(new Runnable() {
			public void run() {
				try {
					retrieveDevice(location, udn, searchTarget);
				} finally {
					pendingLocations.remove(location);
				}
			}
		});
	}

	/**
	 * Reads the device description, announces the device, reads each service's description and
	 * then adds the device; a failure on the way is reported as a failed discovery.
	 */
	protected void retrieveDevice(String location, String udn, String searchTarget) {
		URL descriptorURL = null;
		RemoteDevice device = null;
		try {
			descriptorURL = new URL(location);
			Element root = fetchXml(descriptorURL);
			Element deviceElement = child(root, "device");
			String base = text(root, "URLBase");
			URL baseURL = base != null && base.length() > 0 ? new URL(base) : descriptorURL;
			List<Service> services = new ArrayList<Service>();
			Element serviceList = child(deviceElement, "serviceList");
			for (Element serviceElement : children(serviceList, "service")) {
				services.add(new Service(ServiceType.valueOf(text(serviceElement, "serviceType")),
						text(serviceElement, "serviceId"),
						new URL(baseURL, text(serviceElement, "controlURL")),
						new URL(baseURL, text(serviceElement, "SCPDURL"))));
			}
			device = new RemoteDevice(new RemoteDeviceIdentity(text(deviceElement, "UDN"), descriptorURL),
					DeviceType.valueOf(text(deviceElement, "deviceType")),
					new DeviceDetails(text(deviceElement, "friendlyName"), text(deviceElement, "manufacturer"),
							text(deviceElement, "modelName")),
					services);
			List<Icon> icons = new ArrayList<Icon>();
			for (Element iconElement : children(child(deviceElement, "iconList"), "icon"))
				icons.add(new Icon(new URI(text(iconElement, "url"))));
			device.setIcons(icons.toArray(new Icon[0]));
			registry.notifyDiscoveryStart(device);
			for (Service service : services)
				service.setActions(readActions(fetchXml(service.getDescriptorURL())));
			registry.addDevice(device);
		} catch (Exception ex) {
			log.log(Level.WARNING, "Could not describe the device at " + location, ex);
			if (device == null)
				device = new RemoteDevice(new RemoteDeviceIdentity(udn, descriptorURL),
						DeviceType.valueOf(searchTarget), new DeviceDetails(null, null, null), new ArrayList<Service>());
			registry.notifyDiscoveryFailure(device, ex);
		}
	}

	/**
	 * Maps each action of a service description to its arguments' data types.
	 */
	private static Map<String, Map<String, String>> readActions(Element scpd) {
		Map<String, String> variableTypes = new HashMap<String, String>();
		for (Element variable : children(child(scpd, "serviceStateTable"), "stateVariable"))
			variableTypes.put(text(variable, "name"), text(variable, "dataType"));
		Map<String, Map<String, String>> actions = new HashMap<String, Map<String, String>>();
		for (Element action : children(child(scpd, "actionList"), "action")) {
			Map<String, String> arguments = new HashMap<String, String>();
			for (Element argument : children(child(action, "argumentList"), "argument"))
				arguments.put(text(argument, "name"), variableTypes.get(text(argument, "relatedStateVariable")));
			actions.put(text(action, "name"), arguments);
		}
		return actions;
	}

	/**
	 * Posts the invocation's inputs as a SOAP request to the service's control URL and stores the
	 * output arguments in it, or its failure. Returns the HTTP response, null if none came.
	 */
	public UpnpResponse send(ActionInvocation invocation) {
		UpnpResponse response = null;
		try {
			Service service = invocation.getService();
			String name = invocation.getActionName();
			String serviceType = service.getServiceType().toString();
			StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
			body.append("<u:").append(name).append(" xmlns:u=\"").append(serviceType).append("\">");
			for (Map.Entry<String, Object> input : invocation.getInput().entrySet()) {
				body.append('<').append(input.getKey()).append('>').append(escape(String.valueOf(input.getValue())))
						.append("</").append(input.getKey()).append('>');
			}
			body.append("</u:").append(name).append("></s:Body></s:Envelope>");

			HttpURLConnection connection = (HttpURLConnection) service.getControlURL().openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + name + "\"");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			int code = connection.getResponseCode();
			response = new UpnpResponse(code, connection.getResponseMessage());
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "No response body", null));
				return response;
			}
			Element envelope;
			try {
				envelope = parse(in);
			} finally {
				in.close();
			}
			Element result = firstChild(child(envelope, "Body"));
			if (result == null || "Fault".equals(result.getLocalName())) {
				String errorCode = result == null ? null : textDeep(result, "errorCode");
				String description = result == null ? null : textDeep(result, "errorDescription");
				invocation.setFailure(errorCode != null
						? new ActionException(Integer.parseInt(errorCode.trim()), description)
						: new ActionException(ErrorCode.ACTION_FAILED, "Fault without UPnP error, " + response.getResponseDetails(), null));
				return response;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, response.getResponseDetails(), null));
				return response;
			}
			for (Node node = result.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (!(node instanceof Element))
					continue;
				String argument = node.getLocalName();
				String value = node.getTextContent();
				invocation.setOutput(argument, "ui4".equals(service.getArgumentDatatype(name, argument))
						? new UnsignedIntegerFourBytes(value) : value);
			}
		} catch (Exception ex) {
			invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Connection error or invalid response: " + ex, ex));
		}
		return response;
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Element fetchXml(URL url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			InputStream in = connection.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static Element parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in).getDocumentElement();
	}

	private static Element firstChild(Element parent) {
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				return (Element) node;
		return null;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && name.equals(node.getLocalName()))
				list.add((Element) node);
		return list;
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		return element == null ? null : element.getTextContent().trim();
	}

	private static String textDeep(Element parent, String name) {
		org.w3c.dom.NodeList list = parent.getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}
}
