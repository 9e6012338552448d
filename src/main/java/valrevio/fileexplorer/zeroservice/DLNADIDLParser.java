/*
 * Turns a DIDL-Lite XML string into a Cling DIDLContent. parse walks the root's direct children,
 * readObject fills a Container or Item from its id attributes and child elements, and readRes
 * builds one Res per res element. attribute and number map absent attributes to null, so unset
 * fields stay null rather than empty.
 */
package valrevio.fileexplorer.zeroservice;

import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the DIDL-Lite document of a ContentDirectory Browse result into its containers and items,
 * with their titles, creators, classes, album art and resources.
 */
public class DLNADIDLParser {
	static final String DIDL_NAMESPACE = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
	static final String DC_NAMESPACE = "http://purl.org/dc/elements/1.1/";
	static final String UPNP_NAMESPACE = "urn:schemas-upnp-org:metadata-1-0/upnp/";

	public DIDLContent parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required: without it, getLocalName returns null and every element
		// would be skipped.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();

		DIDLContent content = new DIDLContent();
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Children in another namespace are skipped even with a matching local name, like
			// x:item in the parser test; elements below the root's children are not searched here.
			if (!(node instanceof Element) || !DIDL_NAMESPACE.equals(node.getNamespaceURI()))
				continue;
			if ("container".equals(node.getLocalName()))
				content.addContainer(readObject(new Container(), (Element) node));
			else if ("item".equals(node.getLocalName()))
				content.addItem(readObject(new Item(), (Element) node));
		}
		return content;
	}

	private <T extends DIDLObject> T readObject(T object, Element element) {
		object.setId(attribute(element, "id"));
		object.setParentID(attribute(element, "parentID"));
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			String namespace = node.getNamespaceURI();
			String name = node.getLocalName();
			// The text is the element's whole text content, trimmed, so " Song " becomes "Song",
			// and entities such as &amp; are already decoded.
			String text = node.getTextContent().trim();
			// Elements other than these five are ignored. URI.create throws on a malformed art
			// URI, and that exception ends the whole parse.
			if (DC_NAMESPACE.equals(namespace) && "title".equals(name))
				object.setTitle(text);
			else if (DC_NAMESPACE.equals(namespace) && "creator".equals(name))
				object.setCreator(text);
			else if (UPNP_NAMESPACE.equals(namespace) && "class".equals(name))
				object.setClazz(text);
			else if (UPNP_NAMESPACE.equals(namespace) && "albumArtURI".equals(name))
				object.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(text)));
			else if (DIDL_NAMESPACE.equals(namespace) && "res".equals(name))
				object.addResource(readRes((Element) node, text));
		}
		return object;
	}

	private Res readRes(Element element, String text) {
		Res res = new Res();
		res.setValue(text);
		String protocolInfo = attribute(element, "protocolInfo");
		// ProtocolInfo is built only when the attribute is present, so a res without it keeps a
		// null protocol info.
		if (protocolInfo != null)
			res.setProtocolInfo(new ProtocolInfo(protocolInfo));
		res.setSize(number(element, "size"));
		res.setDuration(attribute(element, "duration"));
		res.setBitrate(number(element, "bitrate"));
		res.setBitsPerSample(number(element, "bitsPerSample"));
		res.setNrAudioChannels(number(element, "nrAudioChannels"));
		res.setResolution(attribute(element, "resolution"));
		res.setColorDepth(number(element, "colorDepth"));
		return res;
	}

	private static String attribute(Element element, String name) {
		// DOM's getAttribute returns an empty string for a missing attribute, so hasAttribute
		// decides between the value and null.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static Long number(Element element, String name) {
		String value = attribute(element, name);
		// Surrounding spaces are allowed (" 42 " gives 42); any other non-numeric value throws
		// NumberFormatException out of parse.
		return value == null ? null : Long.valueOf(value.trim());
	}
}
